/*
 * Holds an ordered list of column names and joins them into SQL-style column lists, with an
 * optional separator and quotes around each name; every join overload funnels into the
 * three-argument version.
 */
package ischool.database;

import java.util.ArrayList;

public class ColumnCollection extends ArrayList<String> {
	
	private static final long serialVersionUID = 1L;
	
	public static ColumnCollection create (String... columns) {
		ColumnCollection cc = new ColumnCollection();
		for (String column:columns) {
			cc.add(column);
		}
		return cc;
	}
	
	public String getCombineString() {
		return this.getCombineString(',', "", "");
	}
	
	/**
	 * 用指定分割字符串接起來
	 * @param sep
	 * @return
	 */
	public String getCombineString(char sep) {
		return this.getCombineString(sep, "", "");
	}
	
	/**
	 * 用指定分割字元串接起來，並且每個欄位用指定 quote 左右框起來
	 * @param sep 分割字元
	 * @param leftQuote 左側文字
	 * @param rightQuote 右側文字
	 * @return
	 */
	public String getCombineString(char sep, String leftQuote, String rightQuote) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < this.size(); i++) {
			String s = this.get(i);
			sb.append(leftQuote).append(s).append(rightQuote);
			// The separator goes only between names, so [id, name] with quotes gives "id","name",
			// and an empty collection gives an empty string.
			if (i < this.size()-1)
				sb.append(sep);
		}
		return sb.toString();
	}
	
	public String getCombineStringWithQuote() {
		return this.getCombineString(',', "\"", "\"");
	}
	
	
}
