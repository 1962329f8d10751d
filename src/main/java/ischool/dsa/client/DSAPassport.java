/*
 * Gives a read-only view over a DSAPassport XML element. Getters read attributes of the root and
 * the trimmed texts under its Content element. Nothing is cached: each call walks the DOM again
 * and returns a new collection, so later changes to the element show up. Parsing only checks that
 * the DSAPassport element exists. Callers can use getContentText and getSignature when checking
 * the signature.
 */
package ischool.dsa.client;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.PropertyUtil;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DSAPassport 元素(由 PassportHelper.createPassportElement 產生)：
 * &lt;DSAPassport Version Encoding&gt;&lt;Content&gt;&lt;PassportID/&gt;&lt;Issuer/&gt;&lt;IssueInstant/&gt;&lt;ValidTo/&gt;
 * &lt;Subject/&gt;&lt;AuthMethod/&gt;&lt;RequesterIP/&gt;&lt;Roles&gt;&lt;Role/&gt;&lt;/Roles&gt;&lt;Attributes/&gt;[&lt;Authorized&gt;&lt;Scope/&gt;&lt;/Authorized&gt;]
 * &lt;/Content&gt;&lt;ds:Signature/&gt;&lt;/DSAPassport&gt;
 */
public class DSAPassport {

	public static final String DEFAULT_VERSION = "1.0";

	private Element _passportToken;
	private Element _content;

	private DSAPassport(Element passportToken) {
		_passportToken = passportToken;
		// Content is looked up once here. Every content getter reads from this element.
		_content = XmlUtil.selectElement(passportToken, "Content");
	}

	/**
	 * 由 SecurityToken 中的 DSAPassport 元素解析。
	 */
	public static DSAPassport parseFromSecurityToken(Element securityToken) {
		Element passportToken = XmlUtil.selectElement(securityToken, "DSAPassport");
		// A missing passport is reported as a credential error, so callers see
		// DSStatus.CredentialInvalid rather than a parse failure.
		if (passportToken == null)
			throw new DSAServerException(DSStatus.CredentialInvalid("Missing DSAPassport in SecurityToken."));
		return parseFromPassportToken(passportToken);
	}

	/**
	 * 由 DSAPassport 元素解析。
	 */
	public static DSAPassport parseFromPassportToken(Element passportToken) {
		if (passportToken == null)
			throw new DSAServerException(DSStatus.CredentialInvalid("Missing DSAPassport."));
		return new DSAPassport(passportToken);
	}

	public Element getPassportTokenElement() {
		return _passportToken;
	}

	/**
	 * Version 屬性，未指定時為 1.0。
	 */
	public String getVersion() {
		// DOM getAttribute returns an empty string for a missing attribute, so a missing or blank
		// Version both give 1.0.
		String version = _passportToken.getAttribute("Version").trim();
		if (version.isEmpty())
			return DEFAULT_VERSION;
		return version;
	}

	public String getEncoding() {
		return _passportToken.getAttribute("Encoding");
	}

	public String getIssuer() {
		return getContentValue("Issuer");
	}

	public String getSubject() {
		return getContentValue("Subject");
	}

	public String getRequesterIP() {
		return getContentValue("RequesterIP");
	}

	public Date getIssueInstant() {
		// The text is handed to Converter.toDate as is. The accepted formats and how empty text is
		// handled are up to Converter.
		return Converter.toDate(getContentValue("IssueInstant"));
	}

	public Date getValidTo() {
		return Converter.toDate(getContentValue("ValidTo"));
	}

	public Set<String> getRoles() {
		// Duplicate Role texts collapse into one entry, and document order is not kept.
		Set<String> roles = new HashSet<String>();
		for (Element role : XmlUtil.selectElements(XmlUtil.selectElement(_content, "Roles"), "Role")) {
			roles.add(role.getTextContent().trim());
		}
		return roles;
	}

	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		// Each child element of Attributes becomes a key named by its tag. LinkedHashMap keeps
		// document order. A repeated tag keeps its last value but stays at its first position.
		for (Element attr : XmlUtil.selectElements(XmlUtil.selectElement(_content, "Attributes"))) {
			attributes.put(attr.getNodeName(), attr.getTextContent().trim());
		}
		return attributes;
	}

	public List<DSScope> getAuthorizedScopes() {
		List<DSScope> scopes = new ArrayList<DSScope>();
		for (Element scope : XmlUtil.selectElements(XmlUtil.selectElement(_content, "Authorized"), "Scope")) {
			// One Scope element can yield several DSScope values, so the list can be longer than
			// the number of Scope elements.
			scopes.addAll(DSScope.parse(scope.getTextContent().trim()));
		}
		return scopes;
	}

	/**
	 * 被簽章的內容字串(與 PassportHandler.signElement 簽章時相同)。
	 */
	public String getContentText() {
		return PropertyUtil.toSimpleElementString(_content);
	}

	/**
	 * ds:Signature 元素的內容(1.0 版的簽章值)。
	 */
	public String getSignature() {
		// Only direct children are searched, and they are matched by name rather than namespace:
		// Signature itself or any prefixed form such as ds:Signature. The first match wins, and no
		// match gives an empty string.
		for (Node node = _passportToken.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = node.getNodeName();
			if (name.equals("Signature") || name.endsWith(":Signature"))
				return node.getTextContent().trim();
		}
		return "";
	}

	private String getContentValue(String name) {
		return XmlUtil.getElementText(_content, name).trim();
	}
}
