/*
 * Builds response envelopes. The no-argument constructor starts with Status code 0 and message
 * Success. The string constructor keeps whatever status the parsed document carries.
 */
package ischool.dsa.utility;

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
public class DSResponse extends DSEnvelope {
	private static final String STATUS = "Status";
	private static final String FAULT = "Fault";

	public DSResponse() {
		setStatus(DSStatus.SUCCESS);
	}

	public DSResponse(String xml) {
		super(xml);
	}

	/**
	 * 設定 Header/Status 的 Code 與 Message。
	 */
	public void setStatus(DSStatus status) {
		Element e = XmlUtil.createElement(STATUS);
		XmlUtil.addElement(e, "Code", status.code());
		XmlUtil.addElement(e, "Message", status.message());
		// setElement replaces the first Status child, so calling setStatus again overwrites the
		// status instead of adding a second one.
		XmlUtil.setElement(getHeader(), STATUS, e);
	}

	/**
	 * 將錯誤內容寫入 Header/Fault (取代既有的)。
	 */
	public void setFault(DSFault fault) {
		// With a null parent, toElement builds the Fault in a separate document; setElement then
		// imports a copy into this header.
		Element e = fault.toElement(null);
		XmlUtil.setElement(getHeader(), FAULT, e);
	}

	public void setParameters(Map<String, String> parameters) {
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			setParameter(entry.getKey(), entry.getValue());
		}
	}

}
