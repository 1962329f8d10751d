/*
 * Symmetric encryption of strings: encode encrypts UTF-8 text and returns Base64, and decode
 * reverses it. Both derive the same 24-byte key from the key string through createKey.
 */
package ischool.dsa.utility;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES 編碼與解碼。金鑰字串 (可為空字串，不可為 null) 以 MD5 雜湊後組成 24 bytes 的金鑰
 * (K1 K2 K1)；同一金鑰與內容永遠得到同一結果。密文以 Base64 表示。
 */
public class TripleDESHelper {

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	public static String encode(String value, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, createKey(key));
		byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(data);
	}

	public static String decode(String value, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, createKey(key));
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped ciphertext still decodes.
		byte[] data = cipher.doFinal(Base64.getMimeDecoder().decode(value));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec createKey(String key) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		if (key == null)
			throw new InvalidKeyException("No key.");
		byte[] hash = md5.digest(key.getBytes(StandardCharsets.UTF_8));
		// copyOf pads the 16-byte MD5 hash to 24 bytes with zeros, and the arraycopy then
		// overwrites bytes 16 to 23 with hash bytes 0 to 7.
		byte[] keyBytes = Arrays.copyOf(hash, 24);
		System.arraycopy(hash, 0, keyBytes, 16, 8);
		return new SecretKeySpec(keyBytes, "DESede");
	}
}
