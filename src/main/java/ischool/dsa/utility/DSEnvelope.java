/*
 * Holds the envelope DOM shared by requests and responses in _root, which subclasses read and
 * change through the Header and Body lookups. The no-argument constructor builds a fresh Envelope,
 * while the string constructor parses XML and then adds a missing Header or Body. Because all
 * edits go into the same tree, getXML serializes whatever changes were made.
 */
package ischool.dsa.utility;

import ischool.dsa.exception.DSAServerException;

import org.w3c.dom.Element;

/**
 * DSRequest 與 DSResponse 共用的文件結構：Envelope/Header (含 Parameters) 與 Envelope/Body。
 */
public abstract class DSEnvelope {
	protected static final String HEADER = "Header";
	protected static final String BODY = "Body";
	protected static final String PARAMETERS = "Parameters";

	protected Element _root;

	protected DSEnvelope() {
		_root = XmlUtil.createElement("Envelope");
		XmlUtil.addElement(_root, HEADER);
		XmlUtil.addElement(_root, BODY);
	}

	protected DSEnvelope(String xml) {
		try {
			_root = XmlHelper.parseXmlWithException(xml);
		} catch (Exception ex) {
			// Any parse failure, including a null string, becomes an InvalidRequestDocument status
			// (506) that names the concrete subclass.
			throw new DSAServerException(DSStatus.InvalidRequestDocument(getClass().getSimpleName() + " parse error : " + ex.getMessage()), ex);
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
		// A null value is stored as empty text, so getParameter cannot tell it apart from an
		// absent parameter.
		param.setTextContent(value == null ? "" : value);
	}

	public String getXML() {
		return XmlHelper.convertToString(_root);
	}
}
