package ischool.dsa.utility;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InheritHelper {
	
	public static void removeDisinherit(String contractName ,Element source){		
		removeDisinheritElementAttribute(contractName, source,"Service");		
		removeDisinheritElementAttribute(contractName, source,"Package");
	}
	
	//將 service's or package's Inherit  attribute 繼承排除屬性拿掉
	@SuppressWarnings({ "unused" })
	public static void removeDisinheritElementAttribute( String contractName ,Element source,String tagName){
		if (source.getTagName().equals(tagName)){
			removeDisinheritElementAttribute(contractName,source);
		}		
		NodeList nlist=source.getElementsByTagName(tagName);
		for(int i=0;i<nlist.getLength();i++){
			Node node=nlist.item(i);
			if(node.getNodeType()==Node.ELEMENT_NODE){
				Element e=(Element)node;
				removeDisinheritElementAttribute(contractName, e);
			}
		}		
	}
	
	private static void removeDisinheritElementAttribute(String contractName,Element e){
		if(e.hasAttribute("Inherit")&& e.getAttribute("Inherit").equals(contractName)){
			e.removeAttribute("Inherit");
		}	
	}
}
