/*
 * Implements the server handler from a stored server configuration and a database connection
 * description. initialize keeps the connection XML and hands it to ServerDAL. loadConfiguration
 * then reads the server XML into update-center URLs and credentials, auth setup, servlet mapping,
 * log config, load balancer and server mode. reload, run by update or by getApplication when no
 * applications are cached, refreshes caches, pool, memory access and scheduled tasks. Server
 * connections come from a lazily built pool once server XML exists, otherwise from a direct
 * connection, and go back through closeServerConnection. Contract and application RSA key pairs
 * are loaded from the database, or generated and saved there.
 */
package ischool.dsa.sharedservices;

import ischool.dsa.application.IApplication;
import ischool.dsa.debug.log.config.LogConfig;
import ischool.dsa.dma.DMAFactory;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.dma.IDsaMemoryAccess;
import ischool.dsa.interfaces.scheduled.IScheduledExecutor;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.loadbalance.ILBServerManager;
import ischool.dsa.loadbalance.MasterSlaveLBServerManager;
import ischool.dsa.loadbalance.SimpleLBServerManager;
import ischool.dsa.manager.DSManagerProvider;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.scheduled.ScheduledExecutorFactory;
import ischool.dsa.server.Server;
import ischool.dsa.server.handler.IServerHandler;
import ischool.dsa.service.handler.ServiceHandlerFactory;
import ischool.dsa.sharedservices.cache.ApplicationCache;
import ischool.dsa.sharedservices.cache.ContractCache;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.utility.AuthHelper;
import ischool.dsa.utility.ConnectionParam;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;
import ischool.dsa.utility.request.RequestHelper;
import ischool.dsa.utility.request.RequestSpy;
import ischool.dsa.utility.sql.ConnectionPool;

import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.w3c.dom.Element;

public class SharedServiceServerHandler implements IServerHandler {

    // default constants
    public static final int DEFAULT_THREAD_POOL_COUNT = 100;
    /**
     * Pool size used when the ConnectionPoolCount property is absent; it is also the fallback
     * handed to Converter.toInteger for its text.
     */
    public static final int DEFAULT_CONNECTION_POOL_COUNT = 3;

    // dsas configurations

    private Element _serverConnectionXml;
    /**
     * Working server configuration. Getters read deep clones of it, while setPropertyElement and
     * setPropertyText edit it in place and saveConfiguration persists it. While it is null,
     * connections bypass the pool.
     */
    private Element _serverXml;

    /**
     * Replaced on every initLoadBalanceManager call; its concrete type depends on whether
     * LoadBalanceSetup contains MasterServerUrl.
     */
    private ILBServerManager _lbServerManager;
    /**
     * Text of UpdateCenter/AppDeploy, set by loadConfiguration.
     */
    private String _updateAppDeployURL;
    /**
     * Text of UpdateCenter/Components, set by loadConfiguration.
     */
    private String _updateComponentURL;
    
    /**
     * The UserName and Password fields below come from attributes of the AppDeploy and Components
     * elements.
     */
    private String _updateAppDeployUser;
    private String _updateAppDeployPwd;
    private String _updateComponentUser;
    private String _updateComponentPwd;

    /**
     * First child of the SMAuthentication property; loadConfiguration throws if it is missing.
     */
    private Element _authSetupElement;
    /**
     * Text of the ServletMapping property, or an empty string when the property is absent.
     */
    private String _servletMapping;

    /**
     * Built only when a DSALog property exists, so without one it keeps its previous value.
     */
    private LogConfig _logConfig;

    /**
     * Contract key pairs keyed by "<<app>>:<<contract>>". loadConfiguration starts a new map, and
     * getContractKeyPair creates one lazily.
     */
    private HashMap<String, KeyPair> _keyCollection;

    /**
     * Created on first getMemoryAccess; reload sets it to null so the next call rebuilds it from
     * the new configuration.
     */
    private IDsaMemoryAccess _dma;

    /**
     * For both counts, -1 means not yet read from configuration; reload resets them to -1.
     */
    private int _threadPoolCount = -1;
    private int _connectionPoolCount = -1;

    /**
     * One single-thread scheduler per scheduled task, so a slow task does not delay the others.
     */
    private List<ScheduledExecutorService> _scheduledServices = new ArrayList<ScheduledExecutorService>();

    /**
     * Null until the first pooled getServerConnection; reload releases it and sets it back to
     * null.
     */
    private ConnectionPool _connectionPool;
    /**
     * Driver text from the ServerConnection element, captured in initialize.
     */
    private String _serverConnectionDriver;

    /**
     * Maps each running thread to a spy of its request. The map also serves as the lock for its
     * own updates.
     */
    private HashMap<Thread, RequestSpy> _request_spy_manager;

    public SharedServiceServerHandler() {

    }

    /**
     * A null application map is taken to mean nothing is loaded, so the first lookup triggers a
     * full reload. Unknown names return null.
     */
    @Override
    public IApplication getApplication(String appName) {

        if (ApplicationCache.getApplications() == null) {
            reload();
        }

        if (ApplicationCache.contains(appName)) {
            return ApplicationCache.getApplication(appName);
        } else {
            return null;
        }

    }
    
    @Override
    public void update() {
        reload();
    }

    /**
     * Order matters: the configuration is refreshed first so every later step reads the new XML. A
     * missing LoadBalanceSetup throws from initLoadBalanceManager, and the caches, handlers and
     * schedulers are then left untouched.
     */
    private void reload() {

        reloadConfiguration();

        // A fresh map drops spies recorded before the reload, so getRunningRequests no longer
        // shows them.
        _request_spy_manager = new HashMap<Thread, RequestSpy>();

        // re-init connection pool, and connection count.
        _connectionPoolCount = -1;

        // The old pool is released and dropped so the next getServerConnection builds a pool with
        // the new settings and re-read count.
        if (_connectionPool != null) {
            _connectionPool.release();
            _connectionPool = null;
        }

        // re-init load balance manager
        initLoadBalanceManager();

        SharedServiceContext.resetCacheInfo();

        // init caches
        ApplicationCache.reload();
        ContractCache.reload();
        AuthHelper.reload();

        // re-init service handler
        ServiceHandlerFactory.renew();

        // re-init memory access
        _dma = null;

        // re-init thread pool count
        _threadPoolCount = -1;

        // start scheduled executors
        startScheduledExecutors();
    }

    /**
     * Pulls the stored configuration through getConfiguration, that is from ServerDAL, replacing
     * any unsaved in-place edits.
     */
    private void reloadConfiguration() {
        _serverXml = getConfiguration();        
    }

    @Override
    public List<IApplication> listApplications() {
        // Returns a new list, so callers can change it without touching the cache's map.
        return new ArrayList<IApplication>(ApplicationCache.getApplications().values());
    }

    @Override
    public Element getConfiguration() {
        return ServerDAL.getConfiguration();
    }

    @Override
    public void resetConfiguration() {
        ServerDAL.resetConfiguration();
    }

    @Override
    public void saveConfiguration() {
        // Persists the working element, including edits made through setPropertyElement and
        // setPropertyText.
        ServerDAL.saveConfiguration(_serverXml);
    }

    @Override
    public void initialize(Element serverConnectionXml) {

        // Must run before any connection is requested; getServerConnectionElement throws until
        // this field is set.
        _serverConnectionXml = serverConnectionXml;
        // The driver lives at Property[Name=ServerConnection]/ServerConnection/Driver.
        Element propertyElement = XmlUtil.selectElementByAttribute(_serverConnectionXml, "Property", "Name", "ServerConnection");
        Element connectionElement = XmlUtil.selectElement(propertyElement, "ServerConnection");

        _serverConnectionDriver = XmlUtil.getElementText(connectionElement, "Driver");
        _request_spy_manager = new HashMap<Thread, RequestSpy>();

        // 沒有 server 資料或組態時，以 server.xml 為組態
        ServerDAL.initialize(serverConnectionXml);
    }

    @Override
    public Element getServerXML() {
        // Hands out a deep copy, so callers cannot change the working configuration.
        return cloneServerXML();
    }

    private String getText(String propertyName) {

        // Searches a clone, and a missing Property yields an empty string rather than null.
        Element e = XmlUtil.selectElementByAttribute(
                cloneServerXML(),
                "Property",
                "Name",
                propertyName);

        if (e == null) {
            return "";
        }

        return e.getTextContent();
    }

    private Element getElement(String propertyName) {

        Element e = XmlUtil.selectElementByAttribute(
                cloneServerXML(),
                "Property",
                "Name",
                propertyName);

        // Returns the first child element of the matching Property. Callers such as
        // loadConfiguration check for null to detect missing sections.
        return XmlUtil.selectFirstElement(e);
    }

    @Override
    public List<String> listLoadBalance() {
        return _lbServerManager.getServerList();
    }

    public ILBServerManager getLBServerManager() {
        return _lbServerManager;
    }

    @Override
    public String getUpdateAppDeployURL() {
        return _updateAppDeployURL;
    }

    @Override
    public String getUpdateComponentURL() {
        return _updateComponentURL;
    }

    @Override
    public void setUpdateAppDeployURL(String url) {
        _updateAppDeployURL = url;
    }

    @Override
    public void setUpdateComponentURL(String url) {
        _updateComponentURL = url;
    }

    @Override
    public Element getSMAuthSetup() {
        return _authSetupElement;
    }

    @Override
    public void setSMAuthSetup(Element setup) {
        _authSetupElement = setup;
    }

    @Override
    public Element getPropertyElement(String propertyName) {
        return getElement(propertyName);
    }

    @Override
    public String getPropertyText(String propertyName) {
        return getText(propertyName);
    }

    @Override
    public void setPropertyElement(String propertyName, Element xml) {

        // Edits the working element directly, not a clone, so the change shows in later reads but
        // is only stored by saveConfiguration. Unknown property names are ignored.
        Element e = XmlUtil.selectElementByAttribute(_serverXml, "Property", "Name", propertyName);

        if (e == null) {
            return;
        }

        // remove all current element.
        XmlUtil.removeChilds(e);
        // Children are removed first, so the property holds exactly the new element afterwards.
        XmlUtil.appendElement(e, xml);
    }

    @Override
    public void setPropertyText(String propertyName, String text) {

        // Like setPropertyElement, this edits the working element directly and silently ignores
        // unknown property names.
        Element e = XmlUtil.selectElementByAttribute(_serverXml, "Property", "Name", propertyName);

        if (e == null) {
            return;
        }

        e.setTextContent(text);
    }

    @Override
    public void finished() { /* do nothing */ }

    @Override
    public synchronized void setConfiguration(Element configuration) {
        // Replaces the working configuration and persists it at once, under the same lock as
        // loadConfiguration.
        _serverXml = configuration;
        ServerDAL.saveConfiguration(configuration);
    }

    @Override
    public synchronized void loadConfiguration() {

        // Each missing section throws at the point it is checked, so fields read before that point
        // keep their new values.
        reloadConfiguration();

        if (_serverXml == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile("Server Configuration can not be null."));
        }

        // Resetting the cache forces contract key pairs to be re-read from the database under the
        // new configuration.
        _keyCollection = new HashMap<String, KeyPair>();

        // initialize load balance server manager
        initLoadBalanceManager();

        Element ucElement = getElement("UpdateCenter");

        if (ucElement == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile(), "Server Configuration 缺少設定：UpdateCenter");
        } else {

            Element adElement = XmlUtil.selectElement(ucElement, "AppDeploy");

            if (adElement == null) {
                throw new DSAServerException(DSStatus.InvalidConfigFile(), "Server Configuration 缺少設定：UpdateCenter/AppDeploy");
            } else {
                setUpdateAppDeployURL(adElement.getTextContent());
                setUpdateAppDeployUser(adElement.getAttribute("UserName"));
                setUpdateAppDeployPwd(adElement.getAttribute("Password"));

                Element cpElement = XmlUtil.selectElement(ucElement, "Components");

                if (cpElement == null) {
                    throw new DSAServerException(DSStatus.InvalidConfigFile(), "Server Configuration 缺少設定：UpdateCenter/Components");
                } else {
                    setUpdateComponentURL(cpElement.getTextContent());
                    setUpdateComponentUser(cpElement.getAttribute("UserName"));
                    setUpdateComponentPwd(cpElement.getAttribute("Password"));

                    // set half-prepared dsalog config.
                    Element logElement = getElement("DSALog");
                    // DSALog is optional, unlike UpdateCenter, AppDeploy, Components and
                    // SMAuthentication.
                    if (logElement != null) {
                        setLogConfig(logElement);
                    }
                }
            }
        }

        _authSetupElement = getElement("SMAuthentication");

        if (_authSetupElement == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile(), "Server Configuration 缺少設定：SMAuthentication");
        }

        _servletMapping = getText("ServletMapping");


        // load dsa server mode
        Element modeElement = XmlUtil.selectElementByAttribute(_serverXml, "Property", "Name", "Mode");

        if (modeElement != null) {
            String modeString = modeElement.getTextContent();
            ServerMode serverMode = ServerMode.parse(modeString);
            ischool.dsa.server.Server.SERVER_MODE = serverMode;
        }
    }

    private void initLoadBalanceManager() {

        // 預設使用的是 SimpleLB
        this._lbServerManager = new SimpleLBServerManager();

        // Called by both loadConfiguration and reload, and in either case a missing
        // LoadBalanceSetup propagates to the caller as a DSAServerException.
        Element lbElement = getElement("LoadBalanceSetup");

        if (lbElement == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile(), "Server Configuration 缺少設定：LoadBalanceSetup");
        } else {

            // Example: a setup containing a MasterServerUrl element gets
            // MasterSlaveLBServerManager; any other setup gets SimpleLBServerManager.
            if (XmlUtil.hasElement(lbElement, "MasterServerUrl")) {
                _lbServerManager = new MasterSlaveLBServerManager();
            } else {
                _lbServerManager = new SimpleLBServerManager();
            }

            // The chosen manager receives the whole setup element to configure its server list.
            _lbServerManager.init(lbElement);
        }
    }

    @Override
    public String getContractParam(String applicationName, String contractName, String paramName) {

        // Rows are scoped by Server.SERVER_NAME, so each server keeps its own contract parameters.
        String sql = "SELECT context FROM contract_params WHERE server_name=? and application_name=? and contract_name=? and param_name=?";
        Connection connection = getServerConnection(this.getClass().getName() + ".getContractParam");

        String context = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, Server.SERVER_NAME);
            ps.setString(2, applicationName);
            ps.setString(3, contractName);
            ps.setString(4, paramName);

            rs = ps.executeQuery();

            // Only the first matching row is read; with no row the result stays null, which
            // setContractParam treats as "insert".
            if (rs.next()) {
                context = rs.getString("context");
            }

            rs.close();
            ps.close();

        } catch (SQLException ex) {

            // notify connection pool the connection status.
            onServerConnectionError(connection);

            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("SharedServiceServerHandler occured a SQLException."),
                    ex);

        } finally {
            ConnectionUtil.close(ps, rs);
            // Returns the connection through the registered server handler in every path,
            // including after a SQLException.
            Server.getServerHandler().closeServerConnection(connection);
        }
        return context;
    }

    @Override
    public void setContractParam(String applicationName, String contractName, String paramName, String context) {

        String sql = "";
        // Example: the first call for a parameter finds null and inserts; later calls update. Both
        // statements bind context first, then the four keys in the same order, so one binding
        // block serves both.
        if (getContractParam(applicationName, contractName, paramName) == null) {
            sql = "INSERT INTO contract_params (context,server_name,application_name,contract_name,param_name) VALUES(?,?,?,?,?)";
        } else {
            sql = "UPDATE contract_params SET context=? WHERE server_name=? and application_name=? and contract_name=? and param_name=?";
        }

        // Null or empty application names are rejected with a message carrying the chosen SQL.
        // This happens before a write connection is taken.
        if (applicationName == null) {
            throw new RuntimeException(sql + ":" + applicationName);
        } else if (applicationName.isEmpty()) {
            throw new RuntimeException(sql + ":" + applicationName);
        }

        // The write runs at serializable isolation; closeServerConnection later rolls back
        // anything uncommitted and restores autocommit.
        Connection connection = getServerConnection(this.getClass().getName() + ".setContractParam", Connection.TRANSACTION_SERIALIZABLE);

        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, context);
            ps.setString(2, Server.SERVER_NAME);
            ps.setString(3, applicationName);
            ps.setString(4, contractName);
            ps.setString(5, paramName);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {

            // notify connection pool the connection status.
            onServerConnectionError(connection);

            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("SharedServiceServerHandler occured a SQLException."),
                    ex);
        } finally {
            closeServerConnection(connection);
        }
    }

    @Override
    public synchronized KeyPair getContractKeyPair(String applicationName, String contractName) {

        // Example: application "A" and contract "C" give the cache key "<<A>>:<<C>>".
        String ac_name = String.format("<<%1s>>:<<%2s>>", applicationName, contractName);

        if (_keyCollection == null) {
            _keyCollection = new HashMap<String, KeyPair>();
        }

        // The method is synchronized, so two first calls for one contract cannot both generate and
        // store a pair.
        if (_keyCollection.containsKey(ac_name)) {
            return _keyCollection.get(ac_name);
        }

        // generate new key pair.
        String KEY_PARAM_NAME = "RSAKeyPair";

        // A null value means no pair is stored yet. Both the lookup and the later saves go through
        // the registered server handler.
        String rsaKeyPairString = Server.getServerHandler().getContractParam(applicationName, contractName, KEY_PARAM_NAME); // null, when first time generate.
        KeyPair keys = null;

        if (rsaKeyPairString == null) {

            try {
                keys = KeyPairUtil.generatorKeyPair(); // use default length

                String context = XmlHelper.convertToString(KeyPairUtil.genPrivKeyElement(keys));

                // The new pair is stored as a private-key XML element, the same format the final
                // branch parses.
                Server.getServerHandler().setContractParam(applicationName, contractName, KEY_PARAM_NAME, context);

            } catch (Exception ex) {
                // Failures in generating, serialising or saving the pair surface as a service
                // error with code "002".
                throw new DSAServiceException(this, "002", "產生金鑰失敗", ex);
            }

        } else {

            // A value starting with "<KeyPair Type=" is decoded from the Base64 text of that
            // element. It is then rewritten in the newer element format, so later calls take the
            // parsing branch.
            if (rsaKeyPairString.startsWith("<KeyPair Type=")) {

                // 將舊格式 (Base64 KeyPair) 轉換為私鑰元素並存回

                Element keyPairToken = XmlHelper.parseXml(rsaKeyPairString);
                String base64 = keyPairToken.getTextContent();

                keys = Converter.fromBase64String(base64, KeyPair.class);

                String context = XmlHelper.convertToString(KeyPairUtil.genPrivKeyElement(keys));
                Server.getServerHandler().setContractParam(applicationName, contractName, KEY_PARAM_NAME, context);

            } else {
                Element keyPairToken = XmlHelper.parseXml(rsaKeyPairString);
                keys = KeyPairUtil.loadKeyPair(keyPairToken);
            }

        }

        // Cached only on success, so a failure leaves the next call to try again.
        _keyCollection.put(ac_name, keys);

        return keys;
    }

    @Override
    public synchronized KeyPair getApplicationKeyPair(String appName) {

        String KEY_PARAM_NAME = "RSAKeyPair";

        // Application pairs are not cached here: each call reads the application parameters
        // through a server manager on a pooled connection.
        Connection connection = getServerConnection(this.getClass().getName() + ".getApplicationKeyPair");

        try {
            IServerManager sm = DSManagerProvider.createServerManager(connection);

            AppParamMap apm = sm.getApplicationParams(appName);

            String keyString = "";
            KeyPair key = null;

            if (apm != null) {
                if (apm.containsKey(KEY_PARAM_NAME)) {
                    keyString = apm.get(KEY_PARAM_NAME);
                }
            }

            // An empty string means either no parameter map or no RSAKeyPair entry. In that case a
            // pair of KeyPairUtil.DEFAULT_KEY_SIZE is generated and saved.
            if (keyString.isEmpty()) {

                // 產生新的Key
                key = KeyPairUtil.generatorKeyPair(KeyPairUtil.DEFAULT_KEY_SIZE);

                Element e = KeyPairUtil.genPrivKeyElement(key);
                keyString = XmlHelper.convertToString(e, true);

                // 將 Key 紀錄到 Application 參數
                apm.put(KEY_PARAM_NAME, keyString);
                sm.setApplicationParams(appName, apm);

            } else {
                Element e = XmlHelper.parseXml(keyString);
                key = KeyPairUtil.loadKeyPair(e);
            }

            return key;

        } catch (Exception ex) {
            // Any failure, including a failure to parse the stored XML, is wrapped as an
            // unhandled-exception server error. The connection is still returned in finally.
            throw new DSAServerException(DSStatus.UnhandledException("Get Application KeyPair Error."), ex);
        } finally {
            closeServerConnection(connection);
        }
    }

    @Override
    public String getServletMapping() {
        return _servletMapping;
    }


    @Override
    public Element reportServerConnection() {

        if (_connectionPool != null) {
            // Null means no pool has been built yet, for example before the first pooled
            // connection after a reload.
            return _connectionPool.report();
        } else {
            return null;
        }
    }

    @Override
    public void releaseServerConnection() {
        if (_connectionPool != null) {
            // Releases pooled connections but keeps the pool reference, unlike reload, which also
            // drops it.
            _connectionPool.release();
        }
    }

    @Override
    public Connection getServerConnection(Object caller, int transactionLevel) {
        // Before the server configuration is loaded there is no pool size to read, so a standalone
        // connection is opened from the connection XML.
        if (_serverXml == null) {
            return newServerConnection();
        }

        // The pool is built lazily on the first request after configuration is loaded or reloaded.
        if (_connectionPool == null) {
            prepareConnectionPool();
        }

        return _connectionPool.getConnection(caller, transactionLevel);
    }

    @Override
    public String getServerConnectionDriver() {
        return _serverConnectionDriver;
    }

    @Override
    public Connection getServerConnection(Object caller) {

        if (_serverXml == null) {
            return newServerConnection();
        }

        if (_connectionPool == null) {
            prepareConnectionPool();
        }

        // Same as the two-argument overload, with read-committed isolation as the default.
        return _connectionPool.getConnection(caller, Connection.TRANSACTION_READ_COMMITTED);
    }

    private Connection newServerConnection() {

        // Works on a clone of the connection XML and throws when the ServerConnection element is
        // missing.
        Element serverConnectionInfo = getServerConnectionElement();
        Element e = XmlUtil.selectElementByAttribute(serverConnectionInfo, "Property", "Name", "ServerConnection");
        Element config = XmlUtil.selectElement(e, "ServerConnection");

        if (config == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile("Server Connection Configuration Error."));
        }

        return DBConnectionProvider.createConnection(config);
    }

    private synchronized void prepareConnectionPool() {

        // Throws ServerUnavailable through getServerConnectionElement if initialize has not run.
        Element serverConnectionInfo = getServerConnectionElement();

        Element e = XmlUtil.selectElementByAttribute(serverConnectionInfo, "Property", "Name", "ServerConnection");

        Element config = XmlUtil.selectElement(e, "ServerConnection");

        if (config == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile("Server Connection Configuration Error."));
        }

        // The count is read once per reload. Example: ConnectionPoolCount "10" gives 10, and a
        // missing property gives 3.
        if (_connectionPoolCount == -1) {

            e = XmlUtil.selectElementByAttribute(
                    cloneServerXML(),
                    "Property",
                    "Name",
                    "ConnectionPoolCount");

            if (e == null) {
                _connectionPoolCount = DEFAULT_CONNECTION_POOL_COUNT;
            } else {
                _connectionPoolCount = Converter.toInteger(e.getTextContent(), DEFAULT_CONNECTION_POOL_COUNT);
            }
        }

        // The connection element is wrapped in a ConnectionParam, and the pool is sized by the
        // resolved count.
        ConnectionParam param = new ConnectionParam(config, "dsa-server@mail.example");
        _connectionPool = new ConnectionPool(param, _connectionPoolCount);
    }

    @Override
    public String getUpdateAppDeployPwd() {
        return _updateAppDeployPwd;
    }

    @Override
    public String getUpdateAppDeployUser() {
        return _updateAppDeployUser;
    }

    @Override
    public String getUpdateComponentPwd() {
        return _updateComponentPwd;
    }

    @Override
    public String getUpdateComponentUser() {
        return _updateComponentUser;
    }

    @Override
    public void setUpdateAppDeployPwd(String password) {
        _updateAppDeployPwd = password;
    }

    @Override
    public void setUpdateAppDeployUser(String username) {
        _updateAppDeployUser = username;
    }

    @Override
    public void setUpdateComponentPwd(String password) {
        _updateComponentPwd = password;
    }

    @Override
    public void setUpdateComponentUser(String username) {
        _updateComponentUser = username;
    }

    @Override
    public synchronized Element getServerConnectionElement() {

        // Throws until initialize has stored the connection XML, and then returns a deep copy so
        // callers cannot change it.
        if (_serverConnectionXml == null) {
            throw new DSAServerException(DSStatus.ServerUnavailable("Server Connection Element Not Ready."));
        }

        return (Element) _serverConnectionXml.cloneNode(true);
    }

    @Override
    public LogConfig getLogConfig() {
        return _logConfig;
    }

    @Override
    public void setLogConfig(Element logElement) {
        // Each call builds a new LogConfig, replacing the previous one.
        _logConfig = new LogConfig(logElement);
    }

    @Override
    public void closeServerConnection(Connection serverConnection) {

        // Without a pool, for example when the connection came from newServerConnection before
        // configuration, the connection is simply closed.
        if (_connectionPool == null) {
            ConnectionUtil.closeConnection(serverConnection);
            return;
        }

        // back to the pool without an open transaction and in autocommit mode
        ConnectionUtil.rollback(serverConnection);
        // A SQLException while restoring autocommit is swallowed, so the connection is still
        // offered back to the pool.
        try {
            if (serverConnection != null && !serverConnection.isClosed()) {
                serverConnection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
        }

        // A direct connection opened before the pool existed is not owned by it; returnConnection
        // then reports false, and the connection is closed.
        boolean contains = _connectionPool.returnConnection(serverConnection);

        // connections not owned by the pool are closed directly
        if (!contains) {
            ConnectionUtil.closeConnection(serverConnection);
        }
    }

    @Override
    public synchronized IDsaMemoryAccess getMemoryAccess() {

        // Built once from the "dma" property, whose name is matched case-insensitively, and
        // rebuilt only after reload clears it.
        if (_dma == null) {

            Element e = XmlUtil.selectElementByAttribute(
                    cloneServerXML(),
                    "Property",
                    "Name",
                    "dma",
                    true); // isCaseInsensitive

            _dma = DMAFactory.createInstance(e);
        }

        return _dma;

    }

    @Override
    public int getThreadPoolCount() {

        // Read once from ThreadPoolCount and cached. A missing property gives 100, and -1 triggers
        // a re-read after reload.
        if (_threadPoolCount == -1) {

            Element e = XmlUtil.selectElementByAttribute(
                    cloneServerXML(),
                    "Property",
                    "Name",
                    "ThreadPoolCount");

            if (e == null) {
                _threadPoolCount = DEFAULT_THREAD_POOL_COUNT;
            } else {
                _threadPoolCount = Converter.toInteger(e.getTextContent(), DEFAULT_THREAD_POOL_COUNT);
            }
        }

        return _threadPoolCount;
    }

    @Override
    public void startScheduledExecutors() {

        // Previous schedulers are shut down first, so repeated starts, as on each reload, do not
        // leave duplicate tasks running.
        stopScheduledExecutors();
        _scheduledServices = new ArrayList<ScheduledExecutorService>();
        Element e = getElement("ScheduledServices");

        for (IScheduledExecutor se : ScheduledExecutorFactory.loadFromXml(e)) {
            ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
            // Each task runs at a fixed rate using its own initial delay, period and time unit.
            ses.scheduleAtFixedRate(se, se.getInitDelay(), se.getPeriod(), se.getTimeUnit());
            _scheduledServices.add(ses);
        }
    }

    @Override
    public void stopScheduledExecutors() {

        // Schedulers already shut down are skipped. shutdown prevents further periodic runs
        // without interrupting a run in progress.
        if (_scheduledServices == null) {
            return;
        }

        for (ScheduledExecutorService ses : _scheduledServices) {

            if (ses.isShutdown()) {
                continue;
            } else {
                ses.shutdown();
            }
        }
    }

    @Override
    public void onServerConnectionError(Connection connection) {

        // notify connection pool the connection status.
        if (_connectionPool != null) {
            // Without a pool there is nothing to notify, so the call does nothing.
            _connectionPool.reportBadConnection(connection);
        }

    }

    // private

    private synchronized Element cloneServerXML() {

        // Null before any configuration is loaded. Otherwise callers get a deep copy, so their
        // reads and edits never touch the working element.
        if (this._serverXml == null) {
            return null;
        } else {
            return (Element) this._serverXml.cloneNode(true);
        }
    }

    public void spyRequest(RequestHelper request) {
        synchronized (getSpySyncRoot()) {
            // Keyed by the current thread, so spyRequest and unspyRequest must be called on the
            // same thread.
            _request_spy_manager.put(Thread.currentThread(), new RequestSpy(request));
        }
    }

    public void unspyRequest() {
        // Removes only the current thread's entry; entries for threads that never call this stay
        // until reload replaces the map.
        synchronized (getSpySyncRoot()) {
            _request_spy_manager.remove(Thread.currentThread());
        }
    }

    public Object getSpySyncRoot() {
        // The lock is the map itself. Because reload replaces the map, callers holding the old
        // lock are not synchronized with writes to the new map.
        return _request_spy_manager;
    }

    public HashMap<Thread, RequestSpy> getRunningRequests() {
        // Returns the live map, not a copy. Iterating it safely requires holding getSpySyncRoot
        // while doing so.
        return _request_spy_manager;
    }
}
