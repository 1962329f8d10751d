package ischool.dsa.dbhelper3.variable;

import org.w3c.dom.Element;

public class LiteralVariable implements IVariable
{
	private Element _element;

	public LiteralVariable(Element element)
	{
		_element = element;
	}

	public String getVariable()
	{
		return _element.getTextContent();
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}
}
