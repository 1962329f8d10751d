/*
 * Holds one foreign key: the referencing columns of the table being built, the referenced table
 * and its columns, and the actions to take on update and delete. PostgresCreateTableAgent writes
 * it as FOREIGN KEY (self) REFERENCES target (target columns), so the two column lists pair up by
 * position.
 */
package ischool.database;

public class ForeignKeyInfo {

	private String _targetTableName;
	private ForeignKeyAction _updateAction;
	private ForeignKeyAction _deleteAction;
	private ColumnCollection _selfColumns;
	private ColumnCollection _targetColumns;
	
	public ForeignKeyInfo(String targetTableName, ForeignKeyAction updateAction, ForeignKeyAction deleteAction, ColumnCollection selfColumns, ColumnCollection targetColumns) {
		_targetTableName = targetTableName;
		_updateAction = updateAction;
		_deleteAction = deleteAction;
		_selfColumns = selfColumns;
		_targetColumns = targetColumns;
	}
	
	public String getTargetTableName() {
		return _targetTableName;
	}
	
	public ForeignKeyAction getUpdateAction() {
		return _updateAction;
	}
	
	public ForeignKeyAction getDeleteAction() {
		return _deleteAction;
	}
	
	public ColumnCollection getSelfColumns() {
		return _selfColumns;
	}
	
	public ColumnCollection getTargetColumns() {
		return _targetColumns;
	}
}
