/*
 * Lower-cases a value using the default locale and maps null to an empty string; any configuration
 * is ignored.
 */
package ischool.dsa.dbhelper3.converter;

import org.w3c.dom.Element;

public class LowerCaseConverter implements IConverter {

	@Override
	public String convert(String value) {
		if (value == null) {
			return "";
		}
		return value.toLowerCase();
	}

	@Override
	public void initialize(Element configElement) {
	}

}
