/*
 * Holds one table definition: its id, its stored name and its fields in the order they were added.
 * The stored name drives the display, syntax and recycle-bin forms, while the id alone gives the
 * physical table name.
 */
package ischool.udt;

import java.util.ArrayList;
import java.util.List;

/**
 * UDT 資料表定義（_udt_table 的一筆資料與其欄位）。
 */
public class TableInformation {
	/**
	 * A stored name that begins with this marks a table in the recycle bin.
	 */
	private static final String RECYCLE_PREFIX = "_!_";

	private int _id;
	private String _name;
	private List<FieldInformation> _fields;

	public TableInformation(int id, String name) {
		_id = id;
		_name = name;
		_fields = new ArrayList<FieldInformation>();
	}

	public void addField(FieldInformation field) {
		_fields.add(field);
	}

	public List<FieldInformation> getFields() {
		// Returns the live list, so changes made by callers alter this definition.
		return _fields;
	}

	/**
	 * 依名稱（不分大小寫）取得欄位，找不到時回傳 null。
	 */
	public FieldInformation getField(String fieldName) {
		// Null gives null; otherwise the first field whose name matches the trimmed input is
		// returned.
		if (fieldName == null)
			return null;
		fieldName = fieldName.trim();
		for (FieldInformation field : _fields) {
			if (field.getName().equalsIgnoreCase(fieldName))
				return field;
		}
		return null;
	}

	/**
	 * 顯示用名稱，在資源回收筒中的 Table 會去掉 "_!_" 前置字。
	 */
	public String getName() {
		if (isInRecycleBin())
			return _name.substring(RECYCLE_PREFIX.length());
		return _name;
	}

	/**
	 * _udt_table 中實際儲存的名稱。
	 */
	public String getRealName() {
		return _name;
	}

	public boolean isInRecycleBin() {
		return _name.startsWith(RECYCLE_PREFIX);
	}

	/**
	 * SQL 中使用的語法名稱："$" + 名稱。
	 */
	public String getSyntaxName() {
		// Built from the stored name, so a recycled table keeps its prefix, e.g. "$_!_score".
		return "$" + _name;
	}

	/**
	 * 實體資料表名稱："_$_" + id。
	 */
	public String getPhysicalTableName() {
		// Example: id 12 gives "_$_12", the form FKCollection matches catalog rows against.
		return "_$_" + _id;
	}
}
