/*
 * Serializes each element XmlUtil.selectElements returns for the node through XmlHelper and
 * concatenates the results, leaving out the node's own tag; the node must be an Element.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlInputTypeHandler implements IInputTypeHandler{
	
	@Override
	public String parseContent(Node node) 
	{
		StringBuffer csb = new StringBuffer("");
		
		Element element = (Element) node;
		for(Element xElement : XmlUtil.selectElements(element))
		{
			csb.append(XmlHelper.convertToString(xElement));
		}
		
		return csb.toString();
	}
}
