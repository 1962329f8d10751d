package ischool.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBBuilder {

	/**
	 * 取得 JDBC Driver
	 * @return
	 */
	String getDriverName();
	
	Connection createConnection(String host, int port, String databaseName, String username, String password);
	
	/**
	 * 檢查指定的資料表是否存在
	 * @param conn
	 * @param tableName
	 * @return
	 * @throws SQLException 
	 */
	boolean checkTableExists(Connection conn, String tableName) throws SQLException;
	
	/**
	 * 第一個欄位為 index 名稱，名稱後面接 column 名稱
	 * @param conn
	 * @param tableName
	 * @param type
	 * @param columns
	 * @throws SQLException 
	 */
	void createIndex(Connection conn, String tableName, Object type, String ... columns) throws SQLException;
	
	/**
	 * 建立 CreateTable Agent Function.
	 * @return
	 */
	ICreateTableAgent newCreateTableAgent();
	
	/**
	 * 取得 qoute 起始字元，預設為空字串，sqlserver 為 [
	 * @return
	 */
	String getQuotePrefix();
	
	/**
	 * quote 為 true 時將值加上 quote 前綴並以單引號框起來，否則原樣傳回；值為 null 時傳回 "null"
	 * @param quote
	 * @param value
	 * @return
	 */
	String processQuote(boolean quote, String value);
	
}
