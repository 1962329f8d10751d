package ischool.dsa.dbhelper3.util;

public class SqlHelper
{
	/**
	 * 確保SQL字串以『;』加換行結尾
	 */
	public static String dealWithEnd(String sql)
	{
		if(sql == null)
		{
			return sql;
		}
		
		sql = sql.trim(); // 將sql字串前後空白移除
		
		// 檢查sql字串結尾
		if(sql.endsWith(";\n") || sql.endsWith(";\r\n"))
		{
			
		}
		else if(sql.endsWith(";"))
		{
			sql = sql + "\n";
		}
		else if(sql.endsWith("\n"))
		{
			sql = sql.substring(0, sql.lastIndexOf("\n")) + ";\n";
		}
		else
		{
			sql = sql + ";\n";
		}
		return sql;
	}
	
	/**
	 * 替換SQL pattern中的『\』與『'』，以防止造成SQL Command中的意外誤用
	 */
	public static String replaceSymbol(String sql)
	{
		if(sql == null)
		{
			return sql;
		}
		sql = sql.replace("\\", "\\\\");
		sql = sql.replace("'", "''");
		return sql;
	}
}
