/*
 * Runs the SQL text of a mapping element's SQL child once, after context.parseUDT rewrites it, and
 * keeps the resulting rows in a MappingSet as a lookup table. The mapping method then scans those
 * rows for one whose columns equal, ignoring case, the values paired with each SetField's target,
 * and returns that row's requested column.
 */
package ischool.dsa.dbhelper3.sqlgenerator.set.mapping;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.sqlgenerator.set.field.SetField;
import ischool.dsa.utility.XmlUtil;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.w3c.dom.Element;

public class Mapping
{
	private String _name;
	private MappingSet _resultSet;

	public Mapping(Element mappingElement,DBHelperContext context)
	{
		// DOM getAttribute yields an empty string when the attribute is absent, so this check also
		// catches a missing Name.
		_name = mappingElement.getAttribute("Name");
		
		if(_name.equals(""))
		{
			throw new RuntimeException("Mapping 節點必須要有Name 屬性");
		}
		
		if(!XmlUtil.hasElement(mappingElement, "SQL"))
		{
			throw new RuntimeException("Mapping 節點『"+_name+"』缺少SQL節點"); 
		}
		String sql = XmlUtil.selectElement(mappingElement, "SQL").getTextContent();
		
		sql = context.parseUDT(sql);
		
		try
		{
			Statement statement = context.getConnection().createStatement();
			_resultSet = new MappingSet(statement.executeQuery(sql));
		}
		catch(SQLException ex)
		{
			DBHelperError.DB_QUERY_ERROR.throwException(this,"The Mapping occured a SQLException : " + _name,ex);
		}
	}
	
	
	public String mapping(String targetColumnName,HashMap<SetField,String> mappingSetFields)
	{
		// Rewinds so every call scans the whole table; without it a later call would resume after
		// the previous match.
		_resultSet.beforeFirst();
		while(_resultSet.next())
		{
			// A row matches only if every key agrees; an empty map therefore matches the first
			// row.
			boolean mapping = true;
			for(SetField sf : mappingSetFields.keySet())
			{
				String target = sf.getTarget();
				String sfValue = mappingSetFields.get(sf);
				
				// A null column value is treated as the column being absent from the query.
				if(_resultSet.getString(target) == null)
				{
					DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this,"Mapping '"+_name+"' was missing a filed : " + target);
				}
				
				if(!_resultSet.getString(target).equalsIgnoreCase(sfValue))
				{
					mapping = false;
				}				
			}
			if(mapping)
			{
				// The first matching row wins, so later duplicate rows are never returned.
				return _resultSet.getString(targetColumnName);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for(SetField key : mappingSetFields.keySet())
		{
			sb.append(key.getSource()).append(":").append(mappingSetFields.get(key)).append("\n");
		}
		// No row matched; the message carries the target column and a dump of the table.
		throw DBHelperError.SERVICE_DEFINITION_ERROR.newException(this, "Mapping mismatch : "+targetColumnName+"\n"+_resultSet.output());
	}
	
	public String getName()
	{
		return _name;
	}
}
