package ischool.dsa.dbhelper3.variable;

import ischool.dsa.interfaces.IServiceContext;

import org.w3c.dom.Element;

public class ClientInfoVariable implements IVariable
{
	private IServiceContext _context;
	private Element _element;

	public ClientInfoVariable(Element element, IServiceContext context)
	{
		_context = context;
		_element = element;
	}

	public String getVariable()
	{
		String key = _element.getAttribute("Key");
		return _context.getClientInfo().get(key).toString();
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}
}
