/*
 * Foreign key referential actions; toString returns the SQL keywords placed after ON UPDATE or ON
 * DELETE.
 */
package ischool.database;

public enum ForeignKeyAction {
	NO_ACTION("NO ACTION"),
	SET_NULL("SET NULL"),
	CASCADE("CASCADE");
	
	private String _action;
	ForeignKeyAction(String action) {
		_action = action;
	}
	
	@Override
	public String toString() {
		return _action;
	}
	
}
