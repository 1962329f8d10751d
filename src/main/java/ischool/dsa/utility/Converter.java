/*
 * Collects static conversions between strings and other types: lenient booleans, integers with
 * defaults, dates in a few fixed patterns, Base64 for bytes and serialized objects, GZIP
 * compression, and MD5 or SHA1 digests. Methods taking a default return it instead of throwing,
 * and the date parsers return null on failure. Serialization, compression and digest errors become
 * RuntimeException.
 */
package ischool.dsa.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * 字串與各種型別間的轉換。
 */
public class Converter {

	/**
	 * Shared by toDateString and the second parse attempt in toDate, so text produced by one reads
	 * back through the other.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final String DATE_MS_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	private static final String SHORT_DATE_FORMAT = "yyyy/MM/dd";

	public static boolean toBoolean(String value) {
		return toBoolean(value, false);
	}

	/**
	 * "true"/"1"/"yes" 為 true，"false"/"0"/"no" 為 false (不分大小寫)，其他傳回預設值。
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		// Whitespace is trimmed first, so " Yes " is true while "2" falls back to the default.
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equals("0") || v.equalsIgnoreCase("no"))
			return false;
		return defaultValue;
	}

	public static int toInteger(String value) {
		// Throws on null or non-numeric text; the two-argument form supplies a fallback.
		return Integer.parseInt(value.trim());
	}

	public static int toInteger(String value, int defaultValue) {
		try {
			// Catches every exception, so null, "" and "12x" all return the default, as does an
			// overflowing value like "3000000000".
			return toInteger(value);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static String toDateString(Date date) {
		return toDateString(date, DATE_FORMAT, "");
	}

	public static String toDateString(Date date, String pattern, String defaultValue) {
		if (date == null)
			return defaultValue;
		// A new formatter per call, since SimpleDateFormat is not safe to share between threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String toShortDateString(Date date) {
		return toDateString(date, SHORT_DATE_FORMAT, "");
	}

	/**
	 * 解析 toDateString 的格式 (yyyy/MM/dd HH:mm:ss) 與 yyyy/MM/dd HH:mm:ss.SSS，失敗傳回 null。
	 */
	public static Date toDate(String value) {
		// The millisecond pattern goes first because parse ignores trailing text, so the shorter
		// pattern would accept a millisecond value and drop its fraction.
		Date d = toDate(value, DATE_MS_FORMAT);
		if (d == null)
			d = toDate(value, DATE_FORMAT);
		if (d == null) // JDBC text of a PostgreSQL timestamp (DMLServices.select)
			d = toDate(value, "yyyy-MM-dd HH:mm:ss");
		return d;
	}

	/**
	 * 以指定格式解析日期，失敗傳回 null。
	 */
	public static Date toDate(String value, String pattern) {
		if (value == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict mode rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		format.setLenient(false);
		try {
			return format.parse(value.trim());
		} catch (ParseException ex) {
			return null;
		}
	}

	public static Date toShortDate(String value) {
		return toDate(value, SHORT_DATE_FORMAT);
	}

	public static Date toDate(java.sql.Date date) {
		// Copies only the millisecond time value into a plain Date.
		return date == null ? null : new Date(date.getTime());
	}

	public static Date toSqlDate(java.sql.Date date) {
		return toDate(date);
	}

	public static String toBase64String(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 以 Java 序列化後轉為 Base64 字串。
	 */
	public static String toBase64String(Object obj) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The stream is closed before the buffer is read so all serialized bytes are flushed.
			try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
				out.writeObject(obj);
			}
			return toBase64String(buffer.toByteArray());
		} catch (IOException ex) {
			throw new RuntimeException("Serialize object error.", ex);
		}
	}

	public static byte[] fromBase64String(String base64) {
		// MIME decoding accepts line-broken Base64 as well as the single-line output of
		// toBase64String.
		return Base64.getMimeDecoder().decode(base64);
	}

	/**
	 * 由 toBase64String(Object) 的結果還原物件；空字串傳回 null。
	 */
	public static <T> T fromBase64String(String base64, Class<T> type) {
		if (base64 == null || base64.trim().isEmpty())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(fromBase64String(base64)))) {
			// A stored object of another class makes cast throw ClassCastException, which is not
			// wrapped in RuntimeException.
			return type.cast(in.readObject());
		} catch (IOException | ClassNotFoundException ex) {
			throw new RuntimeException("Deserialize object error.", ex);
		}
	}

	/**
	 * GZIP 壓縮後轉為 Base64 字串。
	 */
	public static String compressString(String source) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Closing the GZIP stream writes its trailer; the buffer is read only after the try
			// block ends.
			try (GZIPOutputStream out = new GZIPOutputStream(buffer)) {
				out.write(source.getBytes(StandardCharsets.UTF_8));
			}
			return toBase64String(buffer.toByteArray());
		} catch (IOException ex) {
			throw new RuntimeException("Compress string error.", ex);
		}
	}

	/**
	 * MD5 雜湊 (UTF-8) 的 Base64 字串。
	 */
	public static String toMD5String(String value) {
		return digest("MD5", value);
	}

	/**
	 * SHA1 雜湊 (UTF-8) 的 Base64 字串。
	 */
	public static String toSHA1String(String value) {
		return digest("SHA1", value);
	}

	private static String digest(String algorithm, String value) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			// Returns Base64 of the raw digest, so MD5's 16 bytes give 24 characters and SHA1's 20
			// bytes give 28.
			return toBase64String(md.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}
}
