/*
 * Checks table names against a pattern of word characters, CJK unified ideographs, dots, digits
 * and hyphens.
 */
package ischool.udt.physical;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

public class UDTHelper
{
	// validate that the given table name is valid.
	public static void validName(String tableName) throws InvalidNameException
	{
		// The anchors and the plus sign require at least one allowed character, so an empty name
		// is rejected.
		String expression = "^[\\w\\p{InCJKUnifiedIdeographs}\\.\\d-]+$";
		CharSequence inputStr = tableName;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);

		if (!matcher.matches())
		{
			throw new InvalidNameException("Invalid Name : " + tableName);
		}
	}

}
