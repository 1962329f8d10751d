package ischool.dsa.utility;

import ischool.dsa.utility.http.HttpUtil;

/**
 * HTTP GET 取得字串；工作交給 HttpUtil。
 */
public class HttpGetUtil {

	/**
	 * 傳回回應內容，沒有內容時為 ""。
	 */
	public static String getString(String url) {
		return HttpUtil.getString(url);
	}
}
