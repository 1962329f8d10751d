/*
 * Renders a negated IN condition by prefixing InComparer's output for the same field and values
 * with NOT.
 */
package ischool.udt.services.dml.condition.comparer;

import ischool.udt.FieldInformation;

import java.util.ArrayList;

public class NotInComparer implements IComparer {
	
	private FieldInformation _field;
	private ArrayList<String> _values;

	public NotInComparer(FieldInformation field, ArrayList<String> values) {
		_field = field;
		_values = values;
	}

	@Override
	public String outputResult() {
		// Delegating keeps the value list rendered exactly as InComparer renders it.
		InComparer ic = new InComparer(_field, _values);
		return " NOT " + ic.outputResult();
	}
}
