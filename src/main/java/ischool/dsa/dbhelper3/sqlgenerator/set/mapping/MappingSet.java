package ischool.dsa.dbhelper3.sqlgenerator.set.mapping;

import ischool.dsa.dbhelper3.error.DBHelperError;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class MappingSet
{
	private ArrayList<MappingRecord> _data = new ArrayList<MappingRecord>();
	private int _currentIndex = -1;
	
	public MappingSet(ResultSet rs)
	{
		try
		{
			ResultSetMetaData metadata = rs.getMetaData();
			
			while(rs.next())
			{
				MappingRecord mr = new MappingRecord();
				for(int i=1;i<=metadata.getColumnCount();i++)
				{
					String columnName = metadata.getColumnName(i);
					String value = rs.getString(i);
					
					mr.put(columnName, value);
				}
				_data.add(mr);
			}
		}
		catch(SQLException ex)
		{
			DBHelperError.DB_QUERY_ERROR.throwException(this,"MappingSet occured a SQLException",ex);
		}
	}
	
	public boolean next()
	{
		_currentIndex++;
		if(_currentIndex < _data.size())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void beforeFirst()
	{
		_currentIndex = -1;
	}
	
	public String getString(String columnName)
	{
		if(!this.containsColumn(columnName))
		{
			DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this,"Column does not exist : " + columnName);
		}
		
		String value = _data.get(_currentIndex).get(columnName);
		if(value == null)
		{
			value = "";
		}
		return value;
	}
	
	public boolean containsColumn(String columnName)
	{
		MappingRecord mr = _data.get(_currentIndex);
		return mr.containsColumn(columnName);
	}
	
	public String output()
	{
		StringBuilder sb = new StringBuilder();
		for(MappingRecord rec : _data)
		{
			sb.append(rec.output()).append("\n");
		}
		return sb.toString();
	}
}
