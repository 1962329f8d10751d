/*
 * Builds a text report of a throwable's message and stack frames, then recurses into each cause in
 * turn, with a blank line between levels.
 */
package ischool.dsa.utility;

public class ExceptionUtil {

	/**
	 * 例外訊息與堆疊，並逐層列出內部例外。
	 */
	public static String getErrorMessage(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		sb.append(ex.getMessage()).append("\n");
		for (StackTraceElement st : ex.getStackTrace()) {
			sb.append(st.toString()).append("\n");
		}
		sb.append("\n");
		if (ex.getCause() != null) {
			sb.append(getErrorMessage(ex.getCause()));
		}
		return sb.toString();
	}
}
