/*
 * Builds the "sm" contract of the manager application from server configuration. The constructor
 * creates the authenticator, account and session managers from the SM authentication element. It
 * then parses a bundled XML description and registers its packages and services in a package
 * handler, which a recursive package wraps for listing. getService maps three fixed DS names to
 * built-in handlers and looks up every other name in that handler. authenticate takes the security
 * token and client IP from a request and passes them to AuthHelper with the current auth setup.
 * Most remaining members return fixed values or null.
 */
package ischool.dsa.application.servermanager;

import ischool.dsa.application.servermanager.account.AccountManagerFactory;
import ischool.dsa.application.servermanager.account.IAccountManager;
import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.core.services.RecursivePackage;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.security.AuthenticatorManager;
import ischool.dsa.security.IAuthenticatorManager;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.SessionManagerFactory;
import ischool.dsa.server.Server;
import ischool.dsa.service.DefaultService;
import ischool.dsa.utility.AuthHelper;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.ServiceNameParser;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.net.URI;
import java.net.URL;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default Contract.
 */
public class ServerManagerContract implements IPhysicalContract {

	/**
	 * This is the internal AuthenticatorManager or an instance of the configured DriverClass. In
	 * both cases init is called with this contract and the Authentication element.
	 */
	private IAuthenticatorManager _authManager;
	private ISessionManager _sessionManager;
	private IAccountManager _accountManager;
	/**
	 * Filled in the constructor. _rp is built from it only after every described service has been
	 * added, and listServices returns _rp.
	 */
	private PackageHandler _handler;
	private RecursivePackage _rp;

	public ServerManagerContract() {
		// Load Authenticator
		Element authElement = Server.getSMAuthSetup();
		// The Authentication element is required. Without it construction stops before any manager
		// is created.
		if (authElement == null)
			throw new DSAServerException(DSStatus
					.InvalidConfigFile("Required Element of Contract Config is missing : Authentication"));

		String driverClass = authElement.getAttribute("DriverClass").trim();
		// After trimming, a blank DriverClass selects the built-in authenticator. Otherwise the
		// class is loaded through Server.classForName and created with newInstance, so it needs an
		// accessible no-argument constructor and must implement IAuthenticatorManager. Any failure
		// becomes an invalid-config error naming the class.
		if (driverClass.equalsIgnoreCase(""))
			// Internal Auth...
			_authManager = new AuthenticatorManager();
		else {
			try {
				_authManager = (IAuthenticatorManager) Server.classForName(driverClass).newInstance();
			} catch (Exception e) {
				throw new DSAServerException(DSStatus
						.InvalidConfigFile("Could not create Authentication by driver class:" + driverClass));
			}
		}

		// Init authenticator manager
		_authManager.init(this, authElement);

		// Init Account Manager
		Element basicElement = XmlUtil.selectElement(authElement, "Basic");
		// The Basic child is required and alone configures the account manager.
		if (basicElement == null)
			throw new DSAServerException(DSStatus
					.InvalidConfigFile("Required Element of Contract Config is missing : Authentication/Basic"));
		_accountManager = AccountManagerFactory.createInstance(basicElement);

		// Init session manager
		Element sessionElement = XmlUtil.selectElement(authElement, "Session");
		// Only Session is checked. Its SessionManager child is passed to the factory as found.
		if (sessionElement == null)
			throw new DSAServerException(DSStatus
					.InvalidConfigFile("Required Element of Contract Config is missing : Authentication/Session"));
		Element smElement = XmlUtil.selectElement(sessionElement,
				"SessionManager");
		_sessionManager = SessionManagerFactory.createInstance(this, smElement);

		// Init package handler.
		if (_handler == null) {
			// The field is null at this point, since the constructor is its only writer, so this
			// block runs on every construction.
			_handler = new PackageHandler();
			// The root package plus seven named packages are registered, each with the same name
			// and full name.
			_handler.addPackage(new PackageEntity(PackageHandler.ROOT_PACKAGE_NAME, PackageHandler.ROOT_PACKAGE_NAME));
			_handler.addPackage(new PackageEntity("Server", "Server"));
			_handler.addPackage(new PackageEntity("LoadBalance",
					"LoadBalance"));
			_handler.addPackage(new PackageEntity("Log", "Log"));
			_handler.addPackage(new PackageEntity("Account", "Account"));
			_handler.addPackage(new PackageEntity("Database", "Database"));
			_handler.addPackage(new PackageEntity("ServerConnection",
					"ServerConnection"));
			_handler.addPackage(new PackageEntity("Diagnostics", "Diagnostics"));

			// The description is loaded from the classpath beside this class. If it is absent, url
			// is null and url.toURI() throws inside the try below.
			URL url = ServerManagerContract.class.getResource("ServerManagerDescription.xml");

			// Add Service

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = null;

			// Parse service description
			Document doc = null;

			try {
				dBuilder = dbFactory.newDocumentBuilder();
				URI uri = url.toURI();
				doc = dBuilder.parse(uri.toString());
				doc.getDocumentElement().normalize();
			} catch (Exception ex) {
				// Any parse failure, including a missing resource, is wrapped with this contract
				// and an empty service name.
				throw new DSAServiceException(this, "",
						"Parsing ServerManagerDescription Occured an Exception",
						ex);
			}

			for (Element service : XmlUtil.selectElements(
					doc.getDocumentElement(), "Service")) {
				// Each value comes from the Property child whose Name attribute matches, with
				// surrounding whitespace trimmed.
				String method = XmlUtil.selectElementByAttribute(service,
						"Property", "Name", "Method").getTextContent().trim();
				String reqSDDL = XmlUtil.selectElementByAttribute(service,
						"Property", "Name", "RequestSDDL").getTextContent()
						.trim();
				String rspSDDL = XmlUtil.selectElementByAttribute(service,
						"Property", "Name", "ResponseSDDL").getTextContent()
						.trim();
				String usage = XmlUtil.selectElementByAttribute(service,
						"Property", "Name", "Usage").getTextContent().trim();
				String classname = XmlUtil.selectElementByAttribute(service,
						"Property", "Name", "ClassName").getTextContent()
						.trim();
				// The five values become a generated service definition string, which is stored on
				// the ServiceEntity.
				String sdefine = createDefaultServiceFile(classname, method,
						usage, reqSDDL, rspSDDL);
				String sname = service.getAttribute("Name");
				// The Name attribute is split into a short name and a full name. getService later
				// finds the service by that full name.
				ServiceNameParser snp = new ServiceNameParser(sname);
				ServiceEntity s = new ServiceEntity(snp.getName(),
						snp.getFullname(), sdefine);
				_handler.addService(s);
			}

			// Init recursive package.
			_rp = new RecursivePackage(_handler);
		}
	}

	@Override
	public Element getConfigElement() {
		return null;
	}

	@Override
	public String getConfigString() {
		return null;
	}

	@Override
	public Element getResourceElement() {
		return null;
	}

	@Override
	public String getResourceString() {
		return null;
	}

	@Override
	public String getUpdateInfo() {
		return "";
	}

	@Override
	public boolean isDefaultContract() {
		return true;
	}

	@Override
	public ICertificate authenticate(Element securityToken, String location)
			throws Exception {
		// 依目前的 SMAuthentication 驗證 (AuthHelper 的快取在 Server 重新載入時清除)，
		// 讓 LoadBalance.AddManagerUser 等寫入設定的帳號在重新載入後生效。
		return AuthHelper.authenticate(this, Server.getSMAuthSetup(), securityToken,
				location);
	}

	@Override
	public ICertificate authenticate(IServiceContext context) throws Exception {
		// The token is the SecurityToken child of the request header, and the location is the
		// client's IPAddress entry. A null IPAddress value throws NullPointerException before
		// authentication.
		Element header = context.getDSRequest().getHeader();
		Element securityToken = XmlUtil
				.selectElement(header, "SecurityToken");
		String location = context.getClientInfo().get("IPAddress")
				.toString();

		return authenticate(securityToken, location);
	}

	@Override
	public IBatchProvider getBatchProvider() {
		return null;
	}

	@Override
	public String getName() {
		return "sm";
	}

	@Override
	public IResourceProvider getResources() {
		return null;
	}

	@Override
	public IService getService(String serviceFullname) {
		// These three exact, case-sensitive names are checked first and bypass the package
		// handler. Each maps to a method of the core DSBaseManager class, for example
		// "DS.Service.ListServices" runs listService30.
		if (serviceFullname.equals("DS.Base.Connect"))
			return DefaultService.createDefaultService(
					"ischool.dsa.coreservices.DSBaseManager", "connect");

		if (serviceFullname.equals("DS.Base.ListServices"))
			return DefaultService.createDefaultService(
					"ischool.dsa.coreservices.DSBaseManager", "listServices");

		if (serviceFullname.equals("DS.Service.ListServices"))
			return DefaultService.createDefaultService(
					"ischool.dsa.coreservices.DSBaseManager", "listService30");

		// Any other name must have come from the description file. An unknown name raises
		// ServiceNotFound rather than returning null.
		ServiceEntity s = _handler.getService(serviceFullname);
		if (s == null)
			throw new DSAServerException(DSStatus.ServiceNotFound());
		else
			return DefaultService.createDefaultService(this, s);
	}

	@Override
	public ISessionManager getSessionManager() {
		return _sessionManager;
	}

	@Override
	public boolean hasUpdate() {
		return false;
	}

	@Override
	public IRecursivePackage listServices() {
		return _rp;
	}

	@Override
	public Connection newDefaultConnection() {
		return Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public Connection newDefaultConnection(boolean throwException) {
		return Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public void update() {

	}

	@Override
	public boolean enabled() {
		return true;
	}

	/**
	 * Being static and synchronized, calls are serialized across all instances. It builds a
	 * Service element holding a ServiceDescription with a Java.Method handler (class name, method
	 * name, empty Resources) and a Usage. Beside that it adds a ServiceHelp with a description and
	 * the request and response SDDL, then returns the tree as a string.
	 */
	private synchronized static String createDefaultServiceFile(String classname, String method, String usage,
			String reqSDDL, String rspSDDL) {
		Element service = XmlUtil.createElement("Service");

		Element sd = XmlUtil.addElement(service, "ServiceDescription");

		// Add Handler
		Element handler = XmlUtil.addElement(sd, "Handler");
		handler.setAttribute("ExecType", "Java.Method");
		XmlUtil.addElement(handler, "ClassName", classname);
		XmlUtil.addElement(handler, "MethodName", method);
		XmlUtil.addElement(handler, "Resources");

		// Add Usage
		XmlUtil.addElement(sd, "Usage", usage);

		// Add ServiceHelp
		Element sh = XmlUtil.addElement(service, "ServiceHelp");
		// The usage text appears twice, as the Usage and as the help Description.
		XmlUtil.addElement(sh, "Description", usage);
		XmlUtil.addElement(sh, "RequestSDDL", reqSDDL);
		XmlUtil.addElement(sh, "ResponseSDDL", rspSDDL);

		return XmlHelper.convertToString(service, true);
	}

	/**
	 * Returns the manager built from Authentication/Basic. It is offered on this class only, not
	 * through the contract interface.
	 */
	public IAccountManager getAccountManager() {
		return _accountManager;
	}

	@Override
	public String getApplicationName() {
		return "manager";
	}

	@Override
	public CertificateSetup getCertificateSetup() {
		Element e = XmlUtil.selectElement(this.getConfigElement(),
				"CertificateProvider");
		return new CertificateSetup(e);
	}

	@Override
	public boolean allowUDT() {
		return false;
	}

	@Override
	public String getParentContractName() {
		return "";
	}

	@Override
	public boolean isVisiable() {
		return false;
	}

	@Override
	public String getUsage() {
		return "A default contract of every DSA server. This contract provides management services for DSA.";
	}
}
