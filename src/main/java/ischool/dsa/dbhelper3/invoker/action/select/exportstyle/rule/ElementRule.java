/*
 * Holds one Record element mapping: the source field name, the output alias and whether it is the
 * record's identity field. All three constructors go through init, which rejects a null or empty
 * field name.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule;

import ischool.dsa.dbhelper3.error.DBHelperError;

public class ElementRule {
	private String _fieldName;
	private String _alias;
	private boolean _identity;

	public ElementRule(String fieldName) {
		// The alias defaults to the field name and identity to false.
		init(fieldName, fieldName, false);
	}

	public ElementRule(String fieldName, String alias) {
		init(fieldName, alias, false);
	}

	public ElementRule(String fieldName, String alias, boolean identity) {
		init(fieldName, alias, identity);
	}

	public boolean isIdentity() {
		return _identity;
	}

	public String getFieldName() {
		return _fieldName;
	}

	public String getAlias() {
		return this._alias;
	}

	private void init(String fieldName, String alias, boolean identity) {
		if (fieldName == null || fieldName.equals("")) {
			DBHelperError.EXPORT_STYLE_DEFINITION_ERROR.throwException(this,
					"The Element in the ExportStyle can not missing Field attibute");
		}
		this._fieldName = fieldName;
		this._alias = alias;
		this._identity = identity;
	}
}
