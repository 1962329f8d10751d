/*
 * Represents one shared-service contract built from stored config and resource XML and bound to an
 * application through setRefAppID or clone. A service name is resolved by checking default
 * services, then develop-mode services, then the shared service cache under this contract's ID,
 * and finally the parent contract named by the Extends attribute of the Authentication element.
 * listServices merges parent, develop and own entries into one package tree. Database connections
 * come from the contract's DefaultConnection setting and fall back to the application's. Methods
 * that reach _app need setRefAppID to have run first, since _app starts out null.
 */
package ischool.dsa.sharedservices;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.core.ResourceProvider;
import ischool.dsa.core.cache.ParamCache;
import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.mode.develope.DevelopeServiceProvider;
import ischool.dsa.security.IAuthenticatorManager;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.server.Server;
import ischool.dsa.service.DefaultServiceEnum;
import ischool.dsa.sharedservices.batch.SharedServiceBatchProvider;
import ischool.dsa.sharedservices.cache.ApplicationCache;
import ischool.dsa.sharedservices.cache.SharedServiceCache;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.utility.AuthHelper;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class SharedServiceContract implements IPhysicalContract {

	private IApplication _app;
	/**
	 * Stays -1 until setRefAppID binds this contract to an application.
	 */
	private int _refApplicationID = -1;
	private int _id;
	private String _name;
	// 判斷是否己更新的條件
	private String _updateInfo;
	private String _config;
	private String _resource;
	private boolean _defaultContract;

	private boolean _enabled;

	/**
	 * 上層的contract名稱,假如沒有則為空字串
	 */
	private String _parentContractName;

	/**
	 * Read once from the config's Usage element in the constructor, unlike the other config
	 * values, which are reparsed on each call.
	 */
	private String _usage;

	/**
	 * 利用既有的資料來建立一個Contract物件
	 * 
	 * @param id
	 * @param name
	 * @param updateInfo
	 * @param config
	 * @param resource
	 * @param isDefaultContract
	 */
	public SharedServiceContract(int id, String name, String updateInfo,
			String config, String resource, boolean isDefaultContract,
			boolean enabled) {

		_id = id;
		_name = name;
		_updateInfo = updateInfo;
		_config = config;
		_resource = resource;
		_defaultContract = isDefaultContract;
		_enabled = enabled;

		// The config is parsed here, so it must be parseable XML by the time the object is built.
		Element x = XmlHelper.parseXml(_config);
		_usage = XmlUtil.getElementText(x, "Usage");
	}

	/**
	 * 取出申請此Service的Application ID
	 */
	public int getRefApplicationID() {
		return _refApplicationID;
	}

	/**
	 * 取出此Service的ID
	 */
	public int getID() {
		return _id;
	}

	@Override
	public ICertificate authenticate(Element securityToken, String location)
			throws Exception {
		// Authentication settings come from the Authentication element, which is reparsed from
		// _config on every call.
		Element configElement = getConfigElement();
		Element authElement = XmlUtil.selectElement(configElement, "Authentication");
		return AuthHelper.authenticate(this, authElement, securityToken, location);
	}

	@Override
	public ICertificate authenticate(IServiceContext context) throws Exception {
		Element header = context.getDSRequest().getHeader();
		Element securityToken = XmlUtil
				.selectElement(header, "SecurityToken");
		// The location passed on is the client's IPAddress entry, so client info must contain that
		// key or toString fails.
		String location = context.getClientInfo().get("IPAddress").toString();
		return authenticate(securityToken, location);
	}

	/**
	 * 取出Contract Name
	 */
	@Override
	public String getName() {
		return _name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ischool.dsa.contract.IContract#getService(java.lang.String)
	 */
	@Override
	public IService getService(String fullname) {
		// 檢查是否為預設服務
		DefaultServiceEnum dse = DefaultServiceEnum.findService(fullname);
		// Default services are checked first, so no contract or cached entry can shadow them.
		if (dse != null)
			return dse.getService();

		// 檢查是否為develop 環境的服務
		if (Server.SERVER_MODE == ServerMode.Develop) {
			// In Develop mode a develop-provided service wins over the cached one with the same
			// name.
			IService service = DevelopeServiceProvider.getService(this, fullname);
			if (service != null) {
				return service;
			}
		}

		// 存取該 service
		ServiceEntity serviceEntity = SharedServiceCache.getServiceEntity(
				_id, fullname);
		// A name missing from the cache is looked up in the parent contract, which may recurse
		// further up until some contract has no parent. The parent is resolved through _app.
		if (serviceEntity == null) {
			String parent = getParentContractName();
			if (parent.isEmpty())
				return null;

			IContract parentContract = _app.getContract(parent);
			if (parentContract == null)
				return null;

			return parentContract.getService(fullname);

		} else {
			return new SharedServiceService(this,
					serviceEntity);
		}
	}

	/**
	 * 判斷目前的contract是否已經有更新過
	 * 
	 * @return
	 */
	@Override
	public boolean hasUpdate() {
		// The connection is closed in finally on both paths, and on SQLException the handler is
		// told about the error before the failure is rethrown as DSAServerException.
		Connection connection = Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".hasUpdate");
		try {
			// 取出最新資料與目前的資料做比較
			String updateInfo = ServerDAL.getContractLastUpdate(connection, _id);
			// 如果不相等表示已經有更新
			return !updateInfo.equals(_updateInfo);
		} catch (SQLException ex) {
			Server.getServerHandler().onServerConnectionError(connection);
			throw new DSAServerException(DSStatus
					.CheckUpdateFail("Contract Update Failure"), ex);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * 更新本身
	 */
	@Override
	public void update() {
		// Reloads this contract's authentication, then the whole shared service cache, since
		// reload takes no contract ID.
		AuthHelper.reloadContract(this);
		SharedServiceCache.reload();
	}

	@Override
	public Element getConfigElement() {
		return XmlHelper.parseXml(_config);
	}

	@Override
	public Element getResourceElement() {
		return XmlHelper.parseXml(_resource);
	}

	@Override
	public IRecursivePackage listServices() {
		PackageHandler ph = new PackageHandler();

		// 如果有上層的 Coontract,把 package 與service 先放入
		String parent = getParentContractName();
		// Parent entries go in first, so develop and own entries added later can take over
		// same-named ones.
		if (!parent.isEmpty()) {
			IContract parentContract = _app.getContract(parent);
			IRecursivePackage top = parentContract.listServices();

			for (PackageEntity packageEntity : top.listAllPackages()) {
				ph.addPackage(packageEntity);
			}

			for (ServiceEntity serviceEntity : top.listAllServices()) {
				ph.addService(serviceEntity);
			}
		}
		// develop 環境下,用service來定義,取代上一層的同名的 service
		// 取出 develope 的 services
		if (Server.SERVER_MODE == ServerMode.Develop) {
			IRecursivePackage p = DevelopeServiceProvider
					.getRecursivePackage();
			for (PackageEntity packageEntity : p.listAllPackages()) {
				ph.addPackage(packageEntity);
			}
			for (ServiceEntity serviceEntity : p.listAllServices())
				ph.addService(serviceEntity, false);
		}

		// Own entries are added last and stamped with this contract's name. Parent entries keep
		// whatever contract name the parent gave them.
		IRecursivePackage rp = SharedServiceCache.getRecursivePackage(_id);

		for (PackageEntity packageEntity : rp.listAllPackages()) {
			// 設定 package 所屬的 contract 名稱
			PackageEntity.setBelongContractName(packageEntity, getName());
			ph.addPackage(packageEntity);
		}

		for (ServiceEntity serviceEntity : rp.listAllServices()) {
			// 設定 service 所屬的 contract 名稱
			ServiceEntity.setBelongContractName(serviceEntity, getName());
			ph.addService(serviceEntity);
		}

		return ph.createRecursivePackage();
	}

	@Override
	public IBatchProvider getBatchProvider() {
		return new SharedServiceBatchProvider(this);
	}

	@Override
	public Connection newDefaultConnection() {
		// try create connection
		if (_config == null)
			return _app.newDefaultConnection();

		// tryCreateConnection returns null when the DefaultConnection element yields no
		// connection, and that null triggers the application fallback.
		Element config = XmlHelper.parseXml(_config);
		Element dcElement = XmlUtil.selectElement(config, "DefaultConnection");

		Connection connection = DBConnectionProvider
				.tryCreateConnection(dcElement);

		if (connection == null) {
			return _app.newDefaultConnection();

		} else
			return connection;
	}

	@Override
	public Connection newDefaultConnection(boolean throwException) {
		// try create connection
		if (_config == null)
			return _app.newDefaultConnection(throwException);

		Element config = XmlHelper.parseXml(_config);
		Element dcElement = XmlUtil.selectElement(config, "DefaultConnection");

		Connection connection = null;

		// With false, a null from both contract and application may be returned. With true, the
		// application is asked again with true if its first answer was null.
		if (!throwException) {
			connection = DBConnectionProvider.tryCreateConnection(dcElement);

			if (connection == null) {
				return _app.newDefaultConnection(false);

			} else
				return connection;

		} else {

			connection = DBConnectionProvider.tryCreateConnection(dcElement);

			if (connection == null) {
				connection = _app.newDefaultConnection(throwException);

				if (connection == null) {
					connection = _app.newDefaultConnection(true);
				}
			}
		}

		return connection;
	}

	@Override
	public boolean isVisiable() {
		Element config = XmlHelper.parseXml(_config);
		String visiable = XmlUtil.getElementText(config, "Visiable");

		// A missing or empty Visiable value makes the contract visible.
		return Converter.toBoolean(visiable, true);
	}

	@Override
	public IResourceProvider getResources() {
		IResourceProvider rec = _app.getResources();
		// The contract's resource element is layered over the application's resource provider
		// under the application name.
		return new ResourceProvider(_app.getName(), rec, getResourceElement());
	}

	@Override
	public boolean isDefaultContract() {
		return _defaultContract;
	}

	@Override
	public ISessionManager getSessionManager() {
		// A fresh auth manager is built from the Authentication config on each call.
		IAuthenticatorManager am = initAuthManager();
		return am.getSessionManager();

	}

	@Override
	public String getConfigString() {
		return _config;
	}

	@Override
	public String getResourceString() {
		return _resource;
	}

	@Override
	public String getUpdateInfo() {
		return _updateInfo.toString();
	}

	public void setRefAppID(int appid) {
		_refApplicationID = appid;
		// An unknown application ID throws, but _refApplicationID already holds the new value at
		// that point.
		_app = ApplicationCache.getApplication(_refApplicationID);
		if (_app == null) {
			throw new DSAServerException(DSStatus
					.UnhandledException("Can't find application by ID : "
							+ _refApplicationID));
		}
	}

	private IAuthenticatorManager initAuthManager() {
		Element configElement = getConfigElement();
		Element authElement = XmlUtil.selectElement(configElement, "Authentication");

		return AuthHelper.getAuthManager(this, authElement);

	}

	public synchronized IContract clone(int appid) {
		// Config and resource text are rewritten for the target application, so each clone carries
		// its own parameter values. _parentContractName is not copied and is re-read lazily from
		// the rewritten config.
		String configClone = ParamCache.modify(appid, _config);
		String resourceClone = ParamCache.modify(appid, _resource);
		SharedServiceContract newContract = new SharedServiceContract(_id,
				_name, _updateInfo, configClone, resourceClone,
				_defaultContract, _enabled);
		newContract.setRefAppID(appid);
		return newContract;
	}

	@Override
	public boolean enabled() {
		return _enabled;
	}

	@Override
	public String getApplicationName() {
		// Fails if setRefAppID has not run, because _app is still null.
		return _app.getName();
	}

	@Override
	public CertificateSetup getCertificateSetup() {
		// The CertificateProvider element is passed to CertificateSetup as found, even if it is
		// absent.
		Element e = XmlUtil.selectElement(getConfigElement(), "CertificateProvider");
		return new CertificateSetup(e);
	}

	
	@Override
	public boolean allowUDT() {
		return _app.allowUDT();
	}

	@Override
	public String getParentContractName() {
		// The value is cached after the first read. Callers call isEmpty on the result, so a
		// missing Extends attribute must come back as an empty string rather than null.
		if (_parentContractName == null) { 
			_parentContractName = XmlUtil.getAttribute(getConfigElement(), "Authentication", "Extends"); 
		}
		return _parentContractName; 
		
	}

	@Override
	public String getUsage() {
		return _usage;
	}
}
