package ischool.dsa.dbhelper3.variable;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public class UserInfoVariable implements IVariable
{
	private IUserInfo _user;
	private Element _element;

	public UserInfoVariable(Element element, IUserInfo userInfo)
	{
		_user = userInfo;
		_element = element;
	}

	public String getVariable()
	{
		String key = _element.getAttribute("Key");
		if (key.equalsIgnoreCase("username"))
		{
			return _user.getUserName();
		}
		else
		{
			if (_user.getProperties().containsKey(key))
			{
				try
				{
					return String.valueOf(_user.getProperties().get(key));
				}
				catch (Exception ex)
				{
					throw DBHelperError.VARIABLE_EXECUTION_ERROR.newException(this, "Get variable from UserInfo occured a Exception : " + key, ex);
				}
			}
			else
			{
				throw DBHelperError.VARIABLE_EXECUTION_ERROR.newException(this, "Get variable from UserInfo occured a Exception. Can not find argument from UserInfo : " + key);
			}
		}
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}
}
