package ischool.dsa.dbhelper3.sqlgenerator.set.mapping;

import java.util.HashMap;

public class MappingRecord
{
	public HashMap<String,String> _set = new HashMap<String,String>();
	
	public MappingRecord()
	{
		
	}
	
	public void put(String columnName,String value)
	{
		_set.put(columnName,value);
	}
	
	public String get(String columnName)
	{
		return _set.get(columnName);
	}
	
	public boolean containsColumn(String columnName)
	{
		return _set.containsKey(columnName);
	}
	
	public String output()
	{
		StringBuilder sb = new StringBuilder();
		for(String key : _set.keySet())
		{
			sb.append(key).append(":").append(_set.get(key)).append("\u3000");
		}		
		return sb.toString();
	}
}
