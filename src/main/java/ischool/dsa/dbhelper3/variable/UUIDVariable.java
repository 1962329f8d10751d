package ischool.dsa.dbhelper3.variable;

import java.util.UUID;

import org.w3c.dom.Element;

public class UUIDVariable implements IVariable
{
	private Element _element;

	public UUIDVariable(Element element)
	{
		_element = element;
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}

	public String getVariable()
	{
		return UUID.randomUUID().toString();
	}
}
