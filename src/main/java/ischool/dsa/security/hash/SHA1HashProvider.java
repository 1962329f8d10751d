/*
 * Returns the SHA-1 digest of the message as formatted by Converter.toSHA1String.
 */
package ischool.dsa.security.hash;

import ischool.dsa.utility.Converter;

public class SHA1HashProvider implements IHashProvider
{
	
	@Override
	public String compute(String msg) throws Exception 
	{
		return Converter.toSHA1String(msg);
	}
}
