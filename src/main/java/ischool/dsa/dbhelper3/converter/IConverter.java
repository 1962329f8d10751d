/*
 * String converters: each is configured from an XML element by initialize and then applied to one
 * value at a time by convert.
 */
package ischool.dsa.dbhelper3.converter;

import org.w3c.dom.Element;

public interface IConverter {

	String convert(String inputValue);
	
	void initialize(Element configElement);
	
}
