package ischool.dsa.dbhelper3.variable;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.interfaces.IServiceContext;

import org.w3c.dom.Element;

public class VariableFactory
{

	public static IVariable newInstance(Element element, DBHelperContext dbContext)
	{
		IServiceContext context = dbContext.getServiceContext();
		String source = element.getAttribute("Source");
		if (source.equalsIgnoreCase("UserInfo"))
		{
			return new UserInfoVariable(element, context.getUserInfo());
		}
		if (source.equalsIgnoreCase("Resource"))
		{
			return new ResourceVariable(element, context);
		}
		if (source.equalsIgnoreCase("ClientInfo"))
		{
			return new ClientInfoVariable(element, context);
		}
		if (source.equalsIgnoreCase("Database"))
		{
			return new DatabaseVariable(element, dbContext.getConnection());
		}
		if (source.equalsIgnoreCase("Request"))
		{
			return new RequestVariable(element, context);
		}
		if (source.equalsIgnoreCase("Session"))
		{
			return new SessionVariable(element, context);
		}
		if (source.equalsIgnoreCase("UUID"))
		{
			return new UUIDVariable(element);
		}

		return new LiteralVariable(element);
	}

	public static IVariable newInstance(Element element, IServiceContext context)
	{
		String source = element.getAttribute("Source");
		if (source.equalsIgnoreCase("UserInfo"))
		{
			return new UserInfoVariable(element, context.getUserInfo());
		}
		if (source.equalsIgnoreCase("Resource"))
		{
			return new ResourceVariable(element, context);
		}
		if (source.equalsIgnoreCase("ClientInfo"))
		{
			return new ClientInfoVariable(element, context);
		}
		if (source.equalsIgnoreCase("Request"))
		{
			return new RequestVariable(element, context);
		}
		if (source.equalsIgnoreCase("Session"))
		{
			return new SessionVariable(element, context);
		}
		if (source.equalsIgnoreCase("UUID"))
		{
			return new UUIDVariable(element);
		}

		return new LiteralVariable(element);
	}
}
