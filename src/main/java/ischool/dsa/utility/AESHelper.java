/*
 * Encrypts and decrypts text with AES using a key derived from a string. Both directions build the
 * key through createKey, so text encrypted with one key string decrypts only with that same
 * string.
 */
package ischool.dsa.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密。金鑰字串 (可為空字串) 以 SHA-256 雜湊成 256 位元金鑰；
 * 同一金鑰與內容永遠得到同一密文。密文以 Base64 表示。
 */
public class AESHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encrypt(String content, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, createKey(key));
		byte[] data = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(data);
	}

	public static String decrypt(String base64, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, createKey(key));
		// Uses the MIME decoder, which tolerates line breaks in the Base64 text.
		byte[] data = cipher.doFinal(Base64.getMimeDecoder().decode(base64));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec createKey(String key) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// A null key hashes like an empty string; the 32-byte SHA-256 digest serves directly as an
		// AES-256 key.
		byte[] hash = digest.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
