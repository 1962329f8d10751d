/*
 * Renders an IN list for a field, with every value formatted as a number or as a quoted string
 * according to the field's data type.
 */
package ischool.udt.services.dml.condition.comparer;

import ischool.udt.FieldInformation;
import ischool.udt.types.DataType;

import java.math.BigDecimal;
import java.util.ArrayList;

public class InComparer implements IComparer {
	
	private FieldInformation _field;
	private ArrayList<String> _values;

	public InComparer(FieldInformation field, ArrayList<String> values) {
		_field = field;
		_values = values;
	}

	@Override
	public String outputResult() {
		// 空的清單不符合任何資料
		if (_values.isEmpty())
			return "1=0 ";

		DataType type = _field.getDataType();
		// BOOLEAN is not counted as numeric, so its values are quoted like strings.
		boolean isNumeric = type == DataType.NUMBER || type == DataType.INTEGER || type == DataType.BIGINT;

		StringBuilder sb = new StringBuilder(_field.getName() + " IN (");
		// Example: an INTEGER field f with values "1" and " 2 " gives "f IN (1,2) "; one bad
		// number throws for the whole list.
		for (int i = 0; i < _values.size(); i++) {
			if (i > 0)
				sb.append(",");
			if (isNumeric)
				sb.append(numeric(_values.get(i)));
			else
				sb.append("'").append(escape(_values.get(i))).append("'");
		}
		sb.append(") ");
		return sb.toString();
	}

	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static String numeric(String value) {
		// Trims and parses each value; text that is not a number throws NumberFormatException.
		return new BigDecimal(value.trim()).toString();
	}
}
