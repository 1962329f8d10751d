/*
 * Returns the message unchanged, so no transformation is applied.
 */
package ischool.dsa.security.hash;

public class NoneHashProvider implements IHashProvider
{
	@Override
	public String compute(String msg) throws Exception
	{
		return msg;
	}
}
