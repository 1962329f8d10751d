package ischool.uds.executor.javascript;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.http.HttpUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.w3c.dom.Element;

/**
 * 提供 JavaScript 可使用的環境
 * 
 * 
 */
public class JavaBridge {

	/**
	 * 進行 HttpGet 請求。
	 * 
	 * @param url
	 *            : 要求的網址
	 * @return : 回傳字串結果
	 */
	public String httpGet(String url) {
		return HttpUtil.getString(url);
	}

	/**
	 * 進行 HttpPost 請求
	 * 
	 * @param url
	 *            : 要求的網址
	 * @param data
	 *            : post 資料
	 * @return : 回傳的結果
	 */
	public String httpPost(String url, String data) {
		return HttpUtil.postDataForString(url, data, 60000);
	}

	/**
	 * 將 Date 型別資料使用 <code>pattern</code> 進行格式化。
	 * 
	 * @param date
	 *            : 欲格式化的 Date 物件
	 * @param pattern
	 *            : 格式化的字串
	 * @return : 進行格式化後的結果
	 * @throws ParseException
	 */
	public Object formatDate(Object date, String pattern) throws ParseException {
		Object obj = Context.jsToJava(date, Date.class);
		DateFormat df = new SimpleDateFormat(pattern);
		return df.format((Date) obj);
	}

	/**
	 * 將 xml 字串進行解碼。
	 * 
	 * @param data
	 *            : 欲解碼的字串
	 * @return : 解碼結果
	 */
	public Object decodeXml(String data) {

		StringBuilder sb = new StringBuilder();
		sb.append("<root>").append(data).append("</root>");

		Element xml = XmlHelper.parseXml(sb.toString());
		return xml.getTextContent();
	}

	/**
	 * 將字串進行 xml 編碼。
	 * 
	 * @param data
	 *            : 欲編碼的字串
	 * @return : 編碼結果
	 */
	public Object encodeXml(String data) {

		if (data == null || data.equalsIgnoreCase(""))
			return "";

		Element xml = XmlHelper.parseXml("<a/>");
		xml.setTextContent(data);

		String xmltext = XmlHelper.convertToString(xml);

		return xmltext.replaceFirst("<a>", "").replaceFirst("</a>", "");
	}
}
