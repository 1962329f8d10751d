package ischool.dsa.dbhelper3.variable;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlHelper;

import org.w3c.dom.Element;

public class RequestVariable implements IVariable
{
	private IServiceContext _context;
	private Element _element;

	public RequestVariable(Element element, IServiceContext context)
	{
		_element = element;
		_context = context;
	}

	public String getVariable()
	{
		String key = _element.getAttribute("Key");
		XmlHelper helper = new XmlHelper(_context.getDSRequest().getContent());
		return helper.getElementText(key);
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}
}
