/*
 * Captures the source, code, message and detail of a DSAServiceException at construction and turns
 * a null source, code or message into an empty string. toElement later appends these values as a
 * Fault element under parent.
 */
package ischool.dsa.utility;

import ischool.dsa.exception.DSAServiceException;

import org.w3c.dom.Element;

/**
 * 服務錯誤的內容，DSResponse.setFault 將它寫成 Header/Fault：
 * &lt;Fault&gt;&lt;Source/&gt;&lt;Code/&gt;&lt;Message/&gt;[&lt;Detail/&gt;]&lt;/Fault&gt;
 */
public class DSFault {
	private String _source;
	private String _code;
	private String _message;
	private String _detail;

	public DSFault(DSAServiceException ex) {
		Object source = ex.getSource();
		if (source == null)
			_source = "";
		else if (source instanceof String)
			_source = (String) source;
		else
			_source = source.getClass().getName();
		_code = ex.getCode() == null ? "" : ex.getCode();
		_message = ex.getMessage() == null ? "" : ex.getMessage();
		_detail = ex.getDetail();
	}

	Element toElement(Element parent) {
		Element fault = XmlUtil.addElement(parent, "Fault");
		XmlUtil.addElement(fault, "Source", _source);
		XmlUtil.addElement(fault, "Code", _code);
		XmlUtil.addElement(fault, "Message", _message);
		if (!_detail.isEmpty())
			XmlUtil.addElement(fault, "Detail", _detail);
		return fault;
	}
}
