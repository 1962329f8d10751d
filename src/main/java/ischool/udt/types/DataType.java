/*
 * Maps each supported field type between its UDT name, its database column type name and
 * java.sql.Types codes; the static lookups either compare against each constant in turn or branch
 * on the code.
 */
package ischool.udt.types;

public enum DataType {
	/**
	 * Each constant gives the UDT name first and the database type second, matching the
	 * constructor's parameter order.
	 */
	STRING("String", "character varying"), DATETIME("Datetime",
			"timestamp without time zone"), NUMBER("Number", "numeric"), BOOLEAN(
			"Boolean", "boolean"), INTEGER("Integer", "integer"), BIGINT(
			"BigInt", "bigint");

	private final String _dbtype;
	private final String _udttype;

	private DataType(String udttype, String dbtype) {
		_udttype = udttype;
		_dbtype = dbtype;
	}

	public static synchronized DataType valueOfUDT(String type) {
		// Upper-casing lets valueOf match constant names regardless of case, so "bigint" gives
		// BIGINT; an unknown name makes valueOf throw IllegalArgumentException.
		type = type.toUpperCase();
		return valueOf(type);
	}
	
	// type is a java.sql.Types code
	public static synchronized DataType valueOfUDT(int type) {
		if (type == java.sql.Types.BIGINT){
			return DataType.BIGINT;
		}
		else if (type == java.sql.Types.NUMERIC){
			return DataType.NUMBER;
		}
		else if (type == java.sql.Types.TIMESTAMP){
			return DataType.DATETIME;
		}
		else if (type == java.sql.Types.VARCHAR){
			return DataType.STRING;
		}
		else if (type == java.sql.Types.INTEGER){
			return DataType.INTEGER;
		}
		else{
			// Every code not matched above falls through to BOOLEAN.
			return DataType.BOOLEAN;
		}			
	}

	public static synchronized DataType valueOfDB(String type) {
		for (DataType t : DataType.values()) {
			if (t.toDBType().equalsIgnoreCase(type)) {
				return t;
			}
		}
		// Null signals a database type name that matches no constant.
		return null;
	}

	public static synchronized boolean validType(String type) {
		for (DataType t : DataType.values()) {
			if (t.toUDTType().equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	public String toUDTType() {
		return _udttype;
	}

	public String toDBType() {
		return _dbtype;
	}
}
