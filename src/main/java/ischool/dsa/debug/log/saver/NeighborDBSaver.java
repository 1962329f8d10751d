/*
 * Logs into another database reached with the server's own connection settings, but with the
 * database name, user name and password overridden by attributes of the element given to the
 * constructor. initialize builds a connection from that rewritten configuration and pairs it with
 * the server's driver name. Saving then runs through the inherited path.
 */
package ischool.dsa.debug.log.saver;

import ischool.dsa.debug.log.Logger;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Element;

public class NeighborDBSaver extends AbstractDBSaver
{
    private Element _config;
    
    public NeighborDBSaver(Element config)
    {
        this._config = config;
    }
    
    @Override
    public void initialize()
    {
        // DOM getAttribute gives an empty string for a missing attribute, and an empty value
        // leaves the server's setting unchanged below.
        String dbName = _config.getAttribute("Database");
        String username = _config.getAttribute("UserName");
        String password = _config.getAttribute("Password");
        
        Connection connection = createDBManagerConnection(dbName, username, password);
        String driver = Server.getServerHandler().getServerConnectionDriver();
        super.setConnection(connection, driver);
    }

    @Override
    public void save(Logger logger) throws Exception
    {
        super.save(logger);
    }

    @Override
    public void save(List<Logger> logs) throws Exception
    {
        super.save(logs);
    }

    @Override
    public String getInformation()
    {
        // Reports the URL text of the server's connection element, not of the rewritten one.
        Element e = Server.getServerHandler().getServerConnectionElement();
        
        return XmlUtil.getElementText(e, "URL");
    }
    
    private Connection createDBManagerConnection(String dbName, String username, String password)
    {
        Element config = getConnectionElement(dbName, username, password);
        
        return DBConnectionProvider.createConnection(config);
    }

    private Element getConnectionElement(String dbName, String username, String password)
    {
        // step 1: 預設讀取伺服器的 "ServerConnection"
        
        Element connectionInfo = Server.getServerHandler().getServerConnectionElement();
        
        // Finds the Property element whose Name is ServerConnection and takes its ServerConnection
        // child; an invalid config error is thrown when that child is absent.
        Element e = XmlUtil.selectElementByAttribute(connectionInfo, "Property", "Name", "ServerConnection");
        
        Element config = XmlUtil.selectElement(e, "ServerConnection");
        
        if (config == null)
            throw new DSAServerException(DSStatus.InvalidConfigFile("Server Connection Configuration Error."));
        
        // step 2: 以傳入的 "dbName" "username" "password" 取代
        
        // -- replace database name
        
        if (!dbName.isEmpty())
        {
            Element urlElement = XmlUtil.selectElement(config, "URL");
            String url = urlElement.getTextContent();
            
            if (url.contains(";")) // 如果有多個參數
            {
                String [] us = url.split(";");
                url = us[0];
                url = url.substring(0, url.lastIndexOf("/") + 1);
                
                StringBuilder sb = new StringBuilder(url);
                sb.append(dbName);
                for(int i=1; i<us.length; i++)
                    sb.append(";").append(us[i]);
                url = sb.toString();
            }
            else
            {
                url = url.substring(0, url.lastIndexOf("/") + 1) + dbName;
            }
            urlElement.setTextContent(url);
        }
        
        // -- replace username
        
        if (!username.isEmpty())
        {
            // The Crypto attribute is removed whenever a user name or password from the config
            // replaces the stored one.
            config.removeAttribute("Crypto");
            Element userElement = XmlUtil.selectElement(config, "UserName");
            userElement.setTextContent(username);
        }
        
        // -- replace password
        
        if (!password.isEmpty())
        {
            config.removeAttribute("Crypto");
            Element pwdElement = XmlUtil.selectElement(config, "Password");
            pwdElement.setTextContent(password);
        }
        
        return config;
    }

}
