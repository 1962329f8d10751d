package ischool.dsa.security.passport.user;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * 透過 DSA 系統的一個使用者資料表建立定義的映射關聯
 * 
 * 
 */
public class MappingPassportAccountLinking implements IPassportAccountLinking {

	private Element _userProviderElement;

	public MappingPassportAccountLinking(Element userProviderElement) {
		_userProviderElement = userProviderElement;
	}

	@Override
	public IUserInfo getUserInfo(IContract contract, DSAPassport passport) {
		Connection connection = contract.newDefaultConnection();
		if (connection == null)
			throw new DSAServerException(
					DSStatus.ConnectionError("Default Connection can not be null for MappingPassportUserProvider."));

		String userNameField = XmlUtil.getElementText(_userProviderElement, "UserNameField");
		String tableName = XmlUtil.getElementText(_userProviderElement, "TableName");
		String mappingField = XmlUtil.getElementText(_userProviderElement, "MappingField");

		if (userNameField.isEmpty()) {
			throw new DSAServerException(
					DSStatus.InvalidConfigFile("MappingPassportUserProvider need a UserNameField setting."));
		}

		if (tableName.isEmpty()) {
			throw new DSAServerException(
					DSStatus.InvalidConfigFile("MappingPassportUserProvider need a TableName setting."));
		}

		if (mappingField.isEmpty()) {
			throw new DSAServerException(
					DSStatus.InvalidConfigFile("MappingPassportUserProvider need a MappingField setting."));
		}
		
		// generate the SQL string.

		StringBuilder fields = new StringBuilder();
		fields.append(userNameField);

		Element props = XmlUtil.selectElement(_userProviderElement, "Properties");

		for (Element p : XmlUtil.selectElements(props, "Property")) {
			String field = p.getAttribute("Field");
			String alias = p.getAttribute("Alias");

			if (alias.isEmpty())
				alias = field;

			fields.append(",");
			fields.append(field).append(" AS \"").append(alias).append("\"");
		}

		if (contract.allowUDT()) {
			tableName = UDTFactory.createDML(connection).replaceSQL(tableName);
		}

		String sql = new StringBuilder("SELECT ").append(fields.toString()).append(" FROM ").append(tableName)
				.append(" WHERE lower(").append(mappingField).append(")=lower(?)").toString();

		String userName = "";
		Properties properties = new Properties();
		
		for (String key : passport.getAttributes().keySet()) 
			properties.setProperty(key, passport.getAttributes().get(key));
		
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, passport.getSubject());

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {

					String columnName = rs.getMetaData().getColumnName(i);
					String value = (rs.getString(i) == null ? "" : rs.getString(i));

					if (columnName.equalsIgnoreCase(userNameField) && userName.isEmpty())
						userName = value;
					else
						properties.setProperty(columnName, value);
				}
			}

			rs.close();
			ps.close();

		} catch (SQLException ex) {
			throw new DSAServerException(
					DSStatus.InvalidConfigFile("MappingPassportUserProvider occured a SQLException."), ex);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
		
		if (userName.isEmpty()) {
			throw new DSAServerException(DSStatus.AccessDeny("User doesn't exist : " + passport.getSubject()));
		}
		
		UserInfo userInfo = new UserInfo(contract , passport);
		userInfo.setUserName(userName);
		userInfo.setProperties(properties);
		
		return userInfo;
	}
}
