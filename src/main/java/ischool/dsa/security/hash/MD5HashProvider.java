/*
 * Returns the MD5 digest of the message as formatted by Converter.toMD5String.
 */
package ischool.dsa.security.hash;

import ischool.dsa.utility.Converter;

public class MD5HashProvider implements IHashProvider 
{
	@Override
	public String compute(String msg) throws Exception
	{
		return Converter.toMD5String(msg);
	}
}
