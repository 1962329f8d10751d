/*
 * Represents one hosted application built from its stored config and resource XML, and resolves
 * contract names to contract objects for it. The constructor keeps the raw strings, applies
 * ParamCache.modify to produce the effective ones, and reads the UDS, UDT and ApplicationName
 * settings from the effective config. getContract tries the built-in names first, then
 * ContractCache, then a UDS lookup over a connection opened for that call. hasUpdate compares the
 * stored update marker with the server database, and update copies the state of a freshly built
 * instance into this one and reloads ContractCache. The DSNS name is read lazily from server
 * parameters and cached until update or setApplicationName changes it.
 */
package ischool.dsa.sharedservices;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.dad.DadContract;
import ischool.dsa.contract.info.InfoContract;
import ischool.dsa.core.ResourceProvider;
import ischool.dsa.core.cache.ParamCache;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.manager.DSManagerProvider;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.mode.develope.DevContract;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.cache.ContractCache;
import ischool.dsa.sharedservices.dal.ApplicationDAL;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.sharedservices.uds.UDSContract;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInformation;
import ischool.uds.IUDSEngine;
import ischool.uds.UDSFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class SharedServiceApplication implements IApplication {
    private int _id;
    private String _name;
    private String _config;
    private String _resource;
    /**
     * Raw strings as passed in, before ParamCache.modify; _config and _resource hold the modified
     * ones that the rest of the class uses.
     */
    private String _oriConfig;
    private String _oriResource;
    private String _updateInfo;
    private boolean _enabled;
    private boolean _allowUDS;
    private boolean _allowUDT;
    /**
     * Connection element under UDS in the config; when null, UDS lookups use the default
     * connection instead.
     */
    private Element _udsConnectionElement;
    /**
     * Null means the application never expires; update leaves this field unchanged.
     */
    private Date _expiredDate;
    
    /**
     * Null means not yet looked up; getApplicationName fills it from server parameters, and update
     * clears it so the next call reads it again.
     */
    private String _dsnsName;
    /**
     * Taken from the config's ApplicationName element; when non-empty, getApplicationName returns
     * it ahead of any stored name without caching it in _dsnsName.
     */
    private String _fixedDsnsName;
    
    public SharedServiceApplication(int id, String name, String config, String resource, String updateInfo, boolean enabled, Date expiredDate) {
        _id = id;
        _name = name;
        _updateInfo = updateInfo;
        _oriConfig = config;
        _oriResource = resource;
        
        
        // The effective strings come from ParamCache.modify keyed by the application id; the
        // original strings stay untouched for the getOriginal accessors.
        _config = ParamCache.modify(_id, config);
        _resource = ParamCache.modify(_id, resource);
        _enabled = enabled;
        _expiredDate = expiredDate;
        _dsnsName = null;
        _fixedDsnsName = "";
        // Both flags default to true and stay true when the config is null or has no UDS or UDT
        // element.
        _allowUDS = true;
        _allowUDT = true;

        if (_config != null) {
            Element configElement = XmlHelper.parseXml(_config);
            Element udsElement = XmlUtil.selectElement(configElement, "UDS");
            if (udsElement != null) {
                // True is passed as the default to Converter.toBoolean, so UDS stays allowed when
                // the Enabled attribute is missing.
                _allowUDS = Converter.toBoolean(udsElement.getAttribute("Enabled"), true);
                _udsConnectionElement = XmlUtil.selectElement(udsElement, "Connection");
            }
            Element udtElement = XmlUtil.selectElement(configElement, "UDT");
            if (udtElement != null) {
                _allowUDT = Converter.toBoolean(udtElement.getAttribute("Enabled"), true);
            }
            _fixedDsnsName = XmlUtil.getElementText(configElement, "ApplicationName");
        }
    }

    @Override
    public IContract getContract(String contractName) {
        // The name is trimmed before any comparison, so " info " matches info; a null name is not
        // accepted because trim is called on it.
        contractName = contractName.trim();
        if (contractName.equals("info")) {
            return new InfoContract(_name);
        }

        if (contractName.equals("dad")) {
            return new DadContract(_name);
        }

        // Outside Develop mode _dev is not treated as built-in and goes on to the cache and UDS
        // lookups like any other name.
        if (contractName.equals("_dev")) {
            if (Server.SERVER_MODE == ServerMode.Develop) {
                return new DevContract(this);
            }
        }

        // prepare IContract
        if (contractName.equalsIgnoreCase("")) {
            for (SharedServiceContract contract : ContractCache.getContracts()) {
                if (contract.isDefaultContract()) {
                    return contract.clone(_id);
                }
            }
            throw new DSAServerException(DSStatus.InvalidConfigFile("Application isn't assigned a default contract."));
        } else {
            // Named lookup order: the cached contract first, then UDS when this application allows
            // it or the server runs in Develop mode, otherwise null.
            IContract contract = ContractCache.cloneContract(_id, contractName);
            if (contract != null) {
                return contract;
            }

            if (_allowUDS || Server.SERVER_MODE == ServerMode.Develop) {
                return findUDSContract(contractName);
            }
            return null;
        }
    }

    /**
     * Resolves a contract from UDS using the config's UDS Connection element if present, else the
     * non-throwing default connection; returns null when UDS has no such contract.
     */
    private IContract findUDSContract(String contractName) {
        Connection connection = null;
        if (_udsConnectionElement != null) {
            connection = DBConnectionProvider.createConnection(_udsConnectionElement);
        } else {
            connection = newDefaultConnection();
        }

        // Both routes can yield null, for example with no UDS Connection and no DefaultConnection
        // element, and that case is reported as a config error.
        if (connection == null) {
            throw new DSAServerException(DSStatus.InvalidConfigFile("Invalid Application Config : Can not create any connection for uds."));
        }

        try {
            IUDSEngine uds = UDSFactory.createUDSEngine(connection);
            ContractInformation ci = uds.getContractInfo(contractName, true);
            if (ci == null) {
                return null;
            }

            return new UDSContract(this, ci);
        } finally {
            DBConnectionProvider.closeConnection(connection);
        }
    }

    @Override
    public String getUpdateInfo() {
        return _updateInfo;
    }

    public String getOriginalResourceString() {
        return _oriResource;
    }

    public Element getOriginalResource() {
        return XmlHelper.parseXml(_oriResource);
    }

    public String getResourceString() {
        return _resource;
    }

    public String getOriginalConfigString() {
        return _oriConfig;
    }

    public Element getOriginalConfig() {
        return XmlHelper.parseXml(_oriConfig);
    }

    public String getConfigString() {
        return _config;
    }

    @Override
    public String getName() {
        return _name;
    }

    public int getID() {
        return _id;
    }

    @Override
    public List<IContract> getContracts() {
        // Every cached contract is cloned with this application's id, so the list has one entry
        // per cached contract, default or not.
        ArrayList<IContract> list = new ArrayList<IContract>();
        for (SharedServiceContract contract : ContractCache.getContracts()) {
            list.add(contract.clone(_id));
        }
        return list;
    }

    @Override
    public Element getResourceElement() {
        if (_resource == null) {
            return null;
        }
        return XmlHelper.parseXml(_resource);
    }

    @Override
    public Connection newDefaultConnection() {
        return newDefaultConnection(false);
    }

    @Override
    public Connection newDefaultConnection(boolean throwException) {
        if (_config == null) {
            return null;
        }

        Element config = XmlHelper.parseXml(_config);
        Element dcElement = XmlUtil.selectElement(config, "DefaultConnection");
        if (dcElement == null) {
            return null;
        }

        if (!throwException) {
            return DBConnectionProvider.tryCreateConnection(dcElement);
        }

        try {
            return DBConnectionProvider.createConnection(dcElement);
        } catch (Exception ex) {
            throw new RuntimeException(_config, ex);
        }
    }

    @Override
    public boolean hasUpdate() {
        // Uses a server connection tagged with the class and method name, which is returned to the
        // handler in finally.
        Connection connection = Server.getServerHandler().getServerConnection(this.getClass().getName() + ".hasUpdate");
        try {
            String updateInfo = ServerDAL.getAppLastUpdate(connection, _id);
            // Appending "" turns null into "null" on both sides, so two null markers count as
            // equal, while null against a non-null marker counts as an update.
            return !(_updateInfo + "").equals(updateInfo + "");
        } catch (SQLException ex) {
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServerException(DSStatus.CheckUpdateFail("Check Application Update Fail"), ex);
        } finally {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }

    @Override
    public void update() {
        // Builds a complete replacement instance from the server database, then copies its state
        // field by field into this object so existing references see the new settings.
        ApplicationDAL dal = new ApplicationDAL(_id);
        Connection connection = Server.getServerHandler().getServerConnection(this.getClass().getName() + ".update");
        SharedServiceApplication newApplication;
        try {
            newApplication = dal.buildNewApplication(connection);
        } catch (SQLException ex) {
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServerException(DSStatus.CheckUpdateFail("Application Update Fail"), ex);
        } finally {
            Server.getServerHandler().closeServerConnection(connection);
        }

        // _id and _expiredDate are not copied, so this instance keeps its own id and expiry date.
        this._name = newApplication.getName();
        this._updateInfo = newApplication.getUpdateInfo();
        this._resource = newApplication.getResourceString();
        this._config = newApplication.getConfigString();
        this._oriConfig = newApplication._oriConfig;
        this._oriResource = newApplication._oriResource;
        this._enabled = newApplication._enabled;
        this._allowUDS = newApplication._allowUDS;
        this._allowUDT = newApplication._allowUDT;
        this._udsConnectionElement = newApplication._udsConnectionElement;
        this._fixedDsnsName = newApplication._fixedDsnsName;

        // Clearing the cached DSNS name makes the next getApplicationName read it again, unless
        // the new config fixes the name.
        this._dsnsName = null;

        ContractCache.reload();

    }

    @Override
    public IResourceProvider getResources() {
        return new ResourceProvider(_name, getResourceElement());
    }

    @Override
    public boolean enabled() {
        return _enabled;
    }

    @Override
    public boolean allowUDS() {
        return _allowUDS;
    }

    @Override
    public boolean allowUDT() {
        return _allowUDT;
    }

    /**
     * Replaces only the effective resource; the string returned by getOriginalResourceString stays
     * as built.
     */
    public void setResource(String resource) {
        this._resource = resource;
    }

    @Override
    public boolean expired() {
        if (_expiredDate == null) {
            return false;
        }

        Date now = Calendar.getInstance().getTime();

        // The deadline is the day after the expiry date, passed through Converter's short-date
        // string and back; the application counts as expired only once the current time is after
        // that deadline, so the whole expiry day is still within it.
        Calendar c = Calendar.getInstance();
        c.setTime(_expiredDate);
        c.add(Calendar.DATE, 1);
        Date nd = c.getTime();
        String sd = Converter.toShortDateString(nd);
        nd = Converter.toShortDate(sd);

        return now.after(nd);
    }

    @Override
    public Date getExpiredDate() {
        return _expiredDate;
    }

    @Override
    public String getApplicationName() {
        // A non-empty fixed name from config is returned directly on each call and never stored;
        // otherwise the stored parameter is read once and cached.
        if (_dsnsName == null) {
            if(!_fixedDsnsName.isEmpty()) {
                return _fixedDsnsName;
            }
            Connection connection = Server.getServerHandler().getServerConnection(this.getClass().getName() + ".getApplicationName");
            try {
                _dsnsName = getDsnsNameFromDB(connection);
            }
            catch(Exception ex) {
                Server.getServerHandler().onServerConnectionError(connection);
            }
            finally {
                Server.getServerHandler().closeServerConnection(connection);
            }
        }
        
        return _dsnsName;
    }

    @Override
    public void setApplicationName(String dsns) {
        // The in-memory name is set before it is persisted, so if saving the parameter fails the
        // exception is thrown but this instance already uses the new name.
        _dsnsName = dsns;
        Connection connection = Server.getServerHandler().getServerConnection(this.getClass().getName() + ".setApplicationName");
        try {
            IServerManager sm = DSManagerProvider.createServerManager(connection);
            // Reads the application's whole parameter map, changes only the DSNS entry and writes
            // the map back.
            AppParamMap apm = sm.getApplicationParams(_name);
            apm.put(IApplication.APP_DSNS_PARAM_NAME, _dsnsName);
            sm.setApplicationParams(_name, apm);
        }
        catch(Exception ex) {
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServerException(DSStatus.UnhandledException("Application DSNS Name setup error"), ex);
        }
        finally {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }
    
    @Override
    public String getComment() {
        // The connection tag here is built from getName(), not from the class name as in the other
        // methods.
        Connection connection = Server.getServerHandler().getServerConnection(this.getName() + ".getComment");
        try {
            IServerManager sm = DSManagerProvider.createServerManager(connection);
            AppParamMap apm = sm.getApplicationParams(_name);
            // Missing parameters and a missing comment key both yield an empty string; exceptions
            // are not caught and propagate after the connection is closed.
            if (apm == null || !apm.containsKey(IApplication.APP_COMMENT_PARAM_NAME)) {
                return "";
            }
            return apm.get(IApplication.APP_COMMENT_PARAM_NAME);
        }
        finally {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }

    /**
     * Returns an empty string when no DSNS parameter exists; because getApplicationName caches
     * that non-null result, the database is not queried again until update or setApplicationName
     * changes it.
     */
    private String getDsnsNameFromDB(Connection connection) {
        IServerManager sm = DSManagerProvider.createServerManager(connection);
        AppParamMap apm = sm.getApplicationParams(_name);
        if(apm != null && apm.containsKey(IApplication.APP_DSNS_PARAM_NAME)) {
            return apm.get(IApplication.APP_DSNS_PARAM_NAME);
        }
        return "";
    }
}
