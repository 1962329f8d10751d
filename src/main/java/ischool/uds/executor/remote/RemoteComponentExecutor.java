package ischool.uds.executor.remote;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IDocumentService;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.executor.IExecutor;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.w3c.dom.Element;

public class RemoteComponentExecutor implements IExecutor {

	private IServiceContext _context;
	private Element _definition;

	@Override
	public void initialize(String serviceName, Element definition,
			IServiceContext context) {
		_context = context;
		_definition = definition;
	}

	@Override
	public void execute() {
		String urlString = XmlUtil.getElementText(_definition, "URL");
		String className = XmlUtil.getElementText(_definition, "ClassName");
		String methodName = XmlUtil.getElementText(_definition, "MethodName");

		Class<?> cls = loadClass(urlString, className);
		Object obj = newInstance(cls, className);
		
		if(!(obj instanceof IDocumentService)){
			throw new DSAServerException(DSStatus.ServiceExecutionError("Class must implement IDocumentService interface : " + className));
		}
		
		IDocumentService service = (IDocumentService)obj;
		service.setUp(_context);
		
		Method m;
		try {
			m = cls.getMethod(methodName);
		} catch (NoSuchMethodException e) {
			throw new DSAServerException(
					DSStatus.ServiceExecutionError("No such method : "
							+ methodName), e);
		} catch (SecurityException e) {
			throw new DSAServerException(
					DSStatus.ServiceExecutionError("Method has security issue : "
							+ methodName), e);
		}

		try {
			
			m.invoke(service);
			
		} catch (Exception e) {
			throw new DSAServerException(
					DSStatus.ServiceExecutionError("Service invoke occured an exception."), e);
		}

		
	}

	private Class<?> loadClass(String urlString, String className) {
		URL url = null;

		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new DSAServerException(DSStatus.ServiceExecutionError("Malformed URL Exception : " + urlString), e);			
		}

		URLClassLoader loader = URLClassLoader.newInstance(new URL[] { url }, RemoteComponentExecutor.class.getClassLoader());

		try {
			return loader.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new DSAServerException(DSStatus.ServiceExecutionError("Class not found : " + className), e);			
		}

	}

	private Object newInstance(Class<?> cls, String className) {
		try {
			return cls.newInstance();
		} catch (InstantiationException e) {
			throw new DSAServerException(DSStatus.ServiceExecutionError("Instantiation Exception : " + className), e);
		} catch (IllegalAccessException e) {
			throw new DSAServerException(DSStatus.ServiceExecutionError("IllegalAccess Exception : " + className), e);
		}
	}

}
