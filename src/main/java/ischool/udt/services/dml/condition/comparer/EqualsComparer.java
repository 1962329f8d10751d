/*
 * Renders an equality test for a field, choosing between an unquoted number and a quoted string by
 * the field's data type.
 */
package ischool.udt.services.dml.condition.comparer;

import ischool.udt.FieldInformation;
import ischool.udt.types.DataType;

import java.math.BigDecimal;

public class EqualsComparer implements IComparer {
	
	private FieldInformation _field;
	private String _value;

	public EqualsComparer(FieldInformation field, String value) {
		_field = field;
		_value = value;
	}

	@Override
	public String outputResult() {
		DataType type = _field.getDataType();
		// NUMBER, INTEGER and BIGINT render unquoted after parsing; BOOLEAN and every other type
		// render as a quoted string. Example: INTEGER field age with text " 007 " gives "age=7 ".
		switch (type) {
		case NUMBER:
			return _field.getName() + "=" + numeric(_value) + " ";
		case BOOLEAN:
			return _field.getName() + "='" + escape(_value) + "' ";
		case INTEGER:
			return _field.getName() + "=" + numeric(_value) + " ";
		case BIGINT:
			return _field.getName() + "=" + numeric(_value) + " ";
		default:
			return _field.getName() + "='" + escape(_value) + "' ";
		}
	}

	private static String escape(String value) {
		// Doubles single quotes so the value stays inside one literal; a null value returns null,
		// which concatenation renders as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private static String numeric(String value) {
		// BigDecimal throws NumberFormatException on text that is not a number and
		// NullPointerException on null, so only parsed numbers reach the SQL. Its toString may
		// keep exponent form, e.g. "1E+3".
		return new BigDecimal(value.trim()).toString();
	}
}
