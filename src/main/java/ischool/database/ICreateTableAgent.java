package ischool.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface ICreateTableAgent {

	/**
	 * 設定資料表名稱
	 * @param tableName 要建立的資料表名稱
	 */
	void setTableName(String tableName);
	
	/**
	 * 加入自動編號欄位
	 * @param columnName
	 * @param allowNull
	 */
	void addAutoIncrementColumn(String columnName, boolean allowNull);
	
	/**
	 * 新增一個資料行
	 * @param columnName 資料行名稱
	 * @param type 欄位類型，類型列表參考 java.sql.Types
	 * @param limitLength 設定欄位最大字元數。若無數據，則傳 -1。
	 * @param allowNull 欄位是否允許空值
	 * @param defaultValue 欄位預設值，若無預設值請傳入 null。若要設定 function 為預設值請直接把 function call 放到這邊。
	 */
	void addColumn(String columnName, int type, int limitLength, boolean allowNull, String defaultValue);
	
	/**
	 * 新增一個布林值欄位
	 * @param columnName 資料行名稱
	 * @param allowNull
	 * @param defaultValue
	 */
	void addBooleanColumn(String columnName, boolean allowNull, boolean defaultValue);
	
	/**
	 * 設定資料表 Unique constraints，可以指定多個欄位設定在 constraint 中
	 * @param columns
	 */
	void setUnique(String ... columns);
	
	void setForeignKey(String targetTableName, ForeignKeyAction updateAction, ForeignKeyAction deleteAction, ColumnCollection selfColumns, ColumnCollection targetColumns);
	
	/**
	 * 設定主鍵
	 * @param pkColumns 主鍵欄位，可以使用一個或多個欄位作為複合主鍵，若無主鍵，則傳 null
	 */
	void setPrimaryKey(String ... pkColumns);
	
	void createToDB(Connection connection) throws SQLException;
	
	String generateSQL();
	
}
