package ischool.uds.executor.javascript;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public class JavaScriptContext
{
	private Scriptable _scope;
	private IServiceContext _srv_context;
	private Context _js_context;
	private Element _console;
	
	public JavaScriptContext(Scriptable scope, IServiceContext srvContext, Context jsContext)
	{
		_srv_context = srvContext;
		_js_context = jsContext;
		_scope = scope;
	}
	
	public Object getXmlRequestElement()
	{
		return _srv_context.getDSRequest().getContent();
	}
	
	public Object getXmlRequest()
	{
		String req = XmlHelper.convertToString(_srv_context.getDSRequest().getContent());
		return Context.toObject(req, _scope);
	}
	
	// Converts the XML request to JSON with the xml2json parser loaded in the script scope.
	public Object getJsonRequest()
	{
		return _js_context.evaluateString(_scope, "xml2json.parser(context.getXmlRequest());", "", 0, null);
	}
	
	public void throwError(String msg)
	{
		throw new DSAServerException(DSStatus.ServiceExecutionError(msg));
	}
	
	public void print(String msg)
	{
		if ( _console == null )
			_console = XmlUtil.createElement("Console");
		
		XmlUtil.addElement(_console, "Info", msg);
	}

	public Object getResource(String name)
	{
		Element rcxml = _srv_context.getResources().get(name);
		return Context.toObject(rcxml.getTextContent(), _scope);
	}
	
	public Element getConsoleContent()
	{
		return _console;
	}
}
