/*
 * Hashes the value with Converter.toMD5String. Any failure is wrapped as a
 * CONVERTER_EXECUTION_ERROR that names this converter. initialize ignores its configuration.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.Converter;

import org.w3c.dom.Element;

public class Md5Converter implements IConverter {

	@Override
	public String convert(String value) {
		
		try {
			return Converter.toMD5String(value);
		} catch(Exception ex) {
			throw DBHelperError.CONVERTER_EXECUTION_ERROR.newException(this, "MD5 Converter occured a Exception.", ex);
		}
	}

	@Override
	public void initialize(Element configElement) {
		
	}

}
