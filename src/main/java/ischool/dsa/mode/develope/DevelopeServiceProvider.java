/*
 * Builds, once at class load, an in-memory catalogue of the develop-mode admin services and hands
 * out service instances from it. The static initializer registers a fixed package tree, parses
 * AdminServiceDescription.xml from the classpath, and turns each Service element into a generated
 * service definition stored in the shared PackageHandler. getService then looks names up in that
 * handler, and getRecursivePackage exposes a tree view built from the same handler after loading.
 * If parsing fails, the initializer throws, so the class cannot be initialized and no lookup can
 * run.
 */
package ischool.dsa.mode.develope;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.core.services.RecursivePackage;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.service.DefaultService;
import ischool.dsa.utility.ServiceNameParser;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.net.URI;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DevelopeServiceProvider {

	private DevelopeServiceProvider()
	{}
	
	/**
	 * Shared registry filled only by the static initializer; lookups afterwards only read it.
	 */
	private static PackageHandler _handler = new PackageHandler();

	/**
	 * Built once, after every service is registered, so the tree it wraps already contains all
	 * entries.
	 */
	private static RecursivePackage _rp ;

	static
	{
		// 初期化 PackageHandler
		_handler.addPackage(new PackageEntity(PackageHandler.ROOT_PACKAGE_NAME, PackageHandler.ROOT_PACKAGE_NAME));
		// DDL and DML are registered with full names under UDTService, giving nested packages such
		// as "UDTService.DDL".
		_handler.addPackage(new PackageEntity("UDMService", "UDMService"));
		_handler.addPackage(new PackageEntity("UDSManagerService", "UDSManagerService"));
		_handler.addPackage(new PackageEntity("UDTService", "UDTService"));
		_handler.addPackage(new PackageEntity("DDL", "UDTService.DDL"));
		_handler.addPackage(new PackageEntity("DML","UDTService.DML"));
		
		// Resolved relative to this class's package on the classpath.
		URL url = DevelopeServiceProvider.class.getResource("AdminServiceDescription.xml");
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();		
		Document document = null ;
		
		//parse using builder to get DOM representation of the XML file
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			URI uri = url.toURI();
			document = builder.parse( uri.toString());            
            document.getDocumentElement().normalize(); 			
		}
		catch(Exception ex)
		{
			// Thrown from a static initializer, so class initialization fails and later uses of
			// the class fail as well.
			throw new DSAServiceException( "DevelopeServiceProvider", "", "Parsing AdminServiceDescription.xml Occured an Exception", ex );
		}		
		
		// Each Service element must hold Property children named Method, RequestSDDL,
		// ResponseSDDL, Usage and ClassName; their trimmed text becomes the generated definition.
		for( Element serviceElement : XmlUtil.selectElements(document.getDocumentElement(), "Service"))
		{
			String methodName = XmlUtil.selectElementByAttribute(serviceElement, "Property", "Name", "Method").getTextContent().trim();
			String reqSDDL = XmlUtil.selectElementByAttribute(serviceElement, "Property", "Name", "RequestSDDL").getTextContent().trim();
			String rspSDDL = XmlUtil.selectElementByAttribute(serviceElement, "Property", "Name", "ResponseSDDL").getTextContent().trim();
			String usage = XmlUtil.selectElementByAttribute(serviceElement, "Property", "Name", "Usage").getTextContent().trim();
			String className = XmlUtil.selectElementByAttribute(serviceElement, "Property", "Name", "ClassName").getTextContent().trim();					
						
			// 產生 DSFile 內容
			String definition = createDefaultServiceFile(className, methodName, usage, reqSDDL, rspSDDL);
			
			String serviceName = serviceElement.getAttribute("Name");
			// The Name attribute is split by ServiceNameParser into the short name and full name
			// under which the entity is registered.
			ServiceNameParser nameParser = new ServiceNameParser(serviceName);
			ServiceEntity service = new ServiceEntity(nameParser.getName(), nameParser.getFullname(), definition);
			_handler.addService(service);			
		}

		_rp = new RecursivePackage(_handler) ;
	}
	
	public static IService getService( IContract contract, String fullname )
	{
		// Returns null for unregistered names; otherwise a new DefaultService is built for the
		// given contract on each call.
		ServiceEntity entity = _handler.getService( fullname );
		if ( entity == null ) return null ;
		return DefaultService.createDefaultService(contract, entity);
	}
	
	public static IRecursivePackage getRecursivePackage()
	{
		return _rp ;
	}
	
	/**
	 * Produces an XML string shaped as Service, then ServiceDescription with a Java.Method Handler
	 * naming the class and method, an empty Resources element and Usage, then ServiceHelp
	 * repeating the usage as Description alongside both SDDL texts.
	 */
	private static synchronized String createDefaultServiceFile(String className, String methodName, String usage, String reqSDDL, String rspSDDL )
	{
		Element service = XmlUtil.createElement("Service") ;
		Element serviceDescription = XmlUtil.addElement(service,"ServiceDescription");
		
		// create handler
		Element handler = XmlUtil.addElement(serviceDescription, "Handler");
		handler.setAttribute("ExecType", "Java.Method");
		XmlUtil.addElement(handler, "ClassName", className);
		XmlUtil.addElement(handler, "MethodName", methodName);
		XmlUtil.addElement(handler, "Resources");
		
		XmlUtil.addElement(serviceDescription, "Usage", usage);
		
		// create ServiceHelp
		Element serviceHelp = XmlUtil.addElement(service,"ServiceHelp");
		XmlUtil.addElement(serviceHelp, "Description",usage);
		XmlUtil.addElement(serviceHelp, "RequestSDDL",reqSDDL);
		XmlUtil.addElement(serviceHelp, "ResponseSDDL",rspSDDL);
		
		return XmlHelper.convertToString(service, true);
	}
}
