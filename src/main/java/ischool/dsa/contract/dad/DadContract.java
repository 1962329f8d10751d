/*
 * Builds a fixed service catalogue once, in the constructor, from the bundled DadDescription.xml,
 * and serves it through listServices and getService. The constructor registers the root and Public
 * packages, then one ServiceEntity per Service element, and finally wraps the handler in a
 * RecursivePackage. authenticate builds a throwaway Enhanced configuration for each call, with one
 * user named dad whose public key is read from the DSNS info contract URL. Most other contract
 * members return constants, empty strings or null.
 */
package ischool.dsa.contract.dad;

import ischool.dsa.contract.IContract;
import ischool.dsa.contract.info.InfoContract;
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
import ischool.dsa.security.BuildInEnhanced;
import ischool.dsa.security.Certificate;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.agent.NoneSessionAgent;
import ischool.dsa.server.Server;
import ischool.dsa.service.DefaultService;
import ischool.dsa.service.DefaultServiceEnum;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.ServiceNameParser;
import ischool.dsa.utility.XmlUtil;

import java.net.URI;
import java.net.URL;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A default contract of every application. Provides services for the DSA
 * Application Directory (DAD).
 */
public class DadContract implements IContract {

	public static final String DAD_CONTRACT_NAME = "dad";

	/**
	 * Created once at the end of the constructor from _handler and returned unchanged by
	 * listServices, so services added to _handler later would not appear in it.
	 */
	private RecursivePackage _rp;

	/**
	 * Holds the two packages and every described service; getService falls back to it when the
	 * name is not a built-in default service.
	 */
	private PackageHandler _handler;

	private String _appName = "";

	public DadContract(String appName) {
		_appName = appName;
		// The field has no initializer, so it is always null here and this block runs for every
		// new instance.
		if (_handler == null) {
			_handler = new PackageHandler();

			// Both packages are registered before the loop adds any service.
			_handler.addPackage(new PackageEntity(PackageHandler.ROOT_PACKAGE_NAME, PackageHandler.ROOT_PACKAGE_NAME));
			_handler.addPackage(new PackageEntity("Public", "Public"));

			// Create description document(DAD) to get contract description or
			// service description.
			URL url = DadContract.class.getResource("DadDescription.xml");
			// Create DocumentBuilderFactory
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			Document document = null;
			try {
				// Create DocumentBuilder with default configuration
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Parse XML of Description
				URI uri = url.toURI();
				// If the resource is not on the classpath, url is null and url.toURI() throws
				// inside this try, so the failure surfaces as the DSAServiceException below.
				document = builder.parse(uri.toString());
				document.getDocumentElement().normalize();
			} catch (Exception ex) {
				throw new DSAServiceException(this, "",
						"Parsing DadDescription Occured an Exception", ex);
			}

			// Register every Service element of the description.
			for (Element serviceElement : XmlUtil.selectElements(
					document.getDocumentElement(), "Service")) {
				// Each value comes from the Property child whose Name attribute matches, trimmed
				// of surrounding whitespace.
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

				// The six values are combined by InfoContract into the definition text stored with
				// the service.
				String definition = InfoContract.createDefaultServiceFile(
						className, methodName, usage, reqSDDL, rspSDDL,
						defaultResponseType);

				// The Name attribute is split by ServiceNameParser into a short name and a full
				// name; getService later looks services up by full name.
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
	public String getName() {
		return DAD_CONTRACT_NAME;
	}

	@Override
	public String getUsage() {
		return "A default contract of every application. This "
				+ "contract provides services for DSA Application Directory"
				+ "(DAD) to synchronized or testing..";
	}

	@Override
	public ICertificate authenticate(IServiceContext context) throws Exception {
		// The client IP becomes the location; if the IPAddress entry is absent, String.valueOf
		// yields the text "null".
		return authenticate(context.getDSRequest().getSecurityToken(),
				String.valueOf(context.getClientInfo().get("IPAddress")));
	}

	@Override
	public ICertificate authenticate(Element securityToken, String location)
			throws Exception {
		// The configuration is rebuilt and a fresh BuildInEnhanced is initialised on every call,
		// so no authenticator state carries over between requests.
		Element config = XmlUtil.createElement("Enhanced");
		config.setAttribute("Enabled", "true");
		Element uiStorage = XmlUtil.addElement(config, "UserInfoStorage");
		uiStorage.setAttribute("Type", "xml");
		Element userElement = XmlUtil.addElement(uiStorage, "User");
		userElement.setAttribute("Name", "dad");
		Element pkElement = XmlUtil.addElement(userElement, "PublicKey",
				Server.getDsnsURL() + "/info/Public.GetApplicationPublicKey");
		pkElement.setAttribute("SourceType", "URL");
		BuildInEnhanced b = new BuildInEnhanced();
		b.init(this, config);
		IUserInfo userInfo = b.authenticate(securityToken, location);
		ISessionAgent sessionAgent = new NoneSessionAgent();
		// The certificate records the Enhanced scheme and carries a NoneSessionAgent.
		return new Certificate(userInfo, "Enhanced", sessionAgent);
	}

	@Override
	public IService getService(String fullname) {
		// Built-in default services are matched first, so a described service with the same full
		// name is never returned.
		DefaultServiceEnum dse = DefaultServiceEnum.findService(fullname);

		if (dse != null)
			return dse.getService();

		ServiceEntity s = _handler.getService(fullname);

		// An unknown name is reported as ServiceNotFound rather than returning null.
		if (s == null)
			throw new DSAServerException(DSStatus.ServiceNotFound());

		return DefaultService.createDefaultService(this, s);
	}

	@Override
	public boolean hasUpdate() {
		return false;
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public void update() {
	}

	@Override
	public Connection newDefaultConnection() {
		// The connection request is tagged with this class's name plus the method name.
		return Server.getServerHandler().getServerConnection(
				getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public Connection newDefaultConnection(boolean throwException) {
		// The throwException argument is not consulted, so this overload behaves exactly like the
		// one above.
		return Server.getServerHandler().getServerConnection(
				getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public IBatchProvider getBatchProvider() {
		// This contract supplies no batch provider, resources or session manager, so callers of
		// these three getters must handle null.
		return null;
	}

	@Override
	public IResourceProvider getResources() {
		return null;
	}

	@Override
	public ISessionManager getSessionManager() {
		return null;
	}

	@Override
	public IRecursivePackage listServices() {
		return _rp;
	}

	@Override
	public String getUpdateInfo() {
		return "";
	}

	@Override
	public String getApplicationName() {
		return _appName;
	}

	@Override
	public CertificateSetup getCertificateSetup() {
		// Each call returns a new CertificateSetup instance.
		return new CertificateSetup();
	}

	@Override
	public boolean allowUDT() {
		return false;
	}

	@Override
	public String getParentContractName() {
		return "";
	}

}
