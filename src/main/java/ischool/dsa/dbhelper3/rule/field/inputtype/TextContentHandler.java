/*
 * Default parser that returns the node's text content, which joins the text of all its
 * descendants.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import org.w3c.dom.Node;

public class TextContentHandler implements IInputTypeHandler{

	@Override
	public String parseContent(Node element) 
	{
		return element.getTextContent();
	}

}
