/*
 * Runs a service's JavaScript, taken from the "Code" element of its definition, in a per-call
 * clone of one shared script context and turns the returned value into the response content.
 * initialize must run before execute, which wraps the code in a function, evaluates it after
 * service_init.js, converts the result to XML under a __Body root and commits transactions through
 * JSServiceContext. Any failure rolls them back and is rethrown as a DSAServerException. The
 * shared context and the XML factory are static, built once under the class lock and used by every
 * instance.
 */
package ischool.uds.executor.javascript;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.scripting.JSXmlHelper;
import ischool.dsa.scripting.JavaScriptContext;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.executor.IExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;

import org.codehaus.stax2.XMLOutputFactory2;
import org.codehaus.stax2.XMLStreamWriter2;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.WrappedException;
import org.w3c.dom.Element;

/**
 * JavaScript 服務管理。
 */
public class JavaScriptExecutor implements IExecutor {

	private IServiceContext _context;
	private Element _definition;
	private String _serviceName;
	/**
	 * Built lazily by getShareContext and shared by all executors; execute never runs code in it
	 * directly, only in a clone.
	 */
	private static JavaScriptContext _top_context = null;
	private static XMLOutputFactory2 _xml_factory = null;

	/* 
	 * 初始化服務
	 * 參數：
	 * 	serviceName	- 服務名稱
	 * 	definition	- 服務定義 
	 * 	context		- 服務上下文
	 */
	@Override
	public void initialize(String serviceName, Element definition,
			IServiceContext context) {
		_context = context;
		_definition = definition;
		_serviceName = serviceName;
	}

	/* 
	 * 執行 JavaScript 服務。
	 */
	@Override
	public void execute() {
		//準備 JavaScript Code
		StringBuilder code = new StringBuilder();
		
		// Wrapping the code in a function lets service code use return, and the trailing "result;"
		// makes eval yield the function's return value.
		code.append("var result = function(){\n");
		
		code.append(XmlUtil.getElementText(_definition, "Code"));
		
		code.append("\n}();result;");//添加一行，自動返回函式執行結果
		
		long t1 = System.currentTimeMillis(); //取得目前時間，自 January 1, 1970 以來的毫秒數
		
		//在新的 JavaScript 上下文中繼承共享的上下文，作為在本地 JavaScriptContext 上執行程式使用。
		JavaScriptContext localctx = getShareContext().cloneContext();
		
		// Includes building the shared context and loading service_shared.js on the first call
		// only.
		long loadLibTime = System.currentTimeMillis() - t1; //取得並複製共享上下文所花的時間
		
		//將 _context、localctx、_serviceName 包裝成服務環境物件。
		JSServiceContext jsc = new JSServiceContext(_context, localctx, _serviceName);
		
		StringWriter output = new StringWriter();
		
		try {		
			//將 Java Object 放入 JavaScript 環境，第1個參數為JavaScript變數名，第2個參數為Java物件
			localctx.putObject("__js_service_context", jsc);
			
			//執行 service_init.js，初始化本地 JavaScript 環境。
			initLocalJSContext(localctx);
			
			//開始執行服務
			t1 = System.currentTimeMillis();
			
			Object objResult = localctx.eval(code.toString(), _serviceName);//執行上面CODE並回傳最後結果
			
			long jsTime = System.currentTimeMillis() - t1; //結束服務執行的時間
			
			//轉換成 XML 的回應內容
			Element rsp = null;
			
			// A service that returns nothing yields Undefined, so no content is set; otherwise the
			// value is written under one __Body root so it parses as a single XML document.
			if(objResult != Undefined.instance){
				XMLStreamWriter2 sw = newXmlWriter(output);
				sw.writeStartElement("__Body");
				JSXmlHelper.convertToXml(objResult, sw);
				sw.writeEndElement();
				sw.flush();
				sw.close();
				rsp = XmlHelper.parseXmlWithException(output.toString());
			}
			
			// set log 若執行結果存有其他資訊，放在header 內。
			if(jsc.getConsoleContent() != null)
			{
				// Timings are written to the header only when the script produced console content.
				Element header = _context.getDSResponse().getHeader();
				XmlUtil.appendElement(header, jsc.getConsoleContent());
				XmlUtil.addElement(header, "LoadLibTime", String.valueOf(loadLibTime));
				XmlUtil.addElement(header, "JavaScriptSpend", String.valueOf(jsTime));				
			}
			
			if(rsp != null){
				_context.getDSResponse().setContent(rsp);
			}
			
			//提交所有交易。
			jsc.commitTransactions();
			
		} catch (Exception ex) {
			//一旦有任何錯誤，所有 connection 做rollback。
			jsc.rollbackTransactions();
			
			Throwable err = ex;
			//若為 WrappedException，取出被包裝的原始例外。
			if(ex instanceof WrappedException){
				// Rhino wraps Java exceptions thrown from script calls; unwrapping exposes a
				// DSAServiceException raised by the service through the context object.
				err = ex.getCause();
			}
			
			//取得原始的 DSAServiceException，好拋出開發者寫的 DSresponse error，作為服務執行的結果。
			if(err.getCause() instanceof  DSAServiceException){
				throw new DSAServerException(DSStatus.ServiceExecutionError(), err.getCause());
			} else {
				// 未知錯誤
				throw new DSAServerException(DSStatus.ServiceExecutionError(), generateServiceException(code, err));	
			}		
		}finally{
			//關閉 output。
			tryClose(output);
		}
	}

	/**
	 * Starts from code "100" and the exception's text, then refines message and detail by the
	 * Rhino exception type; a thrown object with code, msg or detail properties overrides each one
	 * found.
	 */
	private DSAServiceException generateServiceException(StringBuilder code, Throwable err)
	{
		String errCode = "100";
		String errMsg = err.toString();
		StringBuilder errDetail = new StringBuilder();
		if(err instanceof JavaScriptException)
		{
			JavaScriptException jse = (JavaScriptException)err;
			Object jsObj = jse.getValue();
			
			// The detail defaults to the failing source line and is replaced below if the thrown
			// object has a detail property.
			errDetail.append(readSourceCodeLine(code, jse.lineNumber()));
			
			if(jsObj instanceof NativeObject)
			{
				Object codeObj = ScriptableObject.getProperty((Scriptable)jsObj, "code");
				Object msgObj = ScriptableObject.getProperty((Scriptable)jsObj, "msg");
				Object detailObj = ScriptableObject.getProperty((Scriptable)jsObj, "detail");
				
				if(codeObj != UniqueTag.NOT_FOUND)
				{
					errCode = codeObj.toString();	
				}
				
				if(msgObj != UniqueTag.NOT_FOUND)
				{
					errMsg = msgObj.toString();	
				}
				
				if(detailObj != UniqueTag.NOT_FOUND)
				{
					errDetail = new StringBuilder(detailObj.toString());		
				}
				
			}
		}
		else if(err instanceof EvaluatorException)
		{
			EvaluatorException jse = (EvaluatorException)err;
			errMsg = jse.getLocalizedMessage();
			// Evaluator errors, such as syntax errors, carry their own source line text, so the
			// code is not re-read.
			errDetail.append(jse.lineSource());
		}
		else if(err instanceof EcmaError)
		{
			EcmaError jse = (EcmaError)err;			
			errMsg = jse.getErrorMessage();
			errDetail.append(readSourceCodeLine(code, jse.lineNumber()));
		}
		
		// The detail is trimmed, so an empty or whitespace source line gives an empty detail.
		return new DSAServiceException(_serviceName, errCode, errMsg, errDetail.toString().trim());
	}
	/**
	 * Errorneous line number is not correct. so read Code line as info.
	 */
	private String readSourceCodeLine(StringBuilder code, int line)
	{
		StringReader codeReader = new StringReader(code.toString());
		BufferedReader bufferedCode = new BufferedReader(codeReader);
		String codeLine = "";
		try
		{
			for(int i=0; i<=line; i++)
			{
				codeLine = bufferedCode.readLine();
			}
			
			bufferedCode.close();
			
			return codeLine;
		}
		catch(Exception e){}
		
		return codeLine;
	}
	/**
	 * Must run after __js_service_context has been put, so service_init.js can use it.
	 */
	private void initLocalJSContext(JavaScriptContext localctx)  throws IOException
	{
		//Load service_init.js
		Reader srvinit = getJSLibraryReader("service_init.js");
				
		//執行 service_init.js。
		localctx.eval(srvinit, "service_init.js");
		srvinit.close();
	}
	
	private void tryClose(Writer output)
	{
		try{ output.close();	}catch(Exception ex){}
	}

	/**
	 * Synchronized so concurrent first calls build only one shared context; the field is set
	 * before the library loads, and load errors are ignored, so a failed load is not retried.
	 */
	private static synchronized JavaScriptContext getShareContext()
	{
		//只有第一次執行時，去新增，建立一次性SharedContext全域變數環境。
		//每個服務都去繼承SharedContext，而繼承shared內容的環境成為LocalContext。
		if(_top_context == null)
		{
			_top_context = new JavaScriptContext(true);
			
			try
			{
				//Put JavaBridge to Context.
				_top_context.putObject("__java_bridge", new JavaBridge());
				
				//Load SharedContext
				Reader jscode = getJSLibraryReader("service_shared.js");
				_top_context.eval(jscode, "service_shared.js");
				jscode.close();
			}catch(Exception ex){	}
		}
		
		return _top_context;
	}
	
	private static synchronized XMLStreamWriter2 newXmlWriter(Writer writer) throws Exception {
		if (_xml_factory == null) {
			// The cast requires the StAX implementation found at runtime to be a Stax2 one,
			// otherwise it throws ClassCastException.
			_xml_factory = (XMLOutputFactory2) XMLOutputFactory.newFactory();
		}
		return _xml_factory.createXMLStreamWriter(writer, "utf-8");
	}

	/***
	 * 取得與本類別同套件下的 js 資源檔開啟後產生的 Reader 物件。
	 */
	private static Reader getJSLibraryReader(String js)
	{
		// The name is resolved relative to this class's package; the reader uses the platform
		// default charset.
		InputStream is = JavaScriptExecutor.class.getResourceAsStream(js); 
		
		return new InputStreamReader(is);

	}
}
