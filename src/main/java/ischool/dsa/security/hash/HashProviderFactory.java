/*
 * Picks an IHashProvider by name: SHA1, MD5, TripleDes and 3DES ignore case, an empty name gives
 * the pass-through provider, and any other name is loaded as a class, with any failure wrapped in
 * DSAServerException.
 */
package ischool.dsa.security.hash;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

public  class HashProviderFactory
{
	
	public static IHashProvider createInstance()
	{
		return createInstance("");		
	}
	
	
	public static IHashProvider createInstance(String driverClass)
	{
		// A null name throws NullPointerException here, and the empty test is exact, so a blank
		// name such as " " goes to class loading.
		if (driverClass.equalsIgnoreCase("SHA1"))
		{
			return new SHA1HashProvider();
		}
		else if (driverClass.equalsIgnoreCase("MD5"))
		{
			return new MD5HashProvider();
		}
		else if (driverClass.isEmpty())
		{
			return new NoneHashProvider();
		}
		else if (driverClass.equalsIgnoreCase("TripleDes"))
		{
			return new TripleDesHashProvider();
		}
		else if (driverClass.equalsIgnoreCase("3DES"))
		{
			return new TripleDesHashProvider();
		}
		
		try
		{
			return (IHashProvider) Server.classForName(driverClass).newInstance();
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.InvalidConfigFile("\u5EFA\u7ACB PasswordHashProvider \u932F\u8AA4 : " + driverClass), ex);
		}
	}
	
}
