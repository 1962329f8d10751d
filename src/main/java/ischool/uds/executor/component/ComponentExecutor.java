/*
 * Runs a service implemented as a Java class in the current JVM. initialize only stores the
 * definition and context, so it must run before execute. execute reads ClassName and MethodName
 * from the definition, instantiates the class, requires it to be an IDocumentService, calls setUp
 * with the context, then reflectively calls the matching method without arguments.
 */
package ischool.uds.executor.component;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IDocumentService;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Element;

/**
 * 可執行於本身 JVM 的元件內的執行器
 * 
 * 
 * @option
 * 		<dt>ClassName</dt>
 * 		<dd>指定的執行 Class 的名稱</dd>
 * 		<dt>MethodName</dt>
 * 		<dd>指定執行的動作函數名稱</dd>
 */
public class ComponentExecutor implements IExecutor {

	private IServiceContext _context;
	private Element _definition;

	@Override
	public void initialize(String serviceName, Element definition,
			IServiceContext context) {

		this._context = context;
		this._definition = definition;
	}

	@Override
	public void execute() {

		XmlHelper definitionHelper = new XmlHelper(_definition);

		String className = definitionHelper.getElementText("ClassName");
		String methodName = definitionHelper.getElementText("MethodName");

		// Empty text in either node stops execution before any class is loaded.
		if (className.equalsIgnoreCase("")
				|| methodName.equalsIgnoreCase("")) {
			throw new UDSException(
					"Definition 定義中必須要有 ClassName 與 MethodName 兩個節點");
		}

		Object classObject = null;
		try {
			// Needs an accessible no-argument constructor; any load or construction error is
			// wrapped with the class name.
			classObject = Server.classForName(className).newInstance();
		} catch (Exception ex) {
			throw new UDSException("載入 Class 失敗:" + className, ex);
		}

		if (!(classObject instanceof IDocumentService))
			throw new UDSException("ClassName 『" + className
					+ "』形態必須為IDocumentService");

		IDocumentService documentService = (IDocumentService) classObject;
		documentService.setUp(_context);

		Method method = null;
		// Matches by name only and takes the first public method, inherited ones included; method
		// is reset to null on each mismatch, so it stays null when nothing matches.
		for (int i = 0; i < classObject.getClass().getMethods().length; i++) {
			method = classObject.getClass().getMethods()[i];
			if (method.getName().equals(methodName))
				break;
			else
				method = null;
		}

		if (method == null)
			throw new UDSException("ClassName 『" + className + "』中找不到指定的method :"
					+ methodName);

		try {
			method.invoke(documentService);
		} catch (InvocationTargetException ex) {
			// A DSAServiceException from the service is passed on inside a DSAServerException; any
			// other cause becomes a DSAServiceException with code "-1" under the method name.
			if (ex.getCause() == null)
				throw new DSAServerException(DSStatus.ServiceExecutionError(),
						ex);

			if (ex.getCause() instanceof DSAServiceException)
				throw new DSAServerException(DSStatus.ServiceExecutionError(),
						(DSAServiceException) ex.getCause());

			throw new DSAServiceException(methodName, "-1",
					"發生服務未處理的錯誤。", ex.getCause());

		} catch (Exception ex) {
			throw new DSAServiceException(methodName, "-1",
					"發生服務未處理的錯誤。", ex.getCause());
		}
	}
}
