/*
 * Parses a mode name where only "Develop", in any letter case, gives Develop; null, blank or any
 * other text gives Online.
 */
package ischool.dsa.interfaces.server;

import ischool.dsa.utility.StringHelper;

public enum ServerMode
{
	Develop, Online;

	public static ServerMode parse(String arg)
	{
		if (StringHelper.isNullOrWhiteSpace(arg))
			return ServerMode.Online;

		if (arg.equalsIgnoreCase("Develop"))
			return ServerMode.Develop;

		return ServerMode.Online;
	}
}
