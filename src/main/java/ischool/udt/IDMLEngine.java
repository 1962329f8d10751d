/*
 * Declares record operations that take untyped arguments, batch forms that take an array of
 * records and return an int array, SQL rewriting through replaceSQL and a parser, UID counters,
 * and update-log reads keyed by a sequence string.
 */
package ischool.udt;

import ischool.udt.physical.UDTSqlParser;

import java.sql.ResultSet;
import java.util.List;

/**
 * UDT 資料（DML）操作介面，SQL 中的 $表名 會轉換成實體表名。
 */
public interface IDMLEngine {
	public int delete(Object arg);

	public int insert(Object arg);

	public ResultSet select(Object arg);

	public int update(Object arg);

	public int[] batchInsert(Object[] records);

	public int[] batchDelete(Object[] records);

	public int[] batchUpdate(Object[] records);

	public String replaceSQL(String sql);

	public UDTSqlParser getSqlParser();

	public int getCurrentUID();

	public int getNextUID();

	/**
	 * Logs are read after a sequence string, which getLastSequence supplies for one table.
	 */
	public List<UpdateLog> getUpdateLogs(String lastSequence);

	public String getLastSequence(String tableName);
}
