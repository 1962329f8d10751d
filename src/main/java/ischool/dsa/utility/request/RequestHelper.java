/*
 * Builds the service call context for one servlet request. The constructor strips the context path
 * and servlet mapping from the URI and takes the application, contract and service names from the
 * path segments. It builds a DSRequest from the POST body, from an XML query string, or from
 * individual GET parameters. That request, the client info and the derived application and
 * contract URLs are wrapped in a SharedServiceContext. The getters only read what the constructor
 * stored.
 */
package ischool.dsa.utility.request;

import ischool.dsa.core.ClientInfo;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.core.ServerInfo;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IClientInfo;
import ischool.dsa.interfaces.IServerInfo;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceContext;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.request.content.ContentParserFactory;
import ischool.dsa.utility.request.content.IContentParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestHelper implements IRequestHelper {

	/**
	 * Charset set on the servlet request, and the target charset when GET parameters are
	 * re-decoded.
	 */
	public static final String ENCODING = "UTF-8";

	private String _applicationName;
	
	private String _contractName;
	
	private String _serviceName;
	
	private HttpServletRequest _httpRequest;
	
	private IDSARuntimeContext _context;
	
	public RequestHelper(HttpServletRequest request,
			HttpServletResponse response, String method, Logger dg) {
		dg.log("開始進入 RequestHelper");
		_httpRequest = request;
		try
		{
			_httpRequest.setCharacterEncoding(ENCODING);
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new DSAServerException(DSStatus.ApplicationUnavailable("UnsupportedEncodingException:UTF-8"),ex);
		}
		dg.log("設定編碼完成 : " + ENCODING);
		
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		
		String url = uri;
		// With context path /ctx and URI /ctx/app/c/s, the +1 also drops the slash, leaving
		// app/c/s.
		if (uri.startsWith(contextPath)) {
			url = uri.substring(contextPath.length() + 1);
		}
		// 如果有servlet mapping，要去除
		String servletMapping = Server.getServerHandler().getServletMapping();
		// A mapping of service turns service/app/c into app/c; a URL too short to hold the mapping
		// plus its slash fails here and is reported as a config error.
		if (!servletMapping.isEmpty()) {
			try {
				url = url.substring(servletMapping.length() + 1);
			} catch (Exception ex) {
				throw new DSAServerException(DSStatus.InvalidConfigFile("處理 " + "ServletMapping" + " 發生錯誤."), ex);
			}
		}
		dg.log("取出 : " + url);

		// segments[0] is taken as the application name; the later segments give contract and
		// service depending on the method.
		String[] segments = url.split("/");
		_applicationName = segments[0];
		
		DSRequest req = null;
		String contractURL = request.getRequestURL().toString();
		String appURL = contractURL.substring(0, contractURL.length() - url.length()) + _applicationName;
		
		dg.log("取出 ContractURL : " + contractURL);
		
		// POST takes the contract from the path, then lets TargetContract and TargetService inside
		// the posted document override it.
		if (method == "POST") {

			if (segments.length == 1) {
				// A case: http://localhost:8080/dsa/service/
				_contractName = "";
			} else {
				_contractName = segments[1];
			}
			
			try {
				dg.log("開始解析 DSRequest");
				
				StringBuilder result = new StringBuilder();
				Charset cset = Charset.forName("utf-8");

				// Read To EOF
				InputStream in = request.getInputStream();
				InputStreamReader inreader = new InputStreamReader(in, cset);
				BufferedReader binreader = new BufferedReader(inreader);

				// 略過不是 <DSRequest> 的部份
				int c = binreader.read();
				// A first character 239 must be followed exactly by 187, 191 and 60, or the
				// request is rejected. Any other first character other than '<' is skipped along
				// with everything up to the first '<', and reaching end of stream first is
				// rejected.
				if (c == 239) {
					c = binreader.read();
					if (c != 187) {
						throw new DSAServerException(DSStatus.InvalidRequestDocument());
					}
					c = binreader.read();
					if (c != 191) {
						throw new DSAServerException(DSStatus.InvalidRequestDocument());
					}
					c = binreader.read();
					if (c != 60) {
						throw new DSAServerException(DSStatus.InvalidRequestDocument());
					}
				} else if (c != '<') {
					do {
						c = binreader.read();
					} while (c != '<' && c != -1);
					if (c == -1) {
						throw new DSAServerException(DSStatus.InvalidRequestDocument());
					}
				}

				// Each branch above consumed the opening bracket, so it is put back before the
				// rest of the stream is copied.
				result.append("<");

				int size = 1024;
				int length = 0;
				char[] cbuf = new char[size];
				// Copies the remaining stream in 1024-character chunks until end of input.
				while ((length = binreader.read(cbuf, 0, size)) != -1) {
					result.append(CharBuffer.wrap(cbuf, 0, length));
				}

				binreader.close();
				inreader.close();
				in.close();

				dg.go();
				req = new DSRequest(result.toString());
				dg.log("解析 DSRequest 完畢");
				
			} catch (IOException ex) {
				throw new DSAServerException(DSStatus.InvalidRequestDocument("Bad Post Request."), ex);
			}

			if (!req.getTargetContract().isEmpty()) {
				_contractName = req.getTargetContract();
			}
			
			if (!req.getTargetService().isEmpty()) {
				_serviceName = req.getTargetService();
			}
			
			if (!contractURL.endsWith("/")) {
				contractURL += "/";
			}
			
			// The contract name is appended to the full request URL, not to appURL.
			contractURL += _contractName;
			
		} else if (method == "GET") {

			// ex:http://localhost:8080/dsa/service/test.simple.hello
			String query = request.getQueryString();
			if (query == null)
				query = "";
			// Only a non-empty query string is URL-decoded as UTF-8; a decoding failure becomes a
			// request parser error.
			if (!query.isEmpty()) {
				try {
					query = java.net.URLDecoder.decode(request.getQueryString(), java.nio.charset.StandardCharsets.UTF_8);
				} catch (Exception ex) {
					throw new DSAServerException(DSStatus.RequestParserException("Bad Get Request"));
				}
			}
			// A query not starting with '<' means the service is addressed by the path and its
			// input comes from separate parameters; otherwise the query itself is parsed as a
			// DSRequest document.
			if (!query.startsWith("<")) {
				
				// 直接取得 Service name
				if (segments.length == 3) {
					// Only a three-segment path app/contract/service yields a contract;
					// app/service leaves it empty.
					_contractName = segments[1];
				} else {
					_contractName = "";
				}
				// The service name is the last path segment, so for app/c/s it is s.
				_serviceName = url.substring(url.lastIndexOf("/") + 1);
				req = new DSRequest();
				dg.go();

				// Get Security Token
				Element tokenElement = XmlUtil.createElement("SecurityToken");
				// stt picks the token type and defaults to public, which adds no child elements.
				// The basic, session and Enhanced types pull their fields through getParameter,
				// which rejects missing ones.
				String stt = _httpRequest.getParameter("stt");
				if (stt == null) {
					stt = "public";
				}
				tokenElement.setAttribute("Type", stt);
		
				if (stt.equalsIgnoreCase("basic")) {
					String username = getParameter("username");
					String password = getParameter("password");
					XmlUtil.addElement(tokenElement, "UserName", username);
					XmlUtil.addElement(tokenElement, "Password", password);
				} else if (stt.equalsIgnoreCase("session")) {
					String sessionid = getParameter("sessionid");
					XmlUtil.addElement(tokenElement, "SessionID", sessionid);
				} else if (stt.equalsIgnoreCase("Enhanced")) {
					String username = getParameter("username");
					String password = getParameter("password");
					String timestamp = getParameter("timestamp");
					String signaturevalue = getParameter("signaturevalue");
					XmlUtil.addElement(tokenElement, "UserName", username);
					XmlUtil.addElement(tokenElement, "Password", password);
					XmlUtil.addElement(tokenElement, "Timestamp", timestamp);
					XmlUtil.addElement(tokenElement, "SignatureValue", signaturevalue);
				}

				req.setSecurityToken(tokenElement);
				// The parser name and body text come from fallback parameter chains; the factory
				// picks the parser, and its result becomes the request body.
				String parserName = extraParserName();
				String body = extractBodyContent();
				
				dg.log("開始解析 Request Content");
				IContentParser contentParser = ContentParserFactory.createInstance(request, parserName);
				Element contentElement = contentParser.parse(body);
				Element reqBody = req.getBody();
				trim__Body(req, contentElement, reqBody);
				dg.log("解析 Request Content 完成");

				req.setTargetContract(_contractName);
				req.setTargetService(_serviceName);
				
				// 其餘參數一併加入 DSRequest
				for (Object key : _httpRequest.getParameterMap().keySet()) {
					// Every query parameter, including those already used above, is also copied
					// onto the DSRequest, re-decoded as UTF-8.
					String name = key.toString();
					String value = getParameter(name);
					req.setParameter(name, value);
				}
				
				// 去除 Service 字串
				contractURL = contractURL.substring(0, contractURL.length() - _serviceName.length());
				
				dg.setDSRequest(req.getXML());

			} else {
			
				// Same contract rule as POST: a path holding only the application leaves the
				// contract empty.
				if (segments.length == 1) {
					// A case: http://localhost:8080/dsa/service/
					_contractName = "";
				} else {
					_contractName = segments[1];
				}
				
				dg.log("開始解析 DSRequest");
				req = new DSRequest(query);
				dg.log("解析 DSRequest 完畢");

				dg.go();
				dg.setDSRequest(req.getXML());
				
				if (!req.getTargetContract().isEmpty()) {
					_contractName = req.getTargetContract();
				}

				if (!req.getTargetService().isEmpty()) {
					_serviceName = req.getTargetService();
				}
				
				if (!contractURL.endsWith("/")) {
					contractURL += "/";
				}
				
				contractURL += _contractName;
			}

		}
		// Add HttpMethod to request.
		req.setParameter("HttpMethod", method);

		// The same client info goes to the logger and to the context, so both describe the same
		// caller.
		IClientInfo client = new ClientInfo(request);
		dg.setClientInfo(client);
		_context = new SharedServiceContext(req, client, appURL, contractURL, _httpRequest, response);
	}

	/**
	 * Returns pn, falling back to parser when pn is absent or empty; the result may still be null.
	 */
	private String extraParserName() {
		String parserName = _httpRequest.getParameter("pn");
		if (parserName == null || parserName.equalsIgnoreCase("")) {
			parserName = _httpRequest.getParameter("parser");
		}
		return parserName;
	}

	/**
	 * Tries body, then the parameter whose name rn gives, then xml, then content, moving on
	 * whenever the value is null or empty; it may return null.
	 */
	private String extractBodyContent() {
		String body = _httpRequest.getParameter("body");
		if (body == null || body.equalsIgnoreCase("")) {
			String rootName = _httpRequest.getParameter("rn");
			if (rootName != null) {
				body = _httpRequest.getParameter(rootName);
			}
		}
		if (body == null || body.equalsIgnoreCase("")) {
			body = _httpRequest.getParameter("xml");
		}
		if (body == null || body.equalsIgnoreCase("")) {
			body = _httpRequest.getParameter("content");
		}
		return body;
	}

	/**
	 * A parser result named __Body (in any case) is imported into the request document, renamed
	 * Body and put in place of the existing Body element. Any other result, including null, is
	 * handed to setContent.
	 */
	private void trim__Body(DSRequest req, Element contentElement, Element reqBody) {
		if (contentElement != null && contentElement.getNodeName().equalsIgnoreCase("__Body")) {
			Document doc = req.getBody().getOwnerDocument();
			contentElement = (Element) doc.importNode(contentElement, true);
			doc.renameNode(contentElement, null, "Body");
			Element parent = (Element) reqBody.getParentNode();
			parent.removeChild(reqBody);
			parent.appendChild(contentElement);
		} else {
			req.setContent(contentElement);
		}
	}

	@Override
	public String getApplicationName() {
		return _applicationName;
	}

	@Override
	public String getContractName() {
		return _contractName;
	}

	/**
	 * A service named inside the given request wins over the one taken from the URL.
	 */
	@Override
	public String getServiceName(DSRequest req) {
		if (req.getTargetService().isEmpty()) {
			return _serviceName;
		} else {
			return req.getTargetService();
		}
	}

	@Override
	public DSRequest getDSRequest() {
		return _context.getDSRequest();
	}

	@Override
	public Element getSecurityToken() {
		Element header = _context.getDSRequest().getHeader();
		return XmlUtil.selectElement(header, "SecurityToken");
	}

	@Override
	public String getIPAddress() {
		// The X-Forwarded-For header, when present, is returned unchanged instead of the socket
		// address.
		String ipaddress = _httpRequest.getHeader("X-Forwarded-For");
		if (ipaddress == null) {
			return _httpRequest.getRemoteAddr();
		} else {
			return ipaddress;
		}
	}

	/**
	 * Builds a new ServerInfo from the servlet request on each call.
	 */
	public IServerInfo getServerInfo() {
		return new ServerInfo(_httpRequest);
	}

	/**
	 * Returns the single context built in the constructor, not a new one per call.
	 */
	@Override
	public IDSARuntimeContext createServiceContext() {
		return _context;
	}
	
	private String getParameter(String name)
	{
		return getParameter(name, true);
	}
	
	/**
	 * With throwException true, a missing parameter is rejected. The value is turned back into
	 * ISO-8859-1 bytes and decoded as UTF-8, so text the container read as single-byte characters
	 * becomes multi-byte characters again.
	 */
	private String getParameter(String name, boolean throwException)
	{
		String content = _httpRequest.getParameter(name);

		if(content == null && throwException)
			throw new DSAServerException(DSStatus.InvalidRequestDocument("Missing Parameter : " + name));
		
		try
		{
			content = new String(content.getBytes("iso-8859-1"), ENCODING);
		}
		catch(UnsupportedEncodingException ex)
		{
			if(throwException)
				throw new DSAServerException(DSStatus.ApplicationUnavailable("UnsupportedEncodingException:" + ENCODING));
		}
		return content;
	}
}
