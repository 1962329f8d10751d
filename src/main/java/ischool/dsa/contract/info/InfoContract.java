/*
 * Builds a fixed contract named "info" whose services are read from an InfoDescription.xml
 * resource beside the class. The constructor parses that resource and turns each Service element
 * into a generated service definition through createDefaultServiceFile. It registers the services
 * in a PackageHandler and wraps the handler in the RecursivePackage that listServices returns.
 * getService checks DefaultServiceEnum first and only then the handler. Both authenticate
 * overloads ignore their arguments and issue a "Public" certificate with a NoneSessionAgent, while
 * most other accessors return null, empty strings or constant flags.
 */
package ischool.dsa.contract.info;

import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.core.services.RecursivePackage;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.security.BuildInPublic;
import ischool.dsa.security.Certificate;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.agent.NoneSessionAgent;
import ischool.dsa.server.Server;
import ischool.dsa.service.DefaultService;
import ischool.dsa.service.DefaultServiceEnum;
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
 * A default and public contract of every application. This contract provides public informations of this application.
 *
 */
public class InfoContract implements IPhysicalContract {

	/**
	 * Value returned by getName; callers can compare against it without an instance.
	 */
	public static final String INFO_CONTRACT_NAME = "info";

	/**
	 * Built once, after every service is registered; listServices hands this same instance to each
	 * caller.
	 */
	private RecursivePackage _rp;

	/**
	 * Holds the package and service entities that getService falls back to when a name is not a
	 * built-in default service.
	 */
	private PackageHandler _handler;

	private String _appName = "";

	public InfoContract(String appName) {
		_appName = appName;
		// _handler has no initializer, so this branch runs on every construction.
		if (_handler == null) {
			_handler = new PackageHandler();

			// The root package and the "Public" package are added before any service entity is
			// registered.
			_handler.addPackage(new PackageEntity(PackageHandler.ROOT_PACKAGE_NAME, PackageHandler.ROOT_PACKAGE_NAME));
			_handler.addPackage(new PackageEntity("Public", "Public"));

			// Create description document(INFO) to get contract description or
			// service description.
			URL url = InfoContract.class.getResource("InfoDescription.xml");
			// Create DocumentBuilderFactory
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Stays null only when parsing fails, and then the catch throws, so the loop below
			// never reads a null document.
			Document document = null;
			try {
				// Create DocumentBuilder with default configuration
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Parse XML of Description
				URI uri = url.toURI();
				// If the resource is absent, url is null and url.toURI() throws a
				// NullPointerException, which the catch below wraps like any parse error.
				document = builder.parse(uri.toString());
				document.getDocumentElement().normalize();
			} catch (Exception ex) {
				// Any failure here aborts construction, so no InfoContract exists with a partly
				// filled handler.
				throw new DSAServiceException(this, "",
						"Parsing InfoDescription Occured an Exception", ex);
			}

			// Register every Service element of the description.
			for (Element serviceElement : XmlUtil.selectElements(
					document.getDocumentElement(), "Service")) {
				// Each of the six values comes from the Property child whose Name attribute
				// matches, with surrounding whitespace trimmed.
				String methodName = XmlUtil.selectElementByAttribute(
						serviceElement, "Property", "Name", "Method")
						.getTextContent().trim();
				String reqSDDL = XmlUtil.selectElementByAttribute(
						serviceElement, "Property", "Name", "RequestSDDL")
						.getTextContent().trim();
				String rspSDDL = XmlUtil.selectElementByAttribute(
						serviceElement, "Property", "Name", "ResponseSDDL")
						.getTextContent().trim();
				String usage = XmlUtil.selectElementByAttribute(serviceElement,
						"Property", "Name", "Usage").getTextContent().trim();
				String className = XmlUtil.selectElementByAttribute(
						serviceElement, "Property", "Name", "ClassName")
						.getTextContent().trim();
				String defaultResponseType = XmlUtil.selectElementByAttribute(
						serviceElement, "Property", "Name",
						"DefaultResponseType").getTextContent().trim();
				// The generated XML string becomes the definition stored with the service entity,
				// in place of a service file on disk.
				String definition = createDefaultServiceFile(className,
						methodName, usage, reqSDDL, rspSDDL,
						defaultResponseType);

				// The Service element's Name attribute is split by ServiceNameParser into the
				// short name and full name the entity is stored under.
				String serviceName = serviceElement.getAttribute("Name");
				ServiceNameParser snp = new ServiceNameParser(serviceName);
				ServiceEntity service = new ServiceEntity(snp.getName(),
						snp.getFullname(), definition);
				_handler.addService(service);
			}

			_rp = new RecursivePackage(_handler);
		}
	}

	@Override
	public Element getConfigElement() {
		// Null here also feeds getCertificateSetup, which selects CertificateProvider from this
		// element.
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
		// Constant false, unlike the constant true from enabled.
		return false;
	}

	@Override
	public ICertificate authenticate(Element securityToken, String location)
			throws Exception {
		// The built-in public authenticator is initialized with this contract and a null second
		// argument, then asked to authenticate with two nulls, so no token data reaches it.
		BuildInPublic b = new BuildInPublic();
		b.init(this, null);
		IUserInfo userInfo = b.authenticate(null, null);
		ISessionAgent sessionAgent = new NoneSessionAgent();
		return new Certificate(userInfo, "Public", sessionAgent);
	}

	@Override
	public ICertificate authenticate(IServiceContext context) throws Exception {
		BuildInPublic b = new BuildInPublic();
		b.init(this, null);
		IUserInfo userInfo = b.authenticate(null, null);
		ISessionAgent sessionAgent = new NoneSessionAgent();
		return new Certificate(userInfo, "Public", sessionAgent);
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public String getApplicationName() {
		return _appName;
	}

	@Override
	public IBatchProvider getBatchProvider() {
		return null;
	}

	@Override
	public String getName() {
		return INFO_CONTRACT_NAME;
	}

	@Override
	public IResourceProvider getResources() {
		return null;
	}

	@Override
	public IService getService(String fullname) {
		// Built-in default services take precedence, so a fullname known to DefaultServiceEnum
		// never reaches the handler.
		DefaultServiceEnum dse = DefaultServiceEnum.findService(fullname);

		if (dse != null)
			return dse.getService();

		ServiceEntity s = _handler.getService(fullname);

		// An unknown name raises a ServiceNotFound status instead of returning null.
		if (s == null)
			throw new DSAServerException(DSStatus.ServiceNotFound());

		// A new service object is created from the stored entity on every lookup.
		return DefaultService.createDefaultService(this, s);
	}

	@Override
	public ISessionManager getSessionManager() {
		return null;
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
		// Both overloads ignore throwException and request a connection tagged with the runtime
		// class name plus ".newDefaultConnection", e.g.
		// "ischool.dsa.contract.info.InfoContract.newDefaultConnection" for this class.
		return Server.getServerHandler().getServerConnection(
				getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public Connection newDefaultConnection(boolean throwException) {
		return Server.getServerHandler().getServerConnection(
				getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public void update() {
		
	}

	/**
	 * Produces a Service root holding ServiceDescription (a Handler plus Usage) and ServiceHelp
	 * (Description, RequestSDDL, ResponseSDDL); usage is written twice, as Usage and as the help
	 * Description.
	 */
	public static String createDefaultServiceFile(String className,
			String methodName, String usage, String reqSDDL, String rspSDDL,
			String defaultResponseType) {

		// Create Service element as root.
		Element service = XmlUtil.createElement("Service");
		// Create ServiceDescription element.
		Element serviceDescription = XmlUtil.addElement(service,
				"ServiceDescription");
		// Create Handler element.
		Element handler = XmlUtil.addElement(serviceDescription, "Handler");

		// Set attributes of Handler
		handler.setAttribute("ExecType", "Java.Method");
		// ExecType is always "Java.Method", and MandatoryResponseType is always empty, so only the
		// default response type varies per service.
		handler.setAttribute("DefaultResponseType", defaultResponseType);
		handler.setAttribute("MandatoryResponseType", "");

		// Add elements of Handler
		XmlUtil.addElement(handler, "ClassName", className);
		XmlUtil.addElement(handler, "MethodName", methodName);
		// An empty Resources element is added, so no handler resources are declared.
		XmlUtil.addElement(handler, "Resources");

		// Integrate ServiceDescription
		XmlUtil.addElement(serviceDescription, "Usage", usage);

		// Create ServiceHelp element.
		Element serviceHelp = XmlUtil.addElement(service, "ServiceHelp");

		// Integrate ServiceHelp
		XmlUtil.addElement(serviceHelp, "Description", usage);
		XmlUtil.addElement(serviceHelp, "RequestSDDL", reqSDDL);
		XmlUtil.addElement(serviceHelp, "ResponseSDDL", rspSDDL);

		return XmlHelper.convertToString(service, true);
	}

	@Override
	public CertificateSetup getCertificateSetup() {
		// getConfigElement returns null for this contract, so the CertificateProvider lookup is
		// made against null.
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
		return "A default and public contract of every application. This "
				+ "contract provides public informations of this application.";
	}

}
