/*
 * Returns TripleDESHelper.encode of the message under a constant key string, unlike the digest
 * providers.
 */
package ischool.dsa.security.hash;

import ischool.dsa.utility.TripleDESHelper;

public class TripleDesHashProvider implements IHashProvider
{

	@Override
	public String compute(String msg) throws Exception
	{
		return TripleDESHelper.encode(msg, "TRIPLE_DES_KEY_PLACEHOLDER");
	}
}
