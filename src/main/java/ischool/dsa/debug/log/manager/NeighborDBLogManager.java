/*
 * Connects to a log database by reusing the server's own connection settings. Any non-empty
 * Database, UserName or Password attribute on the given config element overrides the database
 * name, user name or password. The altered settings go to DBConnectionProvider to open the
 * connection, which is then passed to the base class.
 */
package ischool.dsa.debug.log.manager;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;

import org.w3c.dom.Element;

public class NeighborDBLogManager extends AbstractDBLogManager {	
	public NeighborDBLogManager(Element config)
	{
		// getAttribute returns an empty string for an absent attribute, which keeps the server's
		// value below.
		String dbName = config.getAttribute("Database");
		String username = config.getAttribute("UserName");
		String password = config.getAttribute("Password");
		
		Connection connection = createDBManagerConnection(dbName, username, password);
		super.setConnection(connection);
	}
		
	private Connection createDBManagerConnection(String dbName, String username, String password)
	{
		Element connectionInfo = Server.getServerHandler().getServerConnectionElement();
		
		Element e = XmlUtil.selectElementByAttribute(connectionInfo, "Property", "Name", "ServerConnection");
		
		Element config = XmlUtil.selectElement(e, "ServerConnection");
		
		if(config == null)
			throw new DSAServerException(DSStatus.InvalidConfigFile("Server Connection Configuration Error."));
		
		if(!dbName.isEmpty())
		{
			Element urlElement = XmlUtil.selectElement(config, "URL");
			String url = urlElement.getTextContent();
			url = url.substring(0, url.lastIndexOf("/")+1) + dbName;
			
			urlElement.setTextContent(url);
		}
		
		if(!username.isEmpty())
		{
			// The Crypto attribute is removed before the plain value is written; the password
			// branch does the same.
			config.removeAttribute("Crypto");
			Element userElement = XmlUtil.selectElement(config, "UserName");
			userElement.setTextContent(username);
		}
		
		if(!password.isEmpty())
		{
			config.removeAttribute("Crypto");
			Element pwdElement = XmlUtil.selectElement(config, "Password");
			pwdElement.setTextContent(password);
		}
		
		return DBConnectionProvider.createConnection(config);
	}
}
