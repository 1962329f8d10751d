/*
 * Copies a URL's response body into a local file, optionally sending Basic authentication.
 */
package ischool.dsa.utility.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * 將 URL 的內容下載成檔案。
 */
public class Downloader {

	public Downloader() {
	}

	/**
	 * 下載 url 到 file；user 不是空的時以 HTTP Basic 認證。
	 */
	public void download(String url, String file, String user, String password) throws IOException {
		URLConnection connection = new URL(url).openConnection();

		if (user != null && !user.isEmpty()) {
			String pair = user + ":" + (password == null ? "" : password);
			String auth = Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
			connection.setRequestProperty("Authorization", "Basic " + auth);
		}

		// For HTTP connections, a status of 400 or above fails with its code and message before
		// the target file is opened, so an error response never creates or truncates the file.
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			int code = http.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP status " + code + " " + http.getResponseMessage() + " : " + url);
		}

		// The output file is created or truncated here. Both streams are closed even if the copy
		// fails partway.
		try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(Paths.get(file))) {
			in.transferTo(out);
		}
	}
}
