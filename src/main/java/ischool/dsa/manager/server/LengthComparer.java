/*
 * Orders strings longest first by comparing the second length to the first, so "abc" sorts before
 * "ab".
 */
package ischool.dsa.manager.server;

import java.util.Comparator;

/**
 * 依字串長度排序，長的在前，避免取代時先取代到較短的前綴。
 */
public class LengthComparer implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		return Integer.compare(o2.length(), o1.length());
	}
}
