/*
 * Emptiness checks that accept null; the whitespace variant trims first, so a string of only
 * spaces counts as empty.
 */
package ischool.dsa.utility;

public class StringHelper {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrWhiteSpace(String value) {
		return value == null || value.trim().isEmpty();
	}
}
