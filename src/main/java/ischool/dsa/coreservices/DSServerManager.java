/*
 * Exposes server administration operations as document services. Each public method reads its
 * parameters from the XML request content, rejects missing names with a DSAServiceException, and
 * then either works on the applications already loaded in Server or opens a server database
 * connection, builds an IServerManager on it and closes the connection in a finally block. A few
 * operations manage the transaction themselves: they switch autocommit off, then commit or roll
 * back, and restore autocommit before releasing the connection. Component and application
 * deployment download XML descriptors and files into WEB-INF/deploy under the server root. These
 * steps run in static synchronized methods, so concurrent deployments are serialized on the class
 * lock.
 */
package ischool.dsa.coreservices;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.manager.DSManagerProvider;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.ApplicationEntity;
import ischool.dsa.manager.server.ContractEntity;
import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.server.Server;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.PackageNameParser;
import ischool.dsa.utility.Path;
import ischool.dsa.utility.ServiceNameParser;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.http.Downloader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class DSServerManager extends DocumentService {
	/**
	 * Renames the display name of loaded applications without touching the database. An entry is
	 * skipped entirely, and not counted, when the new name already matches ignoring case. Total
	 * counts entries whose application is unknown plus those that were changed, and Effect counts
	 * only the changes. Example: one unchanged, one changed and one unknown entry give Total 2 and
	 * Effect 1.
	 */
	public void setApplicationNames() {
		Element req = request.getContent();
		int total = 0;
		int effect = 0;
		for (Element appElement : XmlUtil.selectElements(req, "DSAApplication")) {
			String name = appElement.getAttribute("Name");
			String appName = appElement.getAttribute("ApplicationName");
			IApplication app = Server.getApplication(name);
			// An unknown Name falls through to total++ without changing anything, so Total can
			// exceed Effect even when nothing failed.
			if (app != null) {
				String currentName = app.getApplicationName();
				if (appName.equalsIgnoreCase(currentName))
					continue;
				app.setApplicationName(appName);
				effect++;
			}
			total++;
		}
		Element rsp = XmlUtil.createElement("Result");
		XmlUtil.addElement(rsp, "Total", String.valueOf(total));
		XmlUtil.addElement(rsp, "Effect", String.valueOf(effect));
		response.setContent(rsp);
	}

	public void createApplication() {
		Element req = request.getContent();
		Element appElement = XmlUtil.selectElement(req, "Application");
		String appName = appElement.getAttribute("Name");
		if (appName.equals(""))
			throw new DSAServiceException("Create Application", "", "Application Name 不可空白");
		// Config and Resource are the first child elements of the Property elements whose Name
		// attribute is Config and Resource, not the Property elements themselves.
		Element configProperty = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Config");
		Element resrceProperty = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Resource");
		Element config = XmlUtil.selectFirstElement(configProperty);
		Element resrce = XmlUtil.selectFirstElement(resrceProperty);
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".createApplication");
		IServerManager sm = DSManagerProvider.createServerManager(connection);

		// Only a DSAServiceException reports the connection as faulty before it is rethrown; any
		// other exception goes straight to the finally block, which closes the connection in every
		// case.
		try {
			sm.createApplication(appName, config, resrce);
		} catch (DSAServiceException ex) {
			Server.getServerHandler().onServerConnectionError(connection);
			throw ex;
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void createContract() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		if (appName.equals(""))
			throw new DSAServiceException("Create Contract", "", "Application Name 不可空白");
		Element element = XmlUtil.selectElement(req, "Contract");
		String name = element.getAttribute("Name");
		if (name.equals(""))
			throw new DSAServiceException("Create Contract", "", "Contract Name 不可空白");
		// Uses the same Property layout as createApplication, plus an optional DefaultContract
		// property whose text must be exactly "true" (case-sensitive) to mark the new contract as
		// default.
		Element configProperty = XmlUtil.selectElementByAttribute(element, "Property", "Name", "Config");
		Element resrceProperty = XmlUtil.selectElementByAttribute(element, "Property", "Name", "Resource");
		Element defaultProperty = XmlUtil.selectElementByAttribute(element, "Property", "Name", "DefaultContract");
		Element config = XmlUtil.selectFirstElement(configProperty);
		Element resrce = XmlUtil.selectFirstElement(resrceProperty);
		boolean defaultContract = false;
		if (defaultProperty != null)
			defaultContract = defaultProperty.getTextContent().equals("true");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".createContract");
		IServerManager sm = DSManagerProvider.createServerManager(connection);
		// Unlike createApplication, this catches every exception so the handler is told about any
		// failure before the exception is rethrown unchanged.
		try {
			sm.createContract(appName, name, config, resrce, defaultContract);
		} catch (Exception ex) {
			Server.getServerHandler().onServerConnectionError(connection);
			throw ex;
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Copies a service definition from one loaded application and contract to another, even across
	 * applications. The source definition is read from the in-memory Server state, not from the
	 * database. The target service is created if missing, or overwritten if present.
	 */
	public void copyService() {
		Element req = request.getContent();
		Element fromElement = XmlUtil.selectElement(req, "From");
		Element toElement = XmlUtil.selectElement(req, "To");
		// Every structural and lookup check happens before a connection is taken, so a rejected
		// request never holds a database connection. The numeric codes 001 to 013 identify which
		// check failed.
		if (fromElement == null)
			throw new DSAServiceException("CopyService", "001", "缺少 From 節點");
		if (toElement == null)
			throw new DSAServiceException("CopyService", "002", "缺少 To 節點");

		String fromAppName = XmlUtil.getElementText(fromElement, "ApplicationName");
		String fromContractName = XmlUtil.getElementText(fromElement, "ContractName");
		String fromServiceName = XmlUtil.getElementText(fromElement, "ServiceName");

		String toAppName = XmlUtil.getElementText(toElement, "ApplicationName");
		String toContractName = XmlUtil.getElementText(toElement, "ContractName");
		String toServiceName = XmlUtil.getElementText(toElement, "ServiceName");

		if (fromAppName.isEmpty())
			throw new DSAServiceException("CopyService", "003", "缺少 From/Application 節點");
		if (fromContractName.isEmpty())
			throw new DSAServiceException("CopyService", "004", "缺少 From/ContractName 節點");
		if (fromServiceName.isEmpty())
			throw new DSAServiceException("CopyService", "005", "缺少 From/ServiceName 節點");

		if (toAppName.isEmpty())
			throw new DSAServiceException("CopyService", "006", "缺少 To/Application 節點");
		if (toContractName.isEmpty())
			throw new DSAServiceException("CopyService", "007", "缺少 To/ContractName 節點");
		if (toServiceName.isEmpty())
			throw new DSAServiceException("CopyService", "008", "缺少 To/ServiceName 節點");

		IApplication app = Server.getApplication(fromAppName);
		if (app == null)
			throw new DSAServiceException("CopyService", "009", "From Application 不存在 : " + fromAppName);
		IContract c = app.getContract(fromContractName);
		if (c == null)
			throw new DSAServiceException("CopyService", "010", "From Contract 不存在 : " + fromContractName);
		IService fromService = c.getService(fromServiceName);
		if (fromService == null)
			throw new DSAServiceException("CopyService", "011", "Service Doesn't exist : " + fromServiceName);

		IApplication toApp = Server.getApplication(toAppName);
		if (toApp == null)
			throw new DSAServiceException("CopyService", "012", "To Application 不存在 : " + toAppName);
		IContract toContract = toApp.getContract(toContractName);
		if (toContract == null)
			throw new DSAServiceException("CopyService", "013", "To Contract 不存在 : " + toContractName);
		// toService may be null. That case is legal and selects creation instead of overwriting
		// below.
		IService toService = toContract.getService(toServiceName);

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".copyService");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			if (toService == null)
				sm.createService(toAppName, toContractName, toServiceName, fromService.getDefinition());
			else
				sm.setServiceDefinition(toAppName, toContractName, toServiceName, fromService.getDefinition());
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Creates a package and, through the parser, every full name it enumerates for that package.
	 * Names already in the listed tree are skipped, so repeating the call with the same name
	 * creates nothing new.
	 */
	public void createPackage() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String packageName = XmlUtil.getElementText(req, "PackageName");
		if (appName.equals(""))
			throw new DSAServiceException("Create Package", "", "Application Name 不可空白");
		if (contractName.equals(""))
			throw new DSAServiceException("Create Package", "", "Contract Name 不可空白");
		if (packageName.equals(""))
			throw new DSAServiceException("Create Package", "", "Package Name 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".createPackage");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			// The tree is listed once before the loop. Packages created inside the loop are not
			// added to this snapshot, so the check relies on the parser not enumerating the same
			// full name twice.
			IRecursivePackage rp = sm.listServices(appName, contractName);
			PackageNameParser pnp = new PackageNameParser(packageName);
			for (PackageNameParser sp : pnp.enumerateFullnames()) {
				if (rp.selectPackage(sp.getFullname()) == null)
					sm.createPackage(appName, contractName, sp.getFullname(), XmlUtil.createElement("Definition"));
			}
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Creates a service after making sure the packages enumerated from its name exist. The package
	 * step must come first so createService finds its containing package.
	 */
	public void createService() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String serviceName = XmlUtil.getElementText(req, "ServiceName");
		if (appName.equals(""))
			throw new DSAServiceException("Create Service", "", "Application Name 不可空白");
		if (contractName.equals(""))
			throw new DSAServiceException("Create Service", "", "Contract Name 不可空白");
		if (serviceName.equals(""))
			throw new DSAServiceException("Create Service", "", "Service Name 不可空白");
		// Unlike setServiceDefinition, the definition here is the Definition element itself, read
		// directly under the request root. It is not checked for null before being handed to the
		// manager.
		Element serviceDefinition = XmlUtil.selectElement(req, "Definition");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".createService");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			IRecursivePackage rp = sm.listServices(appName, contractName);
			ServiceNameParser snp = new ServiceNameParser(serviceName);
			PackageNameParser pnp = snp.getPackageNameParser();
			for (PackageNameParser sp : pnp.enumerateFullnames()) {
				if (rp.selectPackage(sp.getFullname()) == null)
					sm.createPackage(appName, contractName, sp.getFullname(), XmlUtil.createElement("Definition"));
			}
			sm.createService(appName, contractName, serviceName, serviceDefinition);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setServiceDefinition() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("SetServiceDefinition", "", "Application Name 不可空白");
		// 取出 ContractName 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("SetServiceDefinition", "", "Contract Name 不可空白");
		// The service name comes from the Name attribute of the Service element, not from a
		// ServiceName text element as in the other service calls.
		Element serviceElement = XmlUtil.selectElement(req, "Service");
		// 若 Service 節點為空值，拋出 Exception
		if (serviceElement == null)
			throw new DSAServiceException("SetServiceDefinition", "", "缺少 Service 節點");
		// 取出 ServiceName 欄位
		String serviceName = serviceElement.getAttribute("Name");
		// 若 Service 中 Name 屬性為空值，拋出 Exception
		if (serviceName.equals(""))
			throw new DSAServiceException("SetServiceDefinition", "", "Service 節點缺少 Name 屬性");
		// The definition stored is the first child of the Property element whose Name is
		// Definition. A missing property or an empty property both end in the null check below.
		Element propElement = XmlUtil.selectElementByAttribute(serviceElement, "Property", "Name", "Definition");
		Element serviceDefinition = XmlUtil.selectFirstElement(propElement);
		// 若 ServiceDefinition 為空值，拋出 Exception
		if (serviceDefinition == null)
			throw new DSAServiceException("SetServiceDefinition", "", "Service Definition 不可空白");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setServiceDefinition");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setServiceDefinition(appName, contractName, serviceName, serviceDefinition);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setContractConfig() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 ContractName 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 取出 Config 節點
		Element config = XmlUtil.selectElement(req, "Config");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Set Contract Config", "", "Application Name 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Set Contract Config", "", "Contract Name 不可空白");
		// 若 Config 節點為空值，拋出 Exception
		if (config == null)
			throw new DSAServiceException("Set Contract Config", "", "Contract Config 不可空白");

		// All three inputs are validated before the connection is opened, so bad input never
		// reaches the database layer.
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setContractConfig");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setContractConfig(appName, contractName, config);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setContractResource() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 ContractName 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 取出 Resources 節點
		Element resource = XmlUtil.selectElement(req, "Resources");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Set Contract Resources", "", "Application Name 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Set Contract Resources", "", "Contract Name 不可空白");
		// 若 Resources 節點為空值，拋出 Exception
		if (resource == null)
			throw new DSAServiceException("Set Contract Resources", "", "Contract Resources 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setContractResource");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setContractResource(appName, contractName, resource);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setApplicationConfig() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Config 節點
		Element config = XmlUtil.selectElement(req, "Config");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Set Application Config", "", "Application Name 不可空白");
		// 若 Config 節點為空值，拋出 Exception
		if (config == null)
			throw new DSAServiceException("Set Application Config", "", "Application Config 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setApplicationConfig");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setApplicationConfig(appName, config);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setApplicationResource() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Resources 節點
		Element resources = XmlUtil.selectElement(req, "Resources");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Set Application Resource", "", "Application Name 不可空白");
		// 若 Resources 節點為空值，拋出 Exception
		if (resources == null)
			throw new DSAServiceException("Set Application Resource", "", "Resources 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setApplicationResource");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setApplicationResource(appName, resources);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Replaces application parameters for each Application element that has a Name. Application
	 * elements without a Name, and Param elements without a Name, are skipped silently. The
	 * Succeed response is set inside the loop, so a request with no usable Application element
	 * leaves the response content unset.
	 */
	public void setApplicationParam() {
		Element req = request.getContent();
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setApplicationParam");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			for (Element element : XmlUtil.selectElements(req, "Application")) {
				String appName = element.getAttribute("Name");
				if (appName.isEmpty())
					continue;

				AppParamMap params = new AppParamMap(appName);
				for (Element paramElement : XmlUtil.selectElements(element, "Param")) {
					String paramName = paramElement.getAttribute("Name");
					// The value is the Param element's full text content, so nested text is
					// concatenated.
					String paramValue = paramElement.getTextContent();
					if( paramName.isEmpty() )
						continue;
					params.put(paramName, paramValue);
				}
				// Each application is written separately on the shared connection, with no
				// explicit commit or rollback here. An exception on a later application therefore
				// does not undo writes already made for earlier ones.
				sm.setApplicationParams(appName, params);

				Element rsp = XmlUtil.createElement("Succeed");
				response.setContent(rsp);
			}
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Returns parameters as Application/Param elements. An empty ApplicationName returns every
	 * application's map. Otherwise the single map is wrapped in a one-entry HashMap so both cases
	 * share the same output loop.
	 */
	public void getApplicationParam() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".getApplicationParam");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			HashMap<String, AppParamMap> appMaps = null;
			if (appName.isEmpty()) {
				appMaps = sm.getApplicationParams();
			} else {
				AppParamMap map = sm.getApplicationParams(appName);
				appMaps = new HashMap<String, AppParamMap>();
				appMaps.put(appName, map);
			}
			Element rsp = XmlUtil.createElement("Response");
			// HashMap iteration order is unspecified, so Application elements come out in no
			// guaranteed order.
			for (String key : appMaps.keySet()) {
				Element appElement = XmlUtil.addElement(rsp, "Application");
				appElement.setAttribute("Name", key);
				AppParamMap map = appMaps.get(key);
				for (String name : map.keySet()) {
					String value = map.get(name);
					Element paramElement = XmlUtil.addElement(appElement, "Param", value);
					paramElement.setAttribute("Name", name);
				}
			}
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Renames a service inside its package. The check below rejects moving a service between
	 * packages because only the last segment may differ.
	 */
	public void renameService() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Contract Name 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 取出 OriginalServiceName 欄位
		String originalServiceName = XmlUtil.getElementText(req, "OriginalServiceName");
		// 取出 NewServiceName 欄位
		String newServiceName = XmlUtil.getElementText(req, "NewServiceName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Rename Service", "", "Application Name 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Rename Service", "", "Contract Name 不可空白");
		// 若 OriginalServiceName 為空值，拋出 Exception
		if (originalServiceName.equals(""))
			throw new DSAServiceException("Rename Service", "", "OriginalServiceName 不可空白");
		// 若 NewServiceName 為空值，拋出 Exception
		if (newServiceName.equals(""))
			throw new DSAServiceException("Rename Service", "", "NewServiceName 不可空白");

		ServiceNameParser snp1 = new ServiceNameParser(originalServiceName);
		ServiceNameParser snp2 = new ServiceNameParser(newServiceName);
		// Both names are parsed before any connection is opened, so a cross-package rename is
		// refused without touching the database.
		if (!snp1.getPackageFullname().equals(snp2.getPackageFullname()))
			throw new DSAServiceException(this, "", "新Service名稱與舊名稱必須屬於同一個 Package");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".renameService");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.renameService(appName, contractName, originalServiceName, newServiceName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Only the name is validated here. Whether the application exists is left to the manager's
	 * removeApplication.
	 */
	public void removeApplication() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		if (appName.equals(""))
			throw new DSAServiceException("Remove Application", "", "Application Name 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".removeApplication");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.removeApplication(appName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void removeContract() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		if (appName.equals(""))
			throw new DSAServiceException("Remove Contract", "", "Application Name 不可空白");
		if (contractName.equals(""))
			throw new DSAServiceException("Remove Contract", "", "Contract Name 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".removeContract");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.removeContract(appName, contractName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * The current contract name is read from OriginalContractName, while setDefaultContract and
	 * removeContract read ContractName.
	 */
	public void renameContract() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Contract Name 欄位
		String contractName = XmlUtil.getElementText(req, "OriginalContractName");
		// 取出 NewContractName 欄位
		String newContractName = XmlUtil.getElementText(req, "NewContractName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Rename Contract", "", "Application Name 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Rename Contract", "", "OriginalContractName 不可空白");
		// 若 NewContractName 為空值，拋出 Exception
		if (newContractName.equals(""))
			throw new DSAServiceException("Rename Contract", "", "NewContractName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".renameContract");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.renameContract(appName, contractName, newContractName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setDefaultContract() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Contract Name 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Rename Contract", "", "Application Name 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Rename Contract", "", "ContractName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setDefaultContract");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setDefaultContract(appName, contractName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Bulk upsert of application entities. Every Application element is parsed into an
	 * ApplicationEntity before a connection is opened, so a blank Name anywhere aborts the whole
	 * batch before anything is written.
	 */
	public void setApplications() {
		ArrayList<ApplicationEntity> apps = new ArrayList<ApplicationEntity>();
		Element req = request.getContent();
		for (Element appElement : XmlUtil.selectElements(req, "Application")) {
			String name = appElement.getAttribute("Name");
			// Defaults used when the Config or Resource property is missing or has no child
			// element. The stored values are XML strings, not elements.
			String config = "<Config/>";
			String resource = "<Resources/>";

			if (name.equals(""))
				throw new DSAServiceException("Rename Contract", "", "Application Name 不可空白");

			Element configProperty = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Config");
			Element configElement = XmlUtil.selectFirstElement(configProperty);
			if (configElement != null)
				config = XmlHelper.convertToString(configElement);

			Element resourceProperty = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Resource");
			Element resourceElement = XmlUtil.selectFirstElement(resourceProperty);
			if (resourceElement != null)
				resource = XmlHelper.convertToString(resourceElement);

			Element enabledProperty = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Enabled");
			// Enabled defaults to true when the property is absent. When present, only "true" (any
			// case) enables, so "yes" or "1" disable the application.
			boolean enabled = true;
			if (enabledProperty != null)
				enabled = enabledProperty.getTextContent().equalsIgnoreCase("true");

			Date expiredDate = null;
			Element expiredDateProperty = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "ExpiredDate");
			// ExpiredDate stays null when the property is absent. When present, parsing is
			// delegated to Converter.toShortDate.
			if (expiredDateProperty != null)
				expiredDate = Converter.toShortDate(expiredDateProperty.getTextContent());

			ApplicationEntity app = new ApplicationEntity(name, resource, config, null, enabled, expiredDate);
			apps.add(app);
		}

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setApplication");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setApplications(apps);
			// Commits explicitly after the manager writes the whole list.
			DBConnectionProvider.commit(connection);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void removePackage() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String packageName = XmlUtil.getElementText(req, "PackageName");

		if (appName.equals(""))
			throw new DSAServiceException("Remove Package", "", "Application Name 不可空白");
		if (contractName.equals(""))
			throw new DSAServiceException("Remove Package", "", "ContractName 不可空白");
		if (packageName.equals(""))
			throw new DSAServiceException("Remove Package", "", "PackageName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".removePackage");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.removePackage(appName, contractName, packageName);
			// Commits explicitly after removal, as setApplications does. Most other single-step
			// operations here do not commit themselves.
			DBConnectionProvider.commit(connection);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void removeService() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String serviceName = XmlUtil.getElementText(req, "ServiceName");

		if (appName.equals(""))
			throw new DSAServiceException("Remove Service", "", "Application Name 不可空白");
		if (contractName.equals(""))
			throw new DSAServiceException("Remove Service", "", "ContractName 不可空白");
		if (serviceName.equals(""))
			throw new DSAServiceException("Remove Service", "", "ServiceName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".removeService");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.removeService(appName, contractName, serviceName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void renameApplication() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String newName = XmlUtil.getElementText(req, "NewName");

		if (appName.equals(""))
			throw new DSAServiceException("Rename Application", "", "ApplicationName 不可空白");
		if (newName.equals(""))
			throw new DSAServiceException("Rename Application", "", "NewName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".renameApplication");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.renameApplication(appName, newName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Deploys an application from an Application element inside one READ_COMMITTED transaction.
	 * The in-memory server state is reloaded only after the commit succeeds.
	 */
	public void deployApplication() {
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".deployApplication",
				Connection.TRANSACTION_READ_COMMITTED);
		Element req = request.getContent();
		Element appElement = XmlUtil.selectElement(req, "Application");
		// A failure to turn off autocommit is ignored, in which case the manager's statements run
		// in autocommit mode and the commit or rollback below has nothing left to act on.
		try {
			connection.setAutoCommit(false);
		} catch (SQLException ex) {
		}
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.deployApplication(appElement);
			ConnectionUtil.commit(connection);
		} catch (DSAServiceException ex) {
			DBConnectionProvider.rollback(connection);
			throw ex;
		} finally {
			// Autocommit must be restored before the connection is returned, otherwise later users
			// of the pooled connection would inherit manual-commit mode.
			resetAutoCommit(connection);
			Server.getServerHandler().closeServerConnection(connection);
		}
		// Placed after the try block, so it runs only when deployment did not throw. A failed
		// deploy leaves the loaded state unchanged.
		Server.update();
	}

	public void exportApplication() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");

		if (appName.equals(""))
			throw new DSAServiceException("Rename Application", "", "ApplicationName 不可空白");

		// The manager builds the Application element. This method only wraps it in a Response
		// element.
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".exportApplication");
		try {
			Element rsp = XmlUtil.createElement("Response");
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			Element appElement = sm.exportApplication(appName);
			XmlUtil.appendElement(rsp, appElement);
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Sets a contract's enabled flag. Enabled must be non-empty, but any value other than "true"
	 * (ignoring case) disables the contract. For example, "False", "no" and "1" all give false.
	 */
	public void setContractEnabled() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String enabledStr = XmlUtil.getElementText(req, "Enabled");

		if (appName.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "ApplicationName 不可空白");

		if (contractName.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "ContractName 不可空白");

		if (enabledStr.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "Enabled 不可空白");

		boolean enabled = enabledStr.equalsIgnoreCase("true");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setContractEnabled");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setContractEnabled(appName, contractName, enabled);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void setApplicationEnabled() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String enabledStr = XmlUtil.getElementText(req, "Enabled");

		if (appName.equals(""))
			throw new DSAServiceException("Set Application Enabled", "", "ApplicationName 不可空白");

		if (enabledStr.equals(""))
			throw new DSAServiceException("Set Application Enabled", "", "Enabled 不可空白");

		boolean enabled = enabledStr.equalsIgnoreCase("true");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setApplicationEnabled");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setApplicationEnabled(appName, enabled);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Sets or clears an application's expiry date. Both inputs are trimmed first, so a value of
	 * only spaces counts as empty.
	 */
	public void setApplicationExpiredDate() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName").trim();
		String edString = XmlUtil.getElementText(req, "ExpiredDate").trim();

		if (appName.isEmpty())
			throw new DSAServiceException("Set Application Enabled", "", "ApplicationName 不可空白");

		Date ed = null;
		// An empty date leaves ed null, which is passed to the manager as-is.
		if (!edString.isEmpty()) {
			// Dash separators are rewritten to slashes so that both separator styles parse with
			// the single pattern yyyy/MM/dd.
			if (edString.contains("-"))
				edString = edString.replace("-", "/");
			ed = Converter.toDate(edString, "yyyy/MM/dd");
		}

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setApplicationExpiredDate");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.setApplicationExpiredDate(appName, ed);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Reports the server clock twice from the same Calendar instant: as epoch milliseconds and as
	 * local time formatted to millisecond precision. The two values always describe the same
	 * moment.
	 */
	public void getServerTime() {
		Element rsp = XmlUtil.createElement("Response");
		Calendar c = Calendar.getInstance();
		XmlUtil.addElement(rsp, "TimeInMillis", String.valueOf(c.getTimeInMillis()));
		// A new SimpleDateFormat is created on each call, so no formatter instance is shared
		// between request threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		String time = df.format(c.getTime());
		XmlUtil.addElement(rsp, "DateTime", time);
		response.setContent(rsp);
	}

	/**
	 * ApplicationName and ContractName are passed through without validation. Their
	 * interpretation, including when they are empty, is left to the manager.
	 */
	public void testDefaultConnections() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".testDefaultConnections");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			Element rsp = sm.testDefaultConnections(appName, contractName);
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Reloads all server state and reports the elapsed wall-clock time in milliseconds. Example:
	 * t1 = 1000 and t2 = 1250 give Spend 250.
	 */
	public void reloadServer() {
		long t1 = Calendar.getInstance().getTimeInMillis();
		Server.update();
		long t2 = Calendar.getInstance().getTimeInMillis();
		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Spend", String.valueOf(t2 - t1));
		response.setContent(rsp);
	}

	/**
	 * Spend is measured from before the request is parsed. It therefore includes connection
	 * acquisition as well as the update-info renewal.
	 */
	public void reloadApplication() {
		long t1 = Calendar.getInstance().getTimeInMillis();
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");

		if (appName.equals(""))
			throw new DSAServiceException("Set Application Enabled", "", "ApplicationName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".reloadApplication");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.renewAppUpdateInfo(appName);
			long t2 = Calendar.getInstance().getTimeInMillis();
			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Spend", String.valueOf(t2 - t1));
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Same timing pattern as reloadApplication, at contract scope. The error labels mention Set
	 * Contract Enabled, but the check is only for blank names.
	 */
	public void reloadContract() {
		long t1 = Calendar.getInstance().getTimeInMillis();
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");

		if (appName.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "ApplicationName 不可空白");

		if (contractName.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "ContractName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".reloadContract");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.renewContractUpdateInfo(appName, contractName);
			long t2 = Calendar.getInstance().getTimeInMillis();
			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Spend", String.valueOf(t2 - t1));
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Lists application entities, optionally filtered to one name, each with Config, Resource,
	 * Enabled, ExpiredDate and Param properties. Parameters are fetched first into a name-keyed
	 * map, and then the entity list is walked once.
	 */
	public void listApplication() {
		Element req = request.getContent();
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		Element rsp = XmlUtil.createElement("Response");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".listApplication");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			HashMap<String, AppParamMap> appMaps = null;
			if (appName.isEmpty()) {
				appMaps = sm.getApplicationParams();
			} else {
				AppParamMap map = sm.getApplicationParams(appName);
				appMaps = new HashMap<String, AppParamMap>();
				appMaps.put(appName, map);
			}

			for (ApplicationEntity app : sm.listApplication()) {
				// An empty appName keeps every entity. Otherwise the match is exact and
				// case-sensitive, unlike setApplicationNames.
				if (!appName.isEmpty() && !appName.equals(app.getName()))
					continue;
				Element appElement = XmlUtil.addElement(rsp, "Application");
				appElement.setAttribute("Name", app.getName());
				appElement.setAttribute("UpdateInfo", app.getUpdateInfo());
				Element proElement = XmlUtil.addElement(appElement, "Property");
				proElement.setAttribute("Name", "Config");
				// Config and Resource are stored as XML strings on the entity and are parsed back
				// into elements here.
				Element config = XmlHelper.parseXml(app.getConfig());
				XmlUtil.appendElement(proElement, config);

				Element resElement = XmlUtil.addElement(appElement, "Property");
				resElement.setAttribute("Name", "Resource");
				Element resource = XmlHelper.parseXml(app.getResource());
				XmlUtil.appendElement(resElement, resource);

				Element enaElement = XmlUtil.addElement(appElement, "Property");
				enaElement.setAttribute("Name", "Enabled");
				enaElement.setTextContent(String.valueOf(app.enabled()));

				Element expElement = XmlUtil.addElement(appElement, "Property");
				expElement.setAttribute("Name", "ExpiredDate");
				expElement.setTextContent(app.getExpiredDate());

				Element paramElement = XmlUtil.addElement(appElement, "Property");
				paramElement.setAttribute("Name", "Param");
				Element paramAppElement = XmlUtil.addElement(paramElement, "Application");
				paramAppElement.setAttribute("Name", app.getName());
				AppParamMap map = appMaps.get(app.getName());
				// With no parameter map, the Param property keeps an empty Application element.
				// Because this continue is the loop's last step, it only skips adding Param
				// children.
				if( map == null ) continue;
				for (String key : map.keySet()) {
					String value = map.get(key);
					XmlUtil.addElement(paramAppElement, "Param", value).setAttribute("Name", key);
				}
			}
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
		// Set after the finally block. Any exception while building the response propagates before
		// this line, so no partial list is returned.
		response.setContent(rsp);
	}

	public void listServices() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Contract Name 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 取出 PackageName 欄位
		String packageName = XmlUtil.getElementText(req, "PackageName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "ApplicationName 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Set Contract Enabled", "", "ContractName 不可空白");

		// An empty package name is replaced with ".", which is passed to selectPackage as the
		// starting point for the listing.
		if (packageName.equals(""))
			packageName = ".";

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".listServices");
		IRecursivePackage rp = null;
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			// Only the listing needs the database. The connection is released before the package
			// is selected and serialized from the in-memory tree.
			rp = sm.listServices(appName, contractName);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
		if (rp == null)
			return;
		// If the package is not found, the response content is left unset instead of raising an
		// error.
		rp = rp.selectPackage(packageName);
		if (rp != null)
			response.setContent(rp.toXML());
	}

	public void getServerInfo() {
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".getServerInfo");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			response.setContent(sm.getServerInfo());
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void getApplicationInfo() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Get Application Info", "", "ApplicationName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".getApplicationInfo");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			response.setContent(sm.getApplicationInfo(appName));
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void getContractInfo() {
		Element req = request.getContent();
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Contract Name 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("Get Contract Info", "", "ApplicationName 不可空白");
		// 若 ContractName 為空值，拋出 Exception
		if (contractName.equals(""))
			throw new DSAServiceException("Get Contract Info", "", "ContractName 不可空白");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".getContractInfo");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			response.setContent(sm.getContractInfo(appName, contractName));
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Returns a service definition from the loaded Server state without opening a database
	 * connection. Recent changes appear here only after the application or contract has been
	 * reloaded.
	 */
	public void getServiceDefinition() {
		Element req = request.getContent();
		if (req == null)
			throw new DSAServiceException("GetServiceDefinition", "001", "Request Content can not be null.");
		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 取出 Contract Name 欄位
		String contractName = XmlUtil.getElementText(req, "ContractName");
		// 取出 ServiceName 欄位
		String serviceName = XmlUtil.getElementText(req, "ServiceName");

		if (appName.equals(""))
			throw new DSAServiceException("GetServiceDefinition", "001", "ApplicationName 不可空白");
		if (contractName.equals(""))
			throw new DSAServiceException("GetServiceDefinition", "001", "ContractName 不可空白");
		if(serviceName.isEmpty())
			throw new DSAServiceException("GetServiceDefinition", "001", "ServiceName 不可空白");

		IApplication app = Server.getApplication(appName);
		if (app == null)
			throw new DSAServiceException("GetServiceDefinition", "002", "Application 不存在 : " + appName);
		IContract c = app.getContract(contractName);
		if (c == null)
			throw new DSAServiceException("GetServiceDefinition", "002", "Contract 不存在 : " + contractName);
		IService service = c.getService(serviceName);
		if (service == null)
			throw new DSAServiceException("GetServiceDefinition", "002", "Service Doesn't exist : " + serviceName);

		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "ApplicationName", appName);
		XmlUtil.addElement(rsp, "ContractName", contractName);
		Element serviceElement = XmlUtil.addElement(rsp, "Service");
		serviceElement.setAttribute("Name", serviceName);
		Element propElement = XmlUtil.addElement(serviceElement, "Property");
		propElement.setAttribute("Name", "Definition");
		// The definition element is appended under Property Name="Definition", mirroring the
		// layout setServiceDefinition reads.
		XmlUtil.appendElement(propElement, service.getDefinition());
		response.setContent(rsp);
	}

	/**
	 * From and To are passed to the manager unchecked. Empty names and existing targets are
	 * handled, or rejected, by cloneApplication itself.
	 */
	public void cloneApplication() {
		Element req = request.getContent();
		String from = XmlUtil.getElementText(req, "From");
		String to = XmlUtil.getElementText(req, "To");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".cloneApplication");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.cloneApplication(from, to);
			Element rsp = XmlUtil.createElement("Succeed");
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * Triggers a component update. When the request names no Components URL, the server's
	 * configured URL and its own credentials replace the request's credentials as well. If no URL
	 * is found either way, the response is a NoAction element.
	 */
	public void deployComponent() {
		Element req = request.getContent();
		// EnforceUpdate falls back to false when the text is missing or not convertible.
		boolean enforceUpdate = Converter.toBoolean(XmlUtil.getElementText(req, "EnforceUpdate"), false);
		String componentUrl = XmlUtil.getElementText(req, "Components");
		String username = XmlUtil.getElementText(req, "UserName");
		String password = XmlUtil.getElementText(req, "Password");

		if (componentUrl.isEmpty()) {
			componentUrl = Server.getUpdateComponentURL();
			username = Server.getServerHandler().getUpdateComponentUser();
			password = Server.getServerHandler().getUpdateComponentPwd();
		}

		Element rsp = XmlUtil.createElement("NoAction");

		if (!componentUrl.isEmpty()) {
			// The URL element only labels the result. It is copied into the Result element's URL
			// attribute and is not used for downloading.
			String url = XmlUtil.getElementText(req, "URL");
			rsp = deployComponent(url, componentUrl, username, password, enforceUpdate);
		}

		response.setContent(rsp);
	}

	/**
	 * Triggers an application deployment from an AppDeploy descriptor. Sources are tried in order:
	 * the request's AppDeploy, then the server's configured URL and credentials, then a built-in
	 * default address.
	 */
	public void deployApp() {
		Element req = request.getContent();
		String appDeployUrl = XmlUtil.getElementText(req, "AppDeploy");
		String username = XmlUtil.getElementText(req, "UserName");
		String password = XmlUtil.getElementText(req, "Password");

		if (appDeployUrl.isEmpty()) {
			appDeployUrl = Server.getUpdateAppDeployURL();
			username = Server.getServerHandler().getUpdateAppDeployUser();
			password = Server.getServerHandler().getUpdateAppDeployPwd();
		}
		if (appDeployUrl.isEmpty()) {
			appDeployUrl = "http://updates.example/deploy/AppDeploy.xml";
		}

		String url = XmlUtil.getElementText(req, "URL");
		// The private deployApp swallows exceptions and returns null in that case, so the response
		// content may be null.
		Element rsp = deployApp(url, appDeployUrl, username, password);
		response.setContent(rsp);
	}

	/**
	 * Lists one application's contracts, optionally filtered to one contract name, with their
	 * Enabled, DefaultContract, Resource, Config and ContractInfo properties.
	 */
	public void listContract() {
		Element req = request.getContent();
		if (req == null)
			throw new DSAServiceException("ListContract", "001", "Request Content can not be null.");

		// 取出 Application Name 欄位
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		// 若 ApplicationName 為空值，拋出 Exception
		if (appName.equals(""))
			throw new DSAServiceException("ListContract", "001", "ApplicationName 不可空白");
		String contractName = XmlUtil.getElementText(req, "ContractName");

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".listContract");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			Element rsp = XmlUtil.createElement("Application");
			rsp.setAttribute("Name", appName);
			for (ContractEntity contract : sm.listContract(appName)) {
				if (!contractName.isEmpty() && !contractName.equals(contract.getName()))
					continue;
				Element contractElement = XmlUtil.addElement(rsp, "Contract");
				contractElement.setAttribute("Name", contract.getName());
				XmlUtil.addElement(contractElement, "Property", String.valueOf(contract.enabled())).setAttribute("Name", "Enabled");
				XmlUtil.addElement(contractElement, "Property", String.valueOf(contract.isDefaultContract())).setAttribute("Name",
						"DefaultContract");
				Element propElement = XmlUtil.addElement(contractElement, "Property");
				propElement.setAttribute("Name", "Resource");
				Element resourceElement = XmlHelper.parseXml(contract.getResource());
				XmlUtil.appendElement(propElement, resourceElement);
				propElement = XmlUtil.addElement(contractElement, "Property");
				propElement.setAttribute("Name", "Config");
				Element configElement = XmlHelper.parseXml(contract.getConfig());
				XmlUtil.appendElement(propElement, configElement);

				propElement = XmlUtil.addElement(contractElement, "Property");
				propElement.setAttribute("Name", "ContractInfo");
				// ContractInfo costs one extra manager call per contract, all on the same
				// connection.
				Element contractInfo = sm.getContractInfo(appName, contract.getName());
				XmlUtil.appendElement(propElement, contractInfo);
			}
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public void syncApplicationSetup() {
		Element req = request.getContent();
		Element fromElement = XmlUtil.selectElement(req, "From");
		// Reads the source name from From/ApplicationName. The From element is not checked for
		// presence before the text is read.
		String fromApp = XmlUtil.getElementText(fromElement, "ApplicationName");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".syncApplicationSetup");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			sm.syncApplicationSetup(fromApp);
			Element rsp = XmlUtil.createElement("Succeed");
			response.setContent(rsp);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	/**
	 * 取得環境效能評估。
	 * 依傳入的 Loop 建立指定數量的 Thread 同時執行，記錄全部執行完成所使用的時間。
	 * 同時也會從 Runtime 取得記憶體的相關資訊。
	 */
	public void evalEnviroment() {
		Element req = request.getContent();
		// KB defaults to 128 and Loop to 10 when missing or not convertible. Each thread receives
		// the same KB value.
		int kb = Converter.toInteger(XmlUtil.getElementText(req, "KB"), 128);
		int loop = Converter.toInteger(XmlUtil.getElementText(req, "Loop"), 10);
		long t1 = System.currentTimeMillis();
		ArrayList<Thread> ts = new ArrayList<Thread>();
		// All threads are started before any join, so the elapsed time measures them running
		// together rather than one after another.
		for (int i = 0; i < loop; i++) {
			Thread t = new Thread(new EvalItem(kb));
			ts.add(t);
			t.start();
		}

		Element rsp = XmlUtil.createElement("Response");
		try {
			for (Thread ta : ts) {
				ta.join();
			}
			long t2 = System.currentTimeMillis();
			XmlUtil.addElement(rsp, "CPUTest", String.valueOf(t2 - t1));
		} catch (Exception ex) {
			XmlUtil.addElement(rsp, "CPUTest", ex.getMessage());
		}

		// The three Runtime figures are in bytes and are read at three separate moments after the
		// threads finish.
		XmlUtil.addElement(rsp, "FreeMemory", String.valueOf(Runtime.getRuntime().freeMemory()));
		XmlUtil.addElement(rsp, "MaxMemory", String.valueOf(Runtime.getRuntime().maxMemory()));
		XmlUtil.addElement(rsp, "TotalMemory", String.valueOf(Runtime.getRuntime().totalMemory()));
		response.setContent(rsp);
	}

	/**
	 * Exports key pairs for loaded contracts. With no Target elements, every contract of every
	 * loaded application is included. Otherwise a contract is included only if some Target has
	 * both matching Application and Contract attributes.
	 */
	public void getContractKeyPair() {
		Element req = request.getContent();

		Element rsp = XmlUtil.createElement("KeyPairList");
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".getContractKeyPair");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(connection);
			List<Element> targets = XmlUtil.selectElements(req, "Target");

			for (IApplication app : Server.getServerHandler().listApplications()) {
				String appName = app.getName();
				for (IContract contract : app.getContracts()) {
					String contractName = contract.getName();

					if (targets.size() > 0) {
						boolean contains = false;
						for (Element target : targets) {
							// Both attributes must match exactly. A Target missing either
							// attribute matches no contract.
							if (target.getAttribute("Contract").equals(contractName) && target.getAttribute("Application").equals(appName)) {
								contains = true;
								break;
							}
						}
						if (!contains)
							continue;
					}

					Element e = sm.getContractKeyPair(appName, contractName);
					Element kpElement = XmlUtil.addElement(rsp, "KeyPair");
					kpElement.setAttribute("Application", appName);
					kpElement.setAttribute("Contract", contractName);
					XmlUtil.appendElement(kpElement, e);
				}
			}

		} catch (Exception ex) {
			throw new DSAServiceException("GetContractKeyPair", "001", ex.getMessage(), ex);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}

		response.setContent(rsp);
	}

	/**
	 * Imports key pairs in a single transaction. Each KeyPair element supplies Application and
	 * Contract attributes and its first child element as the key pair. If one import fails, every
	 * earlier import in the request is rolled back as well.
	 */
	public void setContractKeyPair() {
		Element req = request.getContent();
		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".setContractKeyPair");
		try {
			connection.setAutoCommit(false);
			IServerManager sm = DSManagerProvider.createServerManager(connection);

			for (Element kpElement : XmlUtil.selectElements(req, "KeyPair")) {
				String appName = kpElement.getAttribute("Application");
				String contractName = kpElement.getAttribute("Contract");
				Element kp = XmlUtil.selectFirstElement(kpElement);
				sm.setContractKeyPair(appName, contractName, kp);
			}

			connection.commit();
		} catch (Exception ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("GetContractKeyPair", "001", ex.getMessage(), ex);
		} finally {
			// resetAutoCommit also rolls back here. That is harmless after a successful commit and
			// ensures the pooled connection returns with autocommit on.
			resetAutoCommit(connection);
			Server.getServerHandler().closeServerConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Succeed");
		response.setContent(rsp);
	}

	/**
	 * Loads a class by name and runs one public no-argument method on a fresh instance that shares
	 * this call's raw context. With an empty URL, the thread's context class loader is used.
	 * Otherwise a URLClassLoader over that one URL is created with this class's loader as parent.
	 */
	public void invoke() {
		Element req = request.getContent();
		String url = req.getAttribute("URL");
		String className = req.getAttribute("Class");
		String methodName = req.getAttribute("Method");

		if (className.isEmpty())
			throw new DSAServiceException("Invoke", "", "Class attribute can not be empty.");

		if (methodName.isEmpty())
			throw new DSAServiceException("Invoke", "", "Method attribute can not be empty.");

		try {
			ClassLoader cl;
			if (url.isEmpty())
				cl = Thread.currentThread().getContextClassLoader();
			else {
				URL u = new URL(url);
				cl = new URLClassLoader(new URL[] { u }, DSServerManager.class.getClassLoader());
			}
			Class<?> c = cl.loadClass(className);
			// The class must have an accessible no-argument constructor and extend
			// DocumentService. A class that does not extend it fails this cast with a
			// ClassCastException, which none of the catch blocks below handle.
			DocumentService dc = (DocumentService) c.newInstance();
			// setUp must run before the method is invoked so that the target sees the same request
			// and response as this call.
			dc.setUp(getRawContext());
			Method m = dc.getClass().getMethod(methodName);
			m.invoke(dc);
		} catch (MalformedURLException ex) {
			throw new DSAServiceException("Invoke", "001", "MalformedURLException : " + url, ex);
		} catch (ClassNotFoundException ex) {
			throw new DSAServiceException("Invoke", "002", ex.getMessage(), ex);
		} catch (IllegalAccessException ex) {
			throw new DSAServiceException("Invoke", "003", ex.getMessage(), ex);
		} catch (InstantiationException ex) {
			throw new DSAServiceException("Invoke", "004", ex.getMessage(), ex);
		} catch (NoSuchMethodException ex) {
			throw new DSAServiceException("Invoke", "005", ex.getMessage(), ex);
		} catch (InvocationTargetException ex) {
			throw new DSAServiceException("Invoke", "006", ex.getMessage(), ex);
		}
	}

	private Element deployComponent(String url, String componentUrl, String username, String password, boolean enforceUpdate) {
		return deployComponent(Server.SERVER_ROOT, url, componentUrl, username, password, enforceUpdate);
	}

	/**
	 * Runs deployAppFile against this server's name and root. On any exception, it rolls back,
	 * reports the connection as faulty and returns null instead of a Result element.
	 */
	private Element deployApp(String url, String appDeployUrl, String username, String password) {
		Connection serverConnection = Server.getServerHandler().getServerConnection(getClass().getName() + ".deployApp");
		Element rsp = null;
		try {
			rsp = deployAppFile(Server.SERVER_NAME, Server.SERVER_ROOT, serverConnection, url, appDeployUrl, username, password);
		} catch (Exception ex) {
			ConnectionUtil.rollback(serverConnection);
			Server.getServerHandler().onServerConnectionError(serverConnection);
		} finally {
			Server.getServerHandler().closeServerConnection(serverConnection);
		}

		return rsp;
	}

	/**
	 * 連線回到 pool 前恢復 autocommit (未提交的部分先 rollback)。
	 */
	private static void resetAutoCommit(Connection connection) {
		ConnectionUtil.rollback(connection);
		try {
			// A failure to restore autocommit is ignored, and the connection is still closed by
			// the caller's finally block.
			connection.setAutoCommit(true);
		} catch (SQLException ex) {
		}
	}

	/**
	 * Makes sure a directory exists. File.mkdir creates only the last path segment, so the parent
	 * must already exist or creation fails with an exception.
	 */
	public static synchronized void createFolder(File file) {
		final String OS = System.getProperty("os.name").toLowerCase();
		if (!file.exists())
			if (!file.mkdir()) {
				throw new DSAServiceException("", "", "新建目錄失敗 : " + file.getAbsolutePath());
			}

		// 非 Windows 系統時設定資料夾的權限
		if (!(OS.contains("nt") || OS.contains("windows"))) {
			final String cmdStr = "chmod 766 " + file.getAbsolutePath();
			try {
				// The chmod process is started but not waited for, and its exit status is not
				// checked. Only a failure to launch it raises an error.
				Runtime.getRuntime().exec(cmdStr);
			} catch (IOException ex) {
				throw new DSAServiceException("", "", "變更資料夾權限時發生 IO 錯誤.", ex);
			}
		}
	}

	/**
	 * Downloads an AppDeploy descriptor, saves it as WEB-INF/deploy/AppDeploy.xml, and deploys its
	 * Application element under serverName. Status starts at "0" and is set to "1" by any failed
	 * step, and each step adds an Item message. Only a failed download stops early. A failed save
	 * still proceeds to deployment.
	 */
	public static synchronized Element deployAppFile(String serverName, String serverRoot, Connection serverConnection, String url,
			String appDeployUrl, String username, String password) {
		Element rsp = XmlUtil.createElement("Result");
		rsp.setAttribute("URL", url);
		rsp.setAttribute("Status", "0");

		// 建立更新檔案資料夾
		String targetPath = Path.combine(serverRoot, "WEB-INF", "deploy");
		File deployDir = new File(targetPath);
		createFolder(deployDir);

		Element adElement = null;
		try {
			adElement = XmlUtil.loadURL(appDeployUrl, username, password);
			XmlUtil.addElement(rsp, "Item", "Service 更新檔案下載完成 : " + appDeployUrl);
		} catch (IOException ex) {
			XmlUtil.addElement(rsp, "Item", "Service 更新檔案下載失敗 : " + appDeployUrl + ", Error : " + ex.getMessage());
			rsp.setAttribute("Status", "1");
		}
		// Without a downloaded descriptor there is nothing to save or deploy. The Result returned
		// then has Status 1.
		if (adElement == null)
			return rsp;
		String targetAppPath = Path.combine(targetPath, "AppDeploy.xml");
		File adElementFile = new File(targetAppPath);
		try {
			XmlHelper.serialXmlTo(adElement, adElementFile, true);
			XmlUtil.addElement(rsp, "Item", "Service 更新檔案已儲存 : " + targetAppPath);
		} catch (Exception ex) {
			XmlUtil.addElement(rsp, "Item", "Service 更新檔案儲存失敗 : " + targetAppPath + ", 失敗原因 : " + ex.getMessage());
			rsp.setAttribute("Status", "1");
		}

		Element appElement = XmlUtil.selectElement(adElement, "Application");

		try {
			IServerManager sm = DSManagerProvider.createServerManager(serverConnection);
			sm.deployApplication(serverName, appElement);
			XmlUtil.addElement(rsp, "Item", "AppDeploy 佈署完成 : " + appDeployUrl);
		} catch (DSAServiceException ex) {
			XmlUtil.addElement(rsp, "Item", "AppDeploy 佈署失敗 : " + appDeployUrl + ", Error : " + ex.getMessage());
			rsp.setAttribute("Status", "1");
			ConnectionUtil.rollback(serverConnection);
		}

		return rsp;
	}

	/**
	 * Downloads a component list, saves it as WEB-INF/deploy/Components.xml, deletes every jar
	 * already in that folder, and then downloads each listed FileName from the list's own
	 * directory URL. A failed file download marks Status "1" but does not stop the remaining
	 * files.
	 */
	public static synchronized Element deployComponent(String serverRoot, String url, String componentUrl, String username, String password,
			boolean enforceUpdate) {
		Element rsp = XmlUtil.createElement("Result");
		rsp.setAttribute("URL", url);
		rsp.setAttribute("Status", "0");

		Element comElement = null;
		try {
			comElement = XmlUtil.loadURL(componentUrl, username, password);
			XmlUtil.addElement(rsp, "Item", "元件更新檔案下載完成 : " + componentUrl);
		} catch (IOException ex) {
			XmlUtil.addElement(rsp, "Item", "元件更新檔案下載失敗 : " + componentUrl + ", Error : " + ex.getMessage());
			rsp.setAttribute("Status", "1");
		}

		// 建立更新檔案資料夾
		String targetPath = Path.combine(serverRoot, "WEB-INF", "deploy");
		File deployDir = new File(targetPath);
		createFolder(deployDir);
		// Keeps everything up to and including the last slash. For example, a list at
		// .../a/Components.xml gives the root .../a/, and item x.jar is fetched from .../a/x.jar.
		// With no slash, the root is empty.
		String targetUrlRoot = componentUrl.substring(0, componentUrl.lastIndexOf("/") + 1);
		Downloader d = new Downloader();

		if (comElement == null)
			return rsp;

		String targetComPath = Path.combine(targetPath, "Components.xml");
		File comElementFile = new File(targetComPath);
		try {
			XmlHelper.serialXmlTo(comElement, comElementFile, true);
			XmlUtil.addElement(rsp, "Item", "元件更新檔案已儲存 : " + targetComPath);
		} catch (Exception ex) {
			XmlUtil.addElement(rsp, "Item", "元件更新檔案儲存失敗 : " + targetComPath + ", 失敗原因 : " + ex.getMessage());
			rsp.setAttribute("Status", "1");
		}
		FilenameFilter ff = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// The match is case-insensitive and only checks that the name ends in "jar", so
				// ".JAR" files are deleted too.
				return name.toLowerCase().endsWith("jar");
			}
		};

		for (File file : deployDir.listFiles(ff)) {
			// All existing jars are removed before any new download. The result of delete is not
			// checked, but each file is still reported as deleted.
			file.delete();
			XmlUtil.addElement(rsp, "Item", "刪除檔案: " + file.getName());
		}

		for (Element e : XmlUtil.selectElements(comElement, "Item")) {
			String filename = e.getAttribute("FileName");
			String filepath = Path.combine(targetPath, filename);
			String downloadUrl = targetUrlRoot + filename;
			try {
				// The same credentials used for the component list are reused for every file
				// download.
				d.download(downloadUrl, filepath, username, password);
				XmlUtil.addElement(rsp, "Item", "檔案下載完成 : " + filename);
			} catch (IOException ex) {
				XmlUtil.addElement(rsp, "Item", "下載檔案『" + filename + "』時發生 IO 錯誤 : " + ex.getMessage());
				rsp.setAttribute("Status", "1");
			}
		}

		return rsp;
	}
}
