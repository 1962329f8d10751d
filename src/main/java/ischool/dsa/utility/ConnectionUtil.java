/*
 * Opens JDBC connections from ConnectionParam settings and wraps commit, rollback and close so
 * callers need no SQLException handling. createConnection checks the URL, loads the driver class
 * when one is named, connects and turns on autocommit. commit reports failures as
 * DSAServerException, while rollback and the close helpers ignore them.
 */
package ischool.dsa.utility;

import ischool.dsa.exception.DSAServerException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * 建立與關閉資料庫連線。連線一律為 autocommit；
 * commit 與 rollback 只在呼叫者關掉 autocommit 時才有作用。
 */
public class ConnectionUtil {

	/**
	 * 依連線設定 (Driver、URL、UserName、Password 與 Crypto 屬性) 建立連線。
	 */
	public static Connection createConnection(Element connectionElement, String cryptoKey) {
		if (connectionElement == null)
			throw new DSAServerException(DSStatus.InvalidConfigFile("Connection configuration is missing."));

		return createConnection(new ConnectionParam(connectionElement, cryptoKey));
	}

	public static Connection createConnection(ConnectionParam param) {
		// Checked before loading the driver so an empty URL fails as a configuration error.
		if (param.getURL().isEmpty())
			throw new DSAServerException(DSStatus.InvalidConfigFile("Connection URL is empty."));

		try {
			// An empty driver skips explicit loading and relies on DriverManager finding an
			// already registered driver.
			if (!param.getDriver().isEmpty())
				Class.forName(param.getDriver());
		} catch (ClassNotFoundException ex) {
			throw new DSAServerException(DSStatus.ConnectionError("JDBC driver not found : " + param.getDriver()), ex);
		}

		try {
			Connection connection = DriverManager.getConnection(param.getURL(), param.getUserName(), param.getPassword());
			connection.setAutoCommit(true);
			return connection;
		} catch (SQLException ex) {
			throw new DSAServerException(DSStatus.ConnectionError("Can not connect to " + param.getURL() + " : " + ex.getMessage()), ex);
		}
	}

	/**
	 * 提交交易；autocommit 的連線不需提交。
	 */
	public static void commit(Connection connection) {
		if (connection == null)
			return;

		try {
			// Skipping commit under autocommit avoids the SQLException JDBC raises when commit is
			// called in that mode.
			if (!connection.getAutoCommit())
				connection.commit();
		} catch (SQLException ex) {
			throw new DSAServerException(DSStatus.UnhandledException("Commit occured a SQLException : " + ex.getMessage()), ex);
		}
	}

	/**
	 * 回復交易；autocommit 的連線沒有可回復的交易。錯誤不往外丟。
	 */
	public static void rollback(Connection connection) {
		if (connection == null)
			return;

		try {
			// A closed connection is skipped, so rollback after close does nothing.
			if (!connection.isClosed() && !connection.getAutoCommit())
				connection.rollback();
		} catch (SQLException ex) {
		}
	}

	public static void closeConnection(Connection connection) {
		if (connection == null)
			return;

		try {
			connection.close();
		} catch (SQLException ex) {
		}
	}

	public static void close(Statement statement, ResultSet resultSet) {
		// Closes the result set before its statement, each in its own try so one failure does not
		// stop the other.
		try {
			if (resultSet != null)
				resultSet.close();
		} catch (SQLException ex) {
		}

		try {
			if (statement != null)
				statement.close();
		} catch (SQLException ex) {
		}
	}
}
