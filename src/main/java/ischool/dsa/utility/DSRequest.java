package ischool.dsa.utility;

import ischool.dsa.exception.DSAServerException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * DSA 請求文件：
 * 
 * <pre>
 * &lt;Envelope&gt;
 *   &lt;Header&gt;
 *     &lt;TargetContract/&gt;&lt;TargetService/&gt;
 *     &lt;SecurityToken Type="..."/&gt;
 *     &lt;Parameters&gt;&lt;name&gt;value&lt;/name&gt;&lt;/Parameters&gt;
 *   &lt;/Header&gt;
 *   &lt;Body&gt;content&lt;/Body&gt;
 * &lt;/Envelope&gt;
 * </pre>
 */
public class DSRequest {
	private static final String HEADER = "Header";
	private static final String BODY = "Body";
	private static final String PARAMETERS = "Parameters";
	private static final String TARGET_CONTRACT = "TargetContract";
	private static final String TARGET_SERVICE = "TargetService";
	private static final String SECURITY_TOKEN = "SecurityToken";

	private Element _root;

	public DSRequest() {
		_root = XmlUtil.createElement("Envelope");
		XmlUtil.addElement(_root, HEADER);
		XmlUtil.addElement(_root, BODY);
	}

	public DSRequest(String xml) {
		try {
			_root = XmlHelper.parseXmlWithException(xml);
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.InvalidRequestDocument("DSRequest parse error : " + ex.getMessage()), ex);
		}
		if (XmlUtil.selectElement(_root, HEADER) == null)
			_root.insertBefore(_root.getOwnerDocument().createElement(HEADER), _root.getFirstChild());
		if (XmlUtil.selectElement(_root, BODY) == null)
			XmlUtil.addElement(_root, BODY);
	}

	public Element getHeader() {
		return XmlUtil.selectElement(_root, HEADER);
	}

	public Element getBody() {
		return XmlUtil.selectElement(_root, BODY);
	}

	/**
	 * Body 下的第一個元素，沒有時為 null。
	 */
	public Element getContent() {
		return XmlUtil.selectFirstElement(getBody());
	}

	/**
	 * 以 content 的複本取代 Body 的內容；null 時清空 Body。
	 */
	public void setContent(Element content) {
		Element body = getBody();
		XmlUtil.removeChilds(body);
		XmlUtil.appendElement(body, content);
	}

	public String getTargetContract() {
		return XmlUtil.getElementText(getHeader(), TARGET_CONTRACT);
	}

	public void setTargetContract(String contract) {
		setHeaderText(TARGET_CONTRACT, contract);
	}

	public String getTargetService() {
		return XmlUtil.getElementText(getHeader(), TARGET_SERVICE);
	}

	public void setTargetService(String service) {
		setHeaderText(TARGET_SERVICE, service);
	}

	public Element getSecurityToken() {
		return XmlUtil.selectElement(getHeader(), SECURITY_TOKEN);
	}

	public void setSecurityToken(Element token) {
		XmlUtil.setElement(getHeader(), SECURITY_TOKEN, token);
	}

	/**
	 * Header/Parameters 下的參數值，沒有時為 ""。
	 */
	public String getParameter(String name) {
		return XmlUtil.getElementText(XmlUtil.selectElement(getHeader(), PARAMETERS), name);
	}

	public void setParameter(String name, String value) {
		Element params = XmlUtil.selectElement(getHeader(), PARAMETERS);
		if (params == null)
			params = XmlUtil.addElement(getHeader(), PARAMETERS);
		Element param = XmlUtil.selectElement(params, name);
		if (param == null)
			param = XmlUtil.addElement(params, name);
		param.setTextContent(value == null ? "" : value);
	}

	public Map<String, String> getParameters() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Element e : XmlUtil.selectElements(XmlUtil.selectElement(getHeader(), PARAMETERS))) {
			map.put(e.getTagName(), e.getTextContent());
		}
		return map;
	}

	public String getXML() {
		return XmlHelper.convertToString(_root);
	}

	private void setHeaderText(String name, String text) {
		Element e = XmlUtil.selectElement(getHeader(), name);
		if (e == null)
			e = XmlUtil.addElement(getHeader(), name);
		e.setTextContent(text == null ? "" : text);
	}
}
