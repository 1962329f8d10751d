/*
 * Holds a keyed, versioned notification text and converts it to and from a Notification XML
 * element with Key, Information and Version children. toXml builds the element through the
 * getters, toXmlString serializes it, and loadFromXml reads the same child names back through the
 * setters.
 */
package ischool.dsa.interfaces.dma.notify;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Element;

public class Notification implements Serializable {
	private static final long serialVersionUID = 1L;
	private String version;

	public void setVersion(String value) {
		version = value;
	}

	public String getVersion() {
		// Appending an empty string turns a null field into the text "null", so getters and toXml
		// never see null.
		return version + "";
	}

	private String information;

	public void setInformation(String value) {
		information = value;
	}

	public String getInformation() {
		return information + "";
	}

	private String key;

	public void setKey(String value) {
		key = value;
	}

	public String getKey() {
		return key + "";
	}
	
	public String toXmlString()
	{
		Element x=this.toXml();
		return XmlHelper.convertToString(x);
	}
	
	public Element toXml()
	{
		Element e=XmlUtil.createElement("Notification");		
		XmlUtil.addElement(e, "Key", getKey());
		XmlUtil.addCDATASection(e, "Information", getInformation());
		XmlUtil.addElement(e, "Version", getVersion());
		return e;
	}

	public static Notification loadFromXml(Element e) {
		
		Notification n=new Notification();
		n.setKey(XmlUtil.getElementText(e, "Key"));
		n.setInformation(XmlUtil.getElementText(e, "Information"));
		n.setVersion(XmlUtil.getElementText(e, "Version"));
		return n;
	}
}
