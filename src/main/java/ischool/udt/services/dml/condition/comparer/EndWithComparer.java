/*
 * Renders a LIKE test for a field value that ends with the given text.
 */
package ischool.udt.services.dml.condition.comparer;

import ischool.udt.FieldInformation;

public class EndWithComparer implements IComparer {

	private FieldInformation _field;
	private String _value;

	public EndWithComparer(FieldInformation field, String value) {
		_field = field;
		_value = value;
	}

	@Override
	public String outputResult() {
		// Only single quotes are doubled; % and _ in the value still act as LIKE wildcards.
		// Example: value o'k gives "name LIKE '%o''k'".
		return _field.getName() + " LIKE '%" + escape(_value) + "'";
	}

	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
