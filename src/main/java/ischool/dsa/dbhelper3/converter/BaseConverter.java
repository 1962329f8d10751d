/*
 * Pass-through converter: convert returns its input unchanged and initialize reads nothing.
 */
package ischool.dsa.dbhelper3.converter;

import org.w3c.dom.Element;

public class BaseConverter implements IConverter {

	public BaseConverter() {
	}

	@Override
	public String convert(String value) {
		return value;
	}

	@Override
	public void initialize(Element element) {
	}
}
