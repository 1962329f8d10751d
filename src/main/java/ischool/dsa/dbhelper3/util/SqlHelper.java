package ischool.dsa.dbhelper3.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	 * 替換SQL pattern中的『'』，以防止造成SQL Command中的意外誤用 (standard_conforming_strings 為 on，『\』不需替換)
	 */
	public static String replaceSymbol(String sql)
	{
		if(sql == null)
		{
			return sql;
		}
		sql = sql.replace("'", "''");
		return sql;
	}
	
	/**
	 * 以 value 取代 SQL 中的『@@name』；其後緊接名稱字元者 (例如名稱為其前綴的『@@nameX』) 不取代
	 */
	public static String replaceParameter(String sql, String name, String value)
	{
		return sql.replaceAll("@@" + Pattern.quote(name) + "(?!\\w)", Matcher.quoteReplacement(value));
	}
}
