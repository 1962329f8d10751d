/*
 * Decodes values with TripleDESHelper using a key held by the converter; a failure is rethrown as
 * CONVERTER_EXECUTION_ERROR.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.TripleDESHelper;

import org.w3c.dom.Element;

public class DecodeConverter implements IConverter {

	private String _key = "";

	public DecodeConverter() {
	}

	@Override
	public String convert(String value) {
		try {
			return TripleDESHelper.decode(value, _key);
		} catch (Exception ex) {
			throw DBHelperError.CONVERTER_EXECUTION_ERROR.newException(this, "Decode failure : " + value, ex);
		}
	}

	@Override
	public void initialize(Element element) {
		_key = "";
		// The key is the text content of the whole Converter element, and the built-in decode name
		// never calls initialize.
		if (element != null)
			_key = element.getTextContent();
	}
}
