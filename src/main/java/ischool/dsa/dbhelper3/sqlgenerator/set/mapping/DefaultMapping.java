package ischool.dsa.dbhelper3.sqlgenerator.set.mapping;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.w3c.dom.Element;

public class DefaultMapping
{
	private MappingSet _resultSet;
	
	
	public DefaultMapping(Element mappingElement,DBHelperContext context)
	{
		String sql = mappingElement.getTextContent();
		sql = context.parseUDT(sql);
		try
		{
			Statement statement = context.getConnection().createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			_resultSet = new MappingSet(resultSet);
		}
		catch(SQLException ex)
		{
			DBHelperError.DB_QUERY_ERROR.throwException(this,"DefaultMapping query data occured an Exception.",ex);
		}
	}
	
	
	public String mapping(String targetColumnName,HashMap<String,String> mappingSetFields)
	{
		_resultSet.beforeFirst();
		while(_resultSet.next())
		{
			boolean mapping = true;
			for(String target:mappingSetFields.keySet())
			{
				if(!_resultSet.containsColumn(target))
				{
					DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this,"DefaultMapping was missing a filed : " + target);
				}
				String resultSetValue = _resultSet.getString(target);							
				String mappingSetValue = mappingSetFields.get(target);							
				if(!resultSetValue.equals(mappingSetValue))
				{
					mapping = false;
				}
			}
			if(mapping)
			{
				return _resultSet.getString(targetColumnName);
			}
		}
		return "";
	}
}
