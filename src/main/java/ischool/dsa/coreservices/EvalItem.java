/*
 * Generates a 1024-bit key pair, builds _kb KB of random digit characters and encrypts them with
 * the public key in 117-byte chunks, discarding the ciphertext.
 */
package ischool.dsa.coreservices;

import ischool.dsa.utility.pki.KeyPairUtil;

import java.security.KeyPair;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * 以 RSA 公鑰分段加密指定 KB 數的隨機資料，用於評估效能。
 */
class EvalItem implements Runnable
{
	private int _kb;

	public EvalItem(int kb)
	{
		this._kb = kb;
	}

	@Override
	public void run()
	{
		int size = 1024;
		KeyPair kp = KeyPairUtil.generatorKeyPair(size);

		StringBuilder sb = new StringBuilder("");
		// 製作指定 KB 數的文件。
		Random r = new Random();
		// Builds 1024 * _kb single digits, 0 to 9; with _kb = 1 that is 1024 characters.
		for (int i = 0; i < 1024 * _kb; i++)
		{
			int value = r.nextInt(10);
			sb.append(value);
		}
		try
		{

			Cipher c = Cipher.getInstance(kp.getPublic().getAlgorithm());
			c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
			// 1024 位元 RSA 每次最多加密 117 bytes
			int each = 117;
			int max = sb.length();
			for (int index = 0; index < max; index += each)
			{
				int offset = index;
				// The last chunk takes whatever remains: for 1024 characters that is eight
				// 117-byte chunks (936) and a final chunk of 88.
				int limit = ((max - offset) < each) ? (max - offset) : each;
				c.doFinal(sb.toString().getBytes(), offset, limit);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
