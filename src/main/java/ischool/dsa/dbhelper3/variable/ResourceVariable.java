package ischool.dsa.dbhelper3.variable;

import ischool.dsa.interfaces.IServiceContext;

import org.w3c.dom.Element;

public class ResourceVariable implements IVariable
{
	private IServiceContext _context;
	private Element _element;

	public ResourceVariable(Element element, IServiceContext context)
	{
		_element = element;
		_context = context;
	}

	public String getVariable()
	{
		String key = _element.getAttribute("Key");
		return _context.getResources().get(key).getTextContent();
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}
}
