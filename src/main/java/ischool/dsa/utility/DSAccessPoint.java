/*
 * Resolves an access-point string to a URL through AutoSwitchURLProvider and wraps the result.
 * Instances come only from createInstance, because the constructor is private.
 */
package ischool.dsa.utility;

import ischool.dsa.client.target.AutoSwitchURLProvider;
import ischool.dsa.exception.DSAServerException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 一個 access point 的網址：直接給網址，或以 DAD 名稱 ("application[:contract]") 經 DSNS 解析。
 */
public class DSAccessPoint {

	private URL _url;

	private DSAccessPoint(URL url) {
		_url = url;
	}

	public static DSAccessPoint createInstance(String accessPoint) {
		String url = new AutoSwitchURLProvider(accessPoint).getTargetURL();
		try {
			return new DSAccessPoint(new URL(url));
		} catch (MalformedURLException ex) {
			// A resolved string that is not a valid URL is reported as an InvalidConfigFile status
			// (code 516) inside a DSAServerException.
			throw new DSAServerException(DSStatus.InvalidConfigFile("Invalid access point URL : " + url), ex);
		}
	}

	public URL getURL() {
		return _url;
	}
}
