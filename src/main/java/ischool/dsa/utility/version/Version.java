/*
 * Holds a trimmed version string and its parts split on dots; compareTo walks the parts in order
 * and comparePart decides each pair.
 */
package ischool.dsa.utility.version;

/**
 * 以 "." 分隔的版本號，例如 "1.2.10"。逐段比較：兩段都是數字時比數值，否則比字串；
 * 缺少的段視為 0。
 */
public class Version implements Comparable<Version> {

	private String _version;
	private String[] _parts;

	public Version(String version) {
		_version = version == null ? "" : version.trim();
		// A null or empty version has no parts, so it compares equal to "0" or "0.0".
		_parts = _version.isEmpty() ? new String[0] : _version.split("\\.");
	}

	@Override
	public int compareTo(Version other) {
		int count = Math.max(_parts.length, other._parts.length);
		for (int i = 0; i < count; i++) {
			String a = i < _parts.length ? _parts[i].trim() : "0";
			String b = i < other._parts.length ? other._parts[i].trim() : "0";
			int result = comparePart(a, b);
			if (result != 0)
				return result;
		}
		return 0;
	}

	private static int comparePart(String a, String b) {
		try {
			// Numeric when both parts parse, e.g. "10" > "9"; if either fails, string order
			// applies, so "10" < "9a".
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		} catch (NumberFormatException ex) {
			return a.compareTo(b);
		}
	}

	@Override
	public String toString() {
		return _version;
	}
}
