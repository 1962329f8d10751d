/*
 * Serializes the whole element, including its own tag, through XmlHelper, unlike
 * XmlInputTypeHandler, which leaves out the outer tag.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import ischool.dsa.utility.XmlHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlWithFieldHandler implements IInputTypeHandler{

	@Override
	public String parseContent(Node node)
	{
		Element element = (Element)node;
		return XmlHelper.convertToString(element);
	}
}
