/*
 * Looks up an account in the application database with two configured SQL queries. init stores the
 * trimmed queries and requires the user query. Each queryUserData opens a new default connection
 * and, when the contract allows UDT, rewrites both queries through the DML engine. It reads the
 * first row of the user query into a SimpleUserData and, when a role query exists, collects its
 * RoleName values. The finally block closes the connection on every path.
 */
package ischool.dsa.security.basic;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.security.IUserData;
import ischool.dsa.security.SimpleUserData;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * 帳號記錄在應用程式資料庫，由 UserInfoStorage 的 GetUserDataQuery 與 GetUserRoleQuery 查詢。
 * 查詢中的 '@UserName' 會以帳號名稱作為參數代入；帳號查詢結果的 username、password 欄位為帳號密碼，
 * 以 "Property_" 開頭的欄位去掉此開頭後作為帳號屬性；角色查詢結果的 RoleName 欄位為角色。
 */
public class DBUserInfoProvider extends UserInfoProvider {

	/**
	 * Lower case because column labels are lowered before the prefix test, so Property_Email and
	 * PROPERTY_EMAIL both match.
	 */
	private static final String PROPERTY_PREFIX = "property_";

	private IContract _contract;
	private String _userQuery;
	private String _roleQuery;

	@Override
	public void init(IContract contract, Element userInfoStorage) {
		_contract = contract;
		_userQuery = XmlUtil.getElementText(userInfoStorage, "GetUserDataQuery").trim();
		_roleQuery = XmlUtil.getElementText(userInfoStorage, "GetUserRoleQuery").trim();

		if (_userQuery.isEmpty())
			throw new DSAServerException(DSStatus.InvalidConfigFile("Missing GetUserDataQuery Element in UserInfoStorage."));
	}

	@Override
	public IUserData queryUserData(Element securityToken) {
		String userName = XmlUtil.getElementText(securityToken, "UserName").trim();
		String userQuery = _userQuery;
		String roleQuery = _roleQuery;

		Connection conn = _contract.newDefaultConnection();
		if (conn == null)
			throw new DSAServerException(DSStatus.ApplicationUnavailable("Can not create connection for UserInfoStorage."));

		try {
			// Rewriting happens before prepare turns the @UserName markers into placeholders.
			if (_contract.allowUDT()) {
				IDMLEngine dml = UDTFactory.createDML(conn);
				userQuery = dml.replaceSQL(userQuery);
				if (!roleQuery.isEmpty())
					roleQuery = dml.replaceSQL(roleQuery);
			}

			SimpleUserData user = null;
			try (PreparedStatement ps = prepare(conn, userQuery, userName); ResultSet rs = ps.executeQuery()) {
				// Only the first row is read; any further rows are ignored.
				if (rs.next()) {
					user = new SimpleUserData(true);
					// The token's user name is the default and is replaced if the query returns a
					// username column.
					user.setUserName(userName);
					ResultSetMetaData rsmd = rs.getMetaData();
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						String columnName = rsmd.getColumnLabel(i);
						String columnValue = rs.getString(i);
						if (columnName.equalsIgnoreCase("username")) {
							user.setUserName(columnValue);
						} else if (columnName.equalsIgnoreCase("password")) {
							user.setPassword(columnValue);
						} else if (columnName.toLowerCase().startsWith(PROPERTY_PREFIX)) {
							if (columnValue != null)
								columnValue = columnValue.trim();
							user.setProperty(columnName.substring(PROPERTY_PREFIX.length()), columnValue);
						}
					}
				}
			}

			// No row means the account does not exist, reported as a non-existing object rather
			// than an error; the role query is then not run.
			if (user == null)
				return SimpleUserData.getNullUserData();

			if (!roleQuery.isEmpty()) {
				// Roles are looked up by the name taken from the user row, which may differ from
				// the token's name.
				try (PreparedStatement ps = prepare(conn, roleQuery, user.getUserName()); ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						user.addRole(rs.getString("RoleName"));
					}
				}
			}

			return user;
		} catch (SQLException ex) {
			// SQL failures in either query surface as an invalid-credential error that names the
			// user.
			throw new DSAServerException(DSStatus.CredentialInvalid("Query UserInfoStorage Error. UserName：" + userName), ex);
		} finally {
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * 每個 '@UserName' 都以參數代入帳號名稱。
	 */
	private PreparedStatement prepare(Connection conn, String sql, String userName) throws SQLException {
		// The limit of -1 keeps trailing empty pieces, so "a=@UserName or b=@UserName" splits into
		// 3 pieces and gives 2 parameters.
		int count = sql.split("@UserName", -1).length - 1;
		PreparedStatement ps = conn.prepareStatement(sql.replace("@UserName", "?"));
		for (int i = 1; i <= count; i++) {
			// Every placeholder receives the same user name, bound as a parameter instead of being
			// pasted into the SQL text.
			ps.setString(i, userName);
		}
		return ps;
	}
}
