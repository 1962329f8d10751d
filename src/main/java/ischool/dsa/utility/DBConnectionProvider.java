/*
 * Static pass-through to ConnectionUtil for opening, committing, rolling back and closing JDBC
 * connections. Each opened connection is given the crypto key that was read once from the system
 * property when the class loaded.
 */
package ischool.dsa.utility;

import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * 以連線設定元素取得連線；工作交給 ConnectionUtil。
 */
public class DBConnectionProvider {

	/**
	 * 連線設定中 Crypto 加密所用的金鑰，取自系統屬性 dsa.crypto.key；未設定時加密的連線設定無法解密。
	 */
	public static final String CRYPTO_KEY = System.getProperty("dsa.crypto.key");

	public static Connection createConnection(Element connectionElement) {
		return ConnectionUtil.createConnection(connectionElement, CRYPTO_KEY);
	}

	/**
	 * 同 createConnection，但設定為 null 或連線失敗時傳回 null。
	 */
	public static Connection tryCreateConnection(Element connectionElement) {
		if (connectionElement == null)
			return null;

		// Any exception is swallowed, including one from a missing or wrong key, so callers only
		// see null and must check for it.
		try {
			return createConnection(connectionElement);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void commit(Connection connection) {
		ConnectionUtil.commit(connection);
	}

	public static void rollback(Connection connection) {
		ConnectionUtil.rollback(connection);
	}

	public static void closeConnection(Connection connection) {
		ConnectionUtil.closeConnection(connection);
	}
}
