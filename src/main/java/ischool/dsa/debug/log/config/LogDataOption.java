/*
 * Parses option text ignoring case. Only OccuredException and Never match by name; any other text,
 * including empty text, yields Always.
 */
package ischool.dsa.debug.log.config;

public enum LogDataOption{
	Always, OccuredException, Never;
	
	public static LogDataOption valueOfString(String value)
	{
		LogDataOption option = OccuredException;
		if(value.equalsIgnoreCase(option.toString()))
			return option;
		option = Never;
		if(value.equalsIgnoreCase(option.toString()))
			return option;
		option = Always;
		return option;
	}
}
