/*
 * Normalises a value to the string true or false, comparing while ignoring case. Null, f, 0, n and
 * no give false; t, 1, y and yes give true. Anything else is decided by Converter.toBoolean.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.utility.Converter;

import org.w3c.dom.Element;

public class BooleanConverter implements IConverter {

	private final static String TRUE = "true";
	private final static String FALSE = "false";
	
	@Override
	public String convert(String value) {
		
		if (value == null)
			return FALSE;
		
		if (value.equalsIgnoreCase("t"))
			return TRUE;
		if (value.equalsIgnoreCase("f"))
			return FALSE;
		
		if (value.equalsIgnoreCase("0"))
			return FALSE;
		if (value.equalsIgnoreCase("1"))
			return TRUE;
		
		if (value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes"))
			return TRUE;
		if (value.equalsIgnoreCase("n") || value.equalsIgnoreCase("no"))
			return FALSE;
		
		if(Converter.toBoolean(value))
			return TRUE;
		
		return FALSE;
		
	}

	@Override
	public void initialize(Element element) {
	
	}

}
