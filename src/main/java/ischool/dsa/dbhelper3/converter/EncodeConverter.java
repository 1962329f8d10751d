/*
 * Encrypts each value with TripleDESHelper under a key taken from the config element's text, and
 * turns any encryption failure into a converter execution error that names the input.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.TripleDESHelper;

import org.w3c.dom.Element;

public class EncodeConverter implements IConverter {

	private String _key = "";
	
	@Override
	public String convert(String value)
	{
		try {
			return TripleDESHelper.encode(value, _key);
		} catch (Exception ex) {
			throw DBHelperError.CONVERTER_EXECUTION_ERROR.newException(this, "Encode failure : " + value, ex);
		}
	}

	@Override
	public void initialize(Element configElement) {
		
		// Reset first, so initializing again with a null element does not keep an earlier key.
		_key = "";
		
		if (configElement != null) {
			_key = configElement.getTextContent();
		}
	}
}
