/*
 * Renders a null test for a single field without using any value.
 */
package ischool.udt.services.dml.condition.comparer;

import ischool.udt.FieldInformation;

public class IsNullComparer implements IComparer {

	private FieldInformation _field;

	public IsNullComparer(FieldInformation field) {
		_field = field;
	}

	@Override
	public String outputResult() {
		// Ends with a space like the other comparers; GroupStatement trims it when nesting.
		return _field.getName() + " IS NULL ";
	}
}
