/*
 * Normalizes database connection settings from an XML element or plain strings, decrypting the
 * user name and password according to the Crypto mode while the object is built, so the getters
 * return decoded values.
 */
package ischool.dsa.utility;

import ischool.dsa.exception.DSAServerException;

import org.w3c.dom.Element;

/**
 * 資料庫連線參數：Driver、URL、UserName、Password。
 * Crypto 屬性為 "Password" 時 Password 以 cryptoKey 加密 (TripleDESHelper)，
 * 為 "username_password" 時 UserName 與 Password 都加密。
 */
public class ConnectionParam {

	private String _driver;
	private String _url;
	private String _userName;
	private String _password;

	/**
	 * @param serverConnectionElement 含 Driver、URL、UserName、Password 子元素，以及 Crypto 屬性
	 * @param cryptoKey 解密用的金鑰
	 */
	public ConnectionParam(Element serverConnectionElement, String cryptoKey) {
		// A null element gives an empty Crypto mode, so nothing is decrypted.
		this(XmlUtil.getElementText(serverConnectionElement, "Driver"),
				XmlUtil.getElementText(serverConnectionElement, "URL"),
				XmlUtil.getElementText(serverConnectionElement, "UserName"),
				XmlUtil.getElementText(serverConnectionElement, "Password"),
				serverConnectionElement == null ? "" : serverConnectionElement.getAttribute("Crypto"),
				cryptoKey);
	}

	public ConnectionParam(String driver, String url, String userName, String password, String crypto, String cryptoKey) {
		// Driver and URL are trimmed; user name and password keep any surrounding spaces.
		_driver = driver == null ? "" : driver.trim();
		_url = url == null ? "" : url.trim();
		_userName = userName == null ? "" : userName;
		_password = password == null ? "" : password;

		String mode = crypto == null ? "" : crypto.trim();
		try {
			// Modes match case-insensitively after trimming, so " PASSWORD " decrypts only the
			// password; any other value, including empty, leaves both as given.
			if (mode.equalsIgnoreCase("username_password")) {
				_userName = TripleDESHelper.decode(_userName, cryptoKey);
				_password = TripleDESHelper.decode(_password, cryptoKey);
			} else if (mode.equalsIgnoreCase("password")) {
				_password = TripleDESHelper.decode(_password, cryptoKey);
			}
		} catch (Exception ex) {
			// Any decryption failure becomes an invalid-configuration error naming the mode.
			throw new DSAServerException(DSStatus.InvalidConfigFile("Can not decrypt connection " + mode + "."), ex);
		}
	}

	public String getDriver() {
		return _driver;
	}

	public String getURL() {
		return _url;
	}

	public String getUserName() {
		return _userName;
	}

	public String getPassword() {
		return _password;
	}
}
