package ischool.uds.executor.udt.converter;

public class NonConverter implements IConverter {

	@Override
	public String convert(String original) {
		return original;
	}

}
