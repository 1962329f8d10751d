/*
 * Holds a helper that prepares text for use inside a single-quoted SQL literal.
 */
package ischool.udt.util;

public class Utility {

	/**
	 * 將值轉成可放在 SQL 字串常值 '...' 中的內容（單引號重複）。
	 */
	public static String parseSQLValue(String value) {
		if (value == null)
			return "";
		return value.replace("'", "''");
	}
}
