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

	/**
	 * 欄位預設值 (DEFAULT) 會成為 DDL 的一部分，只接受常值：數字、'...' 字串 (單引號重複，不含反斜線)、
	 * 單一字詞 (true、null、current_date…) 或不帶參數的函數 (now())。
	 */
	public static boolean isSQLDefaultValue(String value) {
		return value != null && value.trim().matches("-?\\d+(\\.\\d+)?|'([^'\\\\]|'')*'|\\w+(\\(\\))?");
	}
}
