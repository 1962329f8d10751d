package ischool.dsa.utility;

import ischool.dsa.exception.DSAServerException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * DSA 回應文件：
 * 
 * <pre>
 * &lt;Envelope&gt;
 *   &lt;Header&gt;
 *     &lt;Status&gt;&lt;Code&gt;0&lt;/Code&gt;&lt;Message&gt;Success&lt;/Message&gt;&lt;/Status&gt;
 *     &lt;Parameters&gt;&lt;name&gt;value&lt;/name&gt;&lt;/Parameters&gt;
 *     &lt;Fault&gt;...&lt;/Fault&gt; (錯誤時)
 *   &lt;/Header&gt;
 *   &lt;Body&gt;content&lt;/Body&gt;
 * &lt;/Envelope&gt;
 * </pre>
 */
public class DSResponse {
	private static final String HEADER = "Header";
	private static final String BODY = "Body";
	private static final String STATUS = "Status";
	private static final String PARAMETERS = "Parameters";
	private static final String FAULT = "Fault";

	private Element _root;

	public DSResponse() {
		_root = XmlUtil.createElement("Envelope");
		XmlUtil.addElement(_root, HEADER);
		XmlUtil.addElement(_root, BODY);
		setStatus(DSStatus.SUCCESS);
	}

	public DSResponse(String xml) {
		try {
			_root = XmlHelper.parseXmlWithException(xml);
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.InvalidRequestDocument("DSResponse parse error : " + ex.getMessage()), ex);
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

	/**
	 * 設定 Header/Status 的 Code 與 Message。
	 */
	public void setStatus(DSStatus status) {
		Element e = XmlUtil.createElement(STATUS);
		XmlUtil.addElement(e, "Code", status.code());
		XmlUtil.addElement(e, "Message", status.message());
		XmlUtil.setElement(getHeader(), STATUS, e);
	}

	/**
	 * 將錯誤內容寫入 Header/Fault (取代既有的)。
	 */
	public void setFault(DSFault fault) {
		Element e = fault.toElement(null);
		XmlUtil.setElement(getHeader(), FAULT, e);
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

	public void setParameters(Map<String, String> parameters) {
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			setParameter(entry.getKey(), entry.getValue());
		}
	}

	public String getXML() {
		return XmlHelper.convertToString(_root);
	}
}
