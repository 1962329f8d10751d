/*
 * Joins path segments one at a time through java.io.File, which puts the platform separator
 * between them.
 */
package ischool.dsa.utility;

import java.io.File;

/**
 * 檔案路徑的組合。
 */
public class Path {

	public static String combine(String first, String... more) {
		File file = new File(first);
		for (String part : more) {
			file = new File(file, part);
		}
		return file.getPath();
	}
}
