/*
 * Exchanges an access token for a passport over HTTP, then authenticates that passport through the
 * contract's own authenticate call. init loads a required default provider URL and any named
 * provider URLs. authenticate fetches the passport XML, wraps it in a new SecurityToken of Type
 * Passport and returns the user info from the resulting certificate.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.http.HttpUtil;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class BuildInPassportAccessToken implements IAuthenticator {

	private IContract _contract;
	/**
	 * Provider Name to URL template; a repeated Name fails init with InvalidConfigFile.
	 */
	private Hashtable<String, String> _passport_providers;
	private String _defautl_passport_provider;

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;

		_passport_providers = new Hashtable<String, String>();

		_defautl_passport_provider = XmlUtil.getElementText(config, "DefaultPassportProvider");

		// A missing or blank DefaultPassportProvider fails init, since every unmatched lookup
		// falls back to it.
		if (StringHelper.isNullOrWhiteSpace(_defautl_passport_provider)) {
			throw new DSAServerException(DSStatus.InvalidConfigFile(), "PassportAccessToken 認證設定未指定 DefaultPassportProvider。");
		}

		for (Element pp : XmlUtil.selectElements(config, "PassportProvider")) {
			String name = pp.getAttribute("Name");
			String url = pp.getTextContent();
			if (_passport_providers.containsKey(name))
				throw new DSAServerException(DSStatus.InvalidConfigFile(), "Passport Provider Duplicated：" + name);
			_passport_providers.put(name, url);
		}
	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location) {

		String accessToken = XmlUtil.getElementText(securityToken, "AccessToken");
		String ppProvider = XmlUtil.getElementText(securityToken, "PassportProvider");

		// 取得 Passport
		String passportXmlString = GetPassportFromPassportProvider(accessToken, ppProvider);

		// 解開Passport
		Element passportElement = XmlHelper.parseXml(passportXmlString);

		// 開始做 Passport 驗證
		Element st = XmlUtil.createElement("SecurityToken");
		st.setAttribute("Type", "Passport");

		// From is copied only when set, so the inner authentication keeps the caller's origin.
		if (!securityToken.getAttribute("From").equals(""))
			st.setAttribute("From", securityToken.getAttribute("From"));

		XmlUtil.appendElement(st, passportElement);

		IUserInfo ui = null;

		try {
			ICertificate cert = _contract.authenticate(st, location);
			ui = cert.getUserInfo();
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.CredentialInvalid(), ex);
		}

		return ui;
	}

	private String GetPassportFromPassportProvider(String accessToken, String ppProvider) {
		String ppUrl = _defautl_passport_provider;
		// An unknown or missing provider name silently uses the default URL.
		if (_passport_providers.containsKey(ppProvider))
			ppUrl = _passport_providers.get(ppProvider);

		// Each {AccessToken} placeholder is replaced; e.g. template "token={AccessToken}" with
		// token "abc" gives "token=abc".
		String finalUrl = ppUrl.replaceAll("\\{AccessToken\\}", accessToken);
		String finalPassport = null;
		try {
			finalPassport = HttpUtil.getString(finalUrl);
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.CredentialInvalid(), ex.getCause());
		}

		return finalPassport;
	}
}
