package ischool.dsa.dbhelper3.variable;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.ISessionAgent;

import org.w3c.dom.Element;

public class SessionVariable implements IVariable
{
	private IServiceContext _context;
	private Element _element;

	public SessionVariable(Element element, IServiceContext context)
	{
		_element = element;
		_context = context;
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}

	public String getVariable()
	{
		String key = _element.getAttribute("Key");
		ISessionAgent sa = _context.getSessionAgent();
		return sa.getProperty(key);
	}
}
