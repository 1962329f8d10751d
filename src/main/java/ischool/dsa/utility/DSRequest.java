/*
 * Adds request-only header fields on top of DSEnvelope. The target contract and service are stored
 * as text elements, and the security token as a whole element. All parameters can be read back as
 * a map. The setters reuse an existing header element or append a new one, so repeated calls
 * overwrite the value instead of adding duplicates.
 */
package ischool.dsa.utility;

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
public class DSRequest extends DSEnvelope {
	private static final String TARGET_CONTRACT = "TargetContract";
	private static final String TARGET_SERVICE = "TargetService";
	private static final String SECURITY_TOKEN = "SecurityToken";

	public DSRequest() {
	}

	public DSRequest(String xml) {
		super(xml);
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
		// The token is imported as a copy that replaces the first existing SecurityToken, so later
		// edits to the caller's element do not reach the request.
		XmlUtil.setElement(getHeader(), SECURITY_TOKEN, token);
	}

	public Map<String, String> getParameters() {
		// LinkedHashMap keeps parameters in document order. A repeated tag name keeps only the
		// last value, and a missing Parameters element gives an empty map.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Element e : XmlUtil.selectElements(XmlUtil.selectElement(getHeader(), PARAMETERS))) {
			map.put(e.getTagName(), e.getTextContent());
		}
		return map;
	}

	private void setHeaderText(String name, String text) {
		Element e = XmlUtil.selectElement(getHeader(), name);
		if (e == null)
			e = XmlUtil.addElement(getHeader(), name);
		e.setTextContent(text == null ? "" : text);
	}
}
