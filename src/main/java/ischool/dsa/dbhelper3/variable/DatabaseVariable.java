package ischool.dsa.dbhelper3.variable;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class DatabaseVariable implements IVariable
{
	private Element _element;
	private Connection _connection;

	public DatabaseVariable(Element element, Connection connection)
	{
		_element = element;
		_connection = connection;
	}

	public String getVariable()
	{
		String sql = XmlUtil.getElementText(_element, "SqlQuery");
		if (sql.equals(""))
		{
			DBHelperError.VARIABLE_EXECUTION_ERROR
					.throwException(this, "Missing SqlQuery element.");
		}

		try
		{

			Statement cmd = _connection.createStatement();
			ResultSet result = cmd.executeQuery(sql);

			String value = "";
			if (result.next())
			{
				value = result.getString(1);
			}

			result.close();
			cmd.close();
			return value;
		}
		catch (SQLException e)
		{
			throw DBHelperError.VARIABLE_EXECUTION_ERROR.newException(
					this,
					"Get variable from database occured a SQLException",
					e);
		}
	}

	public String getName()
	{
		return _element.getAttribute("Name");
	}
}
