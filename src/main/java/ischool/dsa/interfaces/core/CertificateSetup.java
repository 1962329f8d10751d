/*
 * Reads a contract's passport-issuing settings from an optional CertificateProvider element into
 * three read-only values. With no element the object keeps its defaults: disabled, an empty issuer
 * and DEFAULT_TIMEOUT.
 */
package ischool.dsa.interfaces.core;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Contract 發行 Passport 的設定，來源為 Contract 設定中的 CertificateProvider 元素：
 * &lt;CertificateProvider Enabled="true"&gt;&lt;Issuer/&gt;&lt;Timeout&gt;分鐘&lt;/Timeout&gt;&lt;/CertificateProvider&gt;
 * 沒有此元素時不發行 Passport。
 */
public class CertificateSetup
{
	public static final int DEFAULT_TIMEOUT = 1500;

	private boolean _enabled = false;
	private String _issuer = "";
	private int _timeout = DEFAULT_TIMEOUT;

	public CertificateSetup() {
	}

	public CertificateSetup(Element certificateProvider) {
		if (certificateProvider == null)
			return;
		// When the element exists but Enabled is missing or unrecognised, passport issuing counts
		// as enabled, because toBoolean falls back to true.
		_enabled = Converter.toBoolean(certificateProvider.getAttribute("Enabled"), true);
		_issuer = XmlUtil.getElementText(certificateProvider, "Issuer").trim();
		// A missing or non-integer Timeout text, for example "abc", falls back to DEFAULT_TIMEOUT
		// through the catch in toInteger.
		_timeout = Converter.toInteger(XmlUtil.getElementText(certificateProvider, "Timeout").trim(), DEFAULT_TIMEOUT);
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public String getIssuer() {
		return _issuer;
	}

	public int getTimeout() {
		return _timeout;
	}
}
