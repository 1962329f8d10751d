/*
 * Performs HTTP GET and POST with UTF-8 bodies. Both share readResponse, which treats status 400
 * and above as an error, reads the whole body and always disconnects. IO failures are rethrown as
 * RuntimeException with the method and URL in the message.
 */
package ischool.dsa.utility.http;

import ischool.dsa.utility.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * 簡單的 HTTP GET / POST，內容以 UTF-8 處理。錯誤以 RuntimeException 丟出。
 */
public class HttpUtil {

	/**
	 * GET url，傳回回應內容 (沒有內容時為 "")。
	 */
	public static String getString(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			return readResponse(connection);
		} catch (IOException ex) {
			throw new RuntimeException("HTTP GET " + url + " failed : " + ex.getMessage(), ex);
		}
	}

	/**
	 * GET url，將回應解析為 XML，傳回根元素；內容不是 XML 時傳回 null。
	 */
	public static Element getElement(String url) {
		String text = getString(url);
		int start = text.indexOf('<');
		// Text before the first '<' is dropped. Parse failures become null through
		// XmlHelper.parseXml, while HTTP failures from getString still throw.
		if (start > 0)
			text = text.substring(start);
		return XmlHelper.parseXml(text);
	}

	/**
	 * POST data 到 url，傳回回應內容。
	 * 
	 * @param timeout 連線與讀取的逾時 (毫秒)
	 */
	public static String postDataForString(String url, String data, int timeout) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// The same timeout value applies separately to connecting and to reading.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

			try (OutputStream out = connection.getOutputStream()) {
				out.write((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
			}

			return readResponse(connection);
		} catch (IOException ex) {
			throw new RuntimeException("HTTP POST " + url + " failed : " + ex.getMessage(), ex);
		}
	}

	private static String readResponse(HttpURLConnection connection) throws IOException {
		try {
			int code = connection.getResponseCode();
			// An error status becomes an IOException carrying the code and message, which the
			// calling method wraps in a RuntimeException.
			if (code >= 400)
				throw new IOException("HTTP status " + code + " " + connection.getResponseMessage());

			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
