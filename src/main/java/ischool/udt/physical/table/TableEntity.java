/*
 * Maps a logical table name to its physical table through the _udt_table catalog. getTableEntity
 * finds the row by name, ignoring case and surrounding spaces, and the instance derives the
 * physical and syntax names from the stored id and name.
 */
package ischool.udt.physical.table;

import ischool.udt.exception.UDTException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * _udt_table 中的一筆資料：邏輯名稱與實體資料表的對應。
 */
public class TableEntity {
	private int _id;
	private String _name;

	public TableEntity(int id, String name) {
		_id = id;
		_name = name;
	}

	public int getID() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/**
	 * 實體資料表名稱："_$_" + id。
	 */
	public String getPhysicalName() {
		return "_$_" + _id;
	}

	/**
	 * SQL 中使用的語法名稱："$" + 名稱。
	 */
	public String getSyntaxName() {
		return "$" + _name;
	}

	/**
	 * 依名稱取得 Table，不存在時回傳 null。
	 */
	public static TableEntity getTableEntity(Connection connection, String tableName) {
		// tableName must not be null. For example, " Student " becomes student and finds a row
		// named Student; if that row's id is 12, the physical name is _$_12 and the syntax name is
		// $Student.
		String name = tableName.trim().toLowerCase();
		try {
			TableEntity table = null;
			PreparedStatement ps = connection.prepareStatement("select id,name from _udt_table where lower(name)=?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// When several stored names differ only by case, only the first returned row is used.
			if (rs.next())
				table = new TableEntity(rs.getInt("id"), rs.getString("name"));
			rs.close();
			ps.close();
			return table;
		} catch (SQLException ex) {
			throw new UDTException("Get Table Entity occurs an SQLException : " + name, ex);
		}
	}
}
