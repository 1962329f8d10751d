/*
 * Turns a service call into an HTTP POST of a DSRequest envelope and returns the parsed
 * DSResponse. The constructor resolves the target once through AutoSwitchURLProvider, and connect
 * sets the credentials. Each sendRequest copies the caller's request and stamps it with the
 * service name, the optional contract and the current security token. It then posts it, strips any
 * text before the XML and turns a non-zero status into an exception. The token is chosen as the
 * session token first, then the provider's token, then a Public token.
 */
package ischool.dsa.client;

import ischool.dsa.client.target.AutoSwitchURLProvider;
import ischool.dsa.client.target.ITargetURLProvider;
import ischool.dsa.client.token.ITokenProvider;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.http.HttpUtil;

import org.w3c.dom.Element;

/**
 * 連到一個 DSA contract 的用戶端：把 DSRequest 文件 POST 到 contract 網址
 * (&lt;server&gt;/&lt;application&gt;[/&lt;contract&gt;])，並讀回 DSResponse。
 * <p>
 * 沒有呼叫 connect 時以 Public 身分送出請求。回應狀態不是 0 時丟出例外：
 * 有 Fault 時為 DSAServiceException，否則為 DSAServerException。
 */
public class ContractConnection {

	/**
	 * 連線與讀取的逾時 (毫秒)。
	 */
	public static final int TIMEOUT = 300000;

	private ITargetURLProvider _target;
	private String _contract;
	private ITokenProvider _tokenProvider;
	private Element _sessionToken;

	/**
	 * @param urlOrDadName contract 的網址 (http:// 或 https://)，或 DAD 名稱 "application[:contract]"
	 */
	public ContractConnection(String urlOrDadName) {
		this(urlOrDadName, "");
	}

	/**
	 * @param urlOrDadName 網址或 DAD 名稱
	 * @param contract 指定的 contract (放在 Header/TargetContract)；空字串表示依網址決定
	 */
	public ContractConnection(String urlOrDadName, String contract) {
		_target = new AutoSwitchURLProvider(urlOrDadName);
		// A null contract is stored as empty, so sendRequest can test isEmpty without a null
		// check.
		_contract = contract == null ? "" : contract;
	}

	/**
	 * 設定之後請求所用的 SecurityToken。enableSession 為 true 時先以該 token 呼叫
	 * DS.Base.Connect 取得 SessionID，之後改用 Session token。
	 */
	public void connect(ITokenProvider tokenProvider, boolean enableSession) {
		_tokenProvider = tokenProvider;
		// Clearing any old session first means the DS.Base.Connect call below is signed with the
		// new provider's token rather than an earlier session.
		_sessionToken = null;

		if (!enableSession)
			return;

		DSRequest req = new DSRequest();
		req.setContent(XmlUtil.createElement("RequestSessionID"));
		// Connect goes through sendRequest, so a failing status throws before the SessionID is
		// read.
		DSResponse rsp = sendRequest("DS.Base.Connect", req);

		String sessionID = XmlUtil.getElementText(rsp.getBody(), "SessionID");
		// If the SessionID is empty, connect throws while _sessionToken is still null. Later
		// requests then fall back to the provider's token.
		if (sessionID.isEmpty())
			throw new DSAServerException(DSStatus.SessionInvalid("No SessionID from " + getTargetURL()));

		Element token = XmlUtil.createElement("SecurityToken");
		token.setAttribute("Type", "Session");
		XmlUtil.addElement(token, "SessionID", sessionID);
		_sessionToken = token;
	}

	public String getTargetURL() {
		return _target.getTargetURL();
	}

	/**
	 * 呼叫服務。request 不會被修改。
	 */
	public DSResponse sendRequest(String serviceName, DSRequest request) {
		// The header fields are set on this copy, which is built from the caller's XML text.
		DSRequest req = new DSRequest(request.getXML());
		req.setTargetService(serviceName);
		if (!_contract.isEmpty())
			req.setTargetContract(_contract);
		// The token is looked up on every request, so a provider can return a different token for
		// each call.
		req.setSecurityToken(getSecurityToken());

		String url = getTargetURL();
		String text;
		try {
			text = HttpUtil.postDataForString(url, req.getXML(), TIMEOUT);
		} catch (RuntimeException ex) {
			throw new DSAServerException(DSStatus.ServerUnavailable("Can not send request to " + url + " : " + ex.getMessage()), ex);
		}

		// Anything before the first '<', such as whitespace, is dropped. When the XML already
		// starts at position 0, or there is no '<' at all (-1), the text is left unchanged.
		int start = text.indexOf('<');
		if (start > 0)
			text = text.substring(start);
		DSResponse rsp = new DSResponse(text);

		checkStatus(rsp, serviceName, url);
		return rsp;
	}

	private Element getSecurityToken() {
		if (_sessionToken != null)
			return _sessionToken;

		if (_tokenProvider != null) {
			Element token = _tokenProvider.getSecurityToken();
			// A provider that returns null falls back to a Public token, the same as having no
			// provider at all.
			if (token != null)
				return token;
		}

		Element token = XmlUtil.createElement("SecurityToken");
		token.setAttribute("Type", "Public");
		return token;
	}

	private static void checkStatus(DSResponse rsp, String serviceName, String url) {
		Element header = rsp.getHeader();
		String code = XmlUtil.getElementText(header, "Status/Code").trim();
		// A missing or blank Code counts as success, just like "0".
		if (code.isEmpty() || code.equals("0"))
			return;

		String message = XmlUtil.getElementText(header, "Status/Message");
		Element fault = XmlUtil.selectElement(header, "Fault");

		// A Fault element means the service reported its own failure, so its Source, Code, Message
		// and Detail are passed on. Without one, the status becomes a connection error that names
		// the service, URL, code and message.
		if (fault != null) {
			throw new DSAServiceException(XmlUtil.getElementText(fault, "Source"),
					XmlUtil.getElementText(fault, "Code"),
					XmlUtil.getElementText(fault, "Message"),
					XmlUtil.getElementText(fault, "Detail"));
		}

		throw new DSAServerException(DSStatus.ConnectionError(serviceName + " at " + url + " answered status " + code + " : " + message));
	}
}
