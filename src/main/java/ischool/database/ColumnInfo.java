/*
 * Describes one column as handed over by AbstractCreateTableAgent. Values are stored exactly as
 * passed, with no checks, and the class has no setters.
 */
package ischool.database;

public class ColumnInfo {

	/**
	 * 代表欄位沒有預設值 (與 null 相同，以 == 比較)。
	 */
	public static final String NO_DEFAULT_VALUE = null;
	
	private String _columnName;
	private int _type;
	private int _limitLength;
	private boolean _allowNull;
	private String _defaultValue;
	private boolean _autoIncrement;
	
	public ColumnInfo(String columnName, int type, int limitLength, boolean allowNull, String defaultValue, boolean autoIncrement) {
		_columnName = columnName;
		_type = type;
		_limitLength = limitLength;
		_allowNull = allowNull;
		_defaultValue = defaultValue;
		// In the shown code, only addAutoIncrementColumn passes true here; addColumn always passes
		// false.
		_autoIncrement = autoIncrement;
	}
	
	public String getColumnName() {
		return _columnName;
	}
	
	/**
	 * 欄位類型，參考 java.sql.Types
	 */
	public int getType() {
		return _type;
	}
	
	/**
	 * 欄位最大字元數，-1 表示無限制。
	 */
	public int getLimitLength() {
		return _limitLength;
	}
	
	public boolean isAllowNull() {
		return _allowNull;
	}
	
	public String getDefaultValue() {
		return _defaultValue;
	}
	
	public boolean isAutoIncrement() {
		return _autoIncrement;
	}
}
