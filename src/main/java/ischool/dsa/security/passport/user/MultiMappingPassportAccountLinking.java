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
 * 透過 DSA 系統的一個以上使用者資料表建立定義的映射關聯, 依序查詢各資料表, 直到找到使用者為止。
 * 
 */
public class MultiMappingPassportAccountLinking implements IPassportAccountLinking {

	private Element _userProviderElement;

	public MultiMappingPassportAccountLinking(Element userProviderElement) {
		_userProviderElement = userProviderElement;
	}

	@Override
	public IUserInfo getUserInfo(IContract contract, DSAPassport passport) {

		Connection connection = contract.newDefaultConnection();
		if (connection == null)
			throw new DSAServerException(
					DSStatus.ConnectionError("Default Connection can not be null for MappingPassportUserProvider."));

		try {

			for (Element mappingElement : XmlUtil.selectElements(_userProviderElement, "UserProvider")) {
				String userNameField = XmlUtil.getElementText(mappingElement, "UserNameField");
				String tableName = XmlUtil.getElementText(mappingElement, "TableName");
				String mappingField = XmlUtil.getElementText(mappingElement, "MappingField");

				if (userNameField.isEmpty()) {
					throw new DSAServerException(
							DSStatus.InvalidConfigFile("MultiMappingPassportUserProvider need a UserNameField setting."));
				}

				if (tableName.isEmpty()) {
					throw new DSAServerException(
							DSStatus.InvalidConfigFile("MultiMappingPassportUserProvider need a TableName setting."));
				}

				if (mappingField.isEmpty()) {
					throw new DSAServerException(
							DSStatus.InvalidConfigFile("MultiMappingPassportUserProvider need a MappingField setting."));
				}
				
				// generate the SQL string.

				StringBuilder fields = new StringBuilder();
				fields.append(userNameField);

				Element props = XmlUtil.selectElement(mappingElement, "Properties");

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
				}

				if( !userName.isEmpty())
				{
					UserInfo userInfo = new UserInfo(contract , passport);
					userInfo.setUserName(userName);
					userInfo.setProperties(properties);
					return userInfo;
				}
			}
			throw new DSAServerException(DSStatus.AccessDeny("User doesn't exist : " + passport.getSubject()));

		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}
}
