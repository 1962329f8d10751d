/*
 * Pairs a group key field with its alias and a column index that stays -1 until setColumnIndex
 * assigns a position.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule;

public class GroupField {
	private String _fieldName;
	private String _alias;
	private int _columnIndex;

	public GroupField(String fieldName, String alias) {
		_fieldName = fieldName;
		_alias = alias;
		_columnIndex = -1;
	}

	public String getFieldName() {
		return _fieldName;
	}

	public String getAlias() {
		return _alias;
	}

	public void setColumnIndex(int columnIndex) {
		_columnIndex = columnIndex;
	}

	public int getColumnIndex() {
		return _columnIndex;
	}
}
