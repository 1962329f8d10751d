/*
 * Provides database administration operations as document service methods: checking which
 * registered applications point at an existing PostgreSQL database, running one update, running
 * several updates in one transaction, and running a query whose rows become XML records. Each
 * operation reads credentials from the request and opens a JDBC connection through
 * createDBManagerConnection, which overrides parts of the server connection configuration. That
 * connection is closed in a finally block. Results are written to response as an XML element, and
 * SQL errors are rethrown as DSAServiceException with the cause attached.
 */
package ischool.dsa.coreservices;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.manager.DSManagerProvider;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.ApplicationEntity;
import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.server.Server;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

public class DSDBManager extends DocumentService {
    
    /**
     * List all databases.
     */
    public void listDatabase() {
	Element req = request.getContent();
	String username = req.getAttribute("UserName");
	String password = req.getAttribute("Password");
	// An empty database name keeps the database already in the configured URL; empty credentials
	// keep the configured user name and password.
	Connection connection = createDBManagerConnection("", username, password);

	String sql = "select datname from pg_database"; // PostgreSQL only
	// A set, so duplicate names collapse; it is only used later to test URL suffixes.
	HashSet<String> pgdb = new HashSet<String>();
	try {
	    Statement st = connection.createStatement();
	    ResultSet rs = st.executeQuery(sql);
	    while (rs.next()) {
		pgdb.add(rs.getString("datname"));
	    }
	    rs.close();
	    st.close();
	} catch (SQLException ex) {
	    throw new DSAServiceException("DSDBManager.listDatabase", "",
		    "列出 database 時發生錯誤.", ex);
	} finally {
	    ConnectionUtil.closeConnection(connection);
	}

	// A second connection, to the server's own store, supplies the application list; the database
	// manager connection is already closed by this point.
	Connection serverConnection = Server
		.getServerHandler()
		.getServerConnection(
			this.getClass().getName() + ".DSDBManager");
	try {
	    IServerManager sm = DSManagerProvider
		    .createServerManager(serverConnection);
	    // Parameter overrides are keyed by application name, so applications without an entry get
	    // null here.
	    HashMap<String, AppParamMap> params = sm.getApplicationParams();
	    Element rsp = XmlUtil.createElement("Response");
	    for (ApplicationEntity app : sm.listApplication()) {
		// Get application config
		AppParamMap appParam = params.get(app.getName());
		String config = app.getConfig();
		// When the application has parameters, modify rewrites its config text before parsing, so
		// the URL checked is the effective one.
		if (appParam != null) {
		    config = appParam.modify(app.getConfig());
		}
		Element configElement = XmlHelper.parseXml(config);
		Element dcElement = XmlUtil.selectElement(configElement,
			"DefaultConnection");
		String conUrl = XmlUtil.getElementText(dcElement, "URL");

		// Check database exists or not.
		boolean contains = false;
		for (String dbName : pgdb) {
		    if (conUrl.endsWith("/" + dbName)) {
			contains = true;
		    }
		}

		Element appElement = XmlUtil.addElement(rsp, "Application");
		appElement.setAttribute("Name", app.getName());
		this.createProperty(appElement, "ConnectionURL", conUrl);
		this.createProperty(appElement, "DBExists",
			String.valueOf(contains));
	    }
	    response.setContent(rsp);
	} catch (Exception ex) {
	    // The server handler is told about the failed connection before rethrowing; the finally
	    // block still closes it.
	    Server.getServerHandler().onServerConnectionError(
		    serverConnection);
	    throw new DSAServiceException("DSDBManager.listDatabase", "",
		    "列出 database 時發生錯誤.", ex);
	} finally {
	    Server.getServerHandler()
		    .closeServerConnection(serverConnection);
	}
    }

    public void command() {
	Element req = request.getContent();
	Element cmdElement = XmlUtil.selectElement(req, "Command");
	String cmd = cmdElement.getTextContent();
	String dbName = cmdElement.getAttribute("Database");
	String username = cmdElement.getAttribute("UserName");
	String password = cmdElement.getAttribute("Password");
	// The blank check runs before connecting, so no connection is opened for an empty command.
	if (cmd.isEmpty()) {
	    throw new DSAServiceException("DSDBManager.command", "",
		    "Command 節點不可空白");
	}
	Connection connection = createDBManagerConnection(dbName, username, password);

	try {
	    Statement st = connection.createStatement();
	    // The update count is discarded; the caller only receives a Succeed element.
	    st.executeUpdate(cmd);
	    st.close();
	} catch (SQLException ex) {
	    throw new DSAServiceException("DSDBManager.command", "",
		    "執行 Command 時發生資料庫錯誤", ex);
	} finally {
	    ConnectionUtil.closeConnection(connection);
	}

	Element e = XmlUtil.createElement("Succeed");
	response.setContent(e);
    }

    public void commands() {
	Element req = request.getContent();
	Element cmdsElement = XmlUtil.selectElement(req, "Commands");
	String dbName = cmdsElement.getAttribute("Database");
	String username = cmdsElement.getAttribute("UserName");
	String password = cmdsElement.getAttribute("Password");
	List<Element> cmdElements = XmlUtil.selectElements(cmdsElement, "Command");
	// An empty Commands node is rejected before any connection is made.
	if (cmdElements.size() == 0) {
	    throw new DSAServiceException("DSDBManager.commands", "", "至少需要一個 Command 節點");
	}
	Connection connection = createDBManagerConnection(dbName, username, password);

	try {
	    // Turning off auto-commit groups every Command node into one transaction; the first
	    // failing statement ends the loop, and rollback undoes the earlier ones.
	    connection.setAutoCommit(false);
	    for (Element cmdElement : cmdElements) {
		String cmd = cmdElement.getTextContent();
		Statement st = connection.createStatement();
		st.executeUpdate(cmd);
		st.close();
	    }
	    connection.commit();
	} catch (SQLException ex) {
	    ConnectionUtil.rollback(connection);
	    SQLException e = ex;
	    // When the message mentions getNextException, the chained next exception is reported
	    // instead of the outer one.
	    if (ex.getMessage() != null && ex.getMessage().contains("getNextException")) {
		e = ex.getNextException();
	    }
	    throw new DSAServiceException("DSDBManager.command", "", "執行 Command 時發生資料庫錯誤", e);
	} finally {
	    ConnectionUtil.closeConnection(connection);
	}

	Element e = XmlUtil.createElement("Succeed");
	response.setContent(e);
    }
    
    public void query() {
	Element req = request.getContent();
	Element cmdElement = XmlUtil.selectElement(req, "Command");
	String cmd = cmdElement.getTextContent();
	String dbName = cmdElement.getAttribute("Database");
	String username = cmdElement.getAttribute("UserName");
	String password = cmdElement.getAttribute("Password");
	if (cmd.isEmpty()) {
	    throw new DSAServiceException("DSDBManager.command", "",
		    "Command 節點不可空白");
	}
	Connection connection = createDBManagerConnection(dbName, username, password);

	Element rsp = XmlUtil.createElement("Response");
	try {
	    Statement st = connection.createStatement();
	    ResultSet rs = st.executeQuery(cmd);
	    
	    // Index is the zero-based position of the row in the result set.
	    int index = 0;
	    while (rs.next()) {
		Element record = XmlUtil.addElement(rsp, "Record");
		record.setAttribute("Index", String.valueOf(index));
		// JDBC columns start at 1. Each column becomes a child element named after its column
		// name, and its value is read back by that name.
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
		    String label = rs.getMetaData().getColumnName(i);
		    String value = rs.getString(label);
		    // SQL NULL becomes empty text, so in the response it cannot be told apart from an
		    // empty string.
		    if (value == null) value = "";
		    XmlUtil.addElement(record, label, value);
		}
		index++;
	    }

	    st.close();
	} catch (SQLException ex) {
	    throw new DSAServiceException("DSDBManager.command", "",
		    "執行 Command 時發生資料庫錯誤", ex);
	} finally {
	    ConnectionUtil.closeConnection(connection);
	}

	response.setContent(rsp);
    }
    
    /**
     * 在 ServerConnection 的 Connection URL 加上 DatabaseName.
     */
    private Connection createDBManagerConnection(String dbName, String username, String password) {
	// The ServerConnection child of the Property named ServerConnection holds the URL, UserName
	// and Password that are overridden below.
	Element connectionInfo = Server.getServerHandler().getServerConnectionElement();
	Element e = XmlUtil.selectElementByAttribute(connectionInfo, "Property", "Name", "ServerConnection");
	Element config = XmlUtil.selectElement(e, "ServerConnection");
	if (config == null) {
	    throw new DSAServerException(DSStatus.InvalidConfigFile("Server Connection Configuration Error."));
	}
	
	if (!dbName.isEmpty()) {
	    Element urlElement = XmlUtil.selectElement(config, "URL");
	    String url = urlElement.getTextContent();
	    // Everything after the last slash is replaced: ".../5432/old" with dbName "sales" becomes
	    // ".../5432/sales".
	    url = url.substring(0, url.lastIndexOf("/") + 1) + dbName;
	    urlElement.setTextContent(url);
	}
	
	if (!username.isEmpty()) {
	    config.removeAttribute("Crypto");
	    Element userElement = XmlUtil.selectElement(config, "UserName");
	    userElement.setTextContent(username);
	}
	
	if (!password.isEmpty()) {
	    config.removeAttribute("Crypto");
	    Element pwdElement = XmlUtil.selectElement(config, "Password");
	    pwdElement.setTextContent(password);
	}
	
	// The edited configuration element is passed directly to DBConnectionProvider to open the
	// connection.
	return DBConnectionProvider.createConnection(config);
    }
    
    /**
     * Adds a Property child that holds the value as text and propertyName as its Name attribute;
     * listDatabase ignores the returned element.
     */
    private Element createProperty(Element source, String propertyName,
	    String value) {
	Element propElement = XmlUtil.addElement(source, "Property", value);
	propElement.setAttribute("Name", propertyName);
	return propElement;
    }

}
