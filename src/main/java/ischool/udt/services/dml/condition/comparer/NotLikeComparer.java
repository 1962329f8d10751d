package ischool.udt.services.dml.condition.comparer;

import ischool.udt.FieldInformation;

public class NotLikeComparer implements IComparer {
	
	private FieldInformation _field;
	private String _value;

	public NotLikeComparer(FieldInformation field, String value) {
		_field = field;
		_value = value;
	}

	@Override
	public String outputResult() {
		LikeComparer lc = new LikeComparer(_field, _value);
		return " NOT " + lc.outputResult();
	}
}
