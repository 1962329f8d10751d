/*
 * Builds a registry of authenticators keyed by lower-cased token type from an XML config, and
 * hands them out per request. init must run first. It registers each built-in type whose element
 * is present and enabled, using the built-in class unless DriverClass names one to load by
 * reflection. It then adds CustomAuthenticator entries and keeps the Session/SessionManager
 * manager and the UserInfoProcessors element, which process passes to UserInfoProcessFactory.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.processor.UserInfoProcessFactory;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.SessionManagerFactory;
import ischool.dsa.server.Server;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class AuthenticatorManager implements IAuthenticatorManager {
	/**
	 * Keys are always stored lower case, so lookups ignore the case of the token type.
	 */
	private Map<String, IAuthenticator> authens;
	private ISessionManager _sessionManager;
	private IContract _contract;
	/**
	 * Null when the config has no UserInfoProcessors element; it is passed along unchanged on each
	 * process call.
	 */
	private Element _userInfoProcesses;

	public AuthenticatorManager() {

	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;
		authens = new HashMap<String, IAuthenticator>();

		Element basicElement = XmlUtil.selectElement(config, "Basic");
		Element sessionElement = XmlUtil.selectElement(config, "Session");
		Element publicElement = XmlUtil.selectElement(config, "Public");
		Element internalElement = XmlUtil.selectElement(config, "Internal");
		Element passportElement = XmlUtil.selectElement(config, "Passport");
		Element enhancedElement = XmlUtil.selectElement(config, "Enhanced");
		Element passportAccessTokenElement = XmlUtil.selectElement(config, "PassportAccessToken");

		if (basicElement != null) {
			setupAuth(contract, "Basic", basicElement, new BuildInBasic());
		}
		if (sessionElement != null) {
			setupAuth(contract, "Session", sessionElement, new BuildInSession());
		}
		if (publicElement != null) {
			setupAuth(contract, "Public", publicElement, new BuildInPublic());
		}
		if (internalElement != null) {
			setupAuth(contract, "Internal", internalElement, new BuildInInternal());
		}
		if (passportElement != null) {
			setupAuth(contract, "Passport", passportElement, new BuildInPassport());
		}
		if (enhancedElement != null) {
			setupAuth(contract, "Enhanced", enhancedElement, new BuildInEnhanced());
		}
		if (passportAccessTokenElement != null) {
			setupAuth(contract, "PassportAccessToken", passportAccessTokenElement, new BuildInPassportAccessToken());
		}

		// custom authenticator
		for (Element each : XmlUtil.selectElements(config, "CustomAuthenticator")) {
			String tokeType = each.getAttribute("TokenType");
			IAuthenticator auth = createAuthenticator(tokeType, each);
			initAuth(auth, contract, each);
			authens.put(tokeType.toLowerCase(), auth);
		}

		// Left null when there is no Session element, so getSessionManager then returns null.
		if (sessionElement != null) {
			Element smElement = XmlUtil.selectElement(sessionElement, "SessionManager");
			_sessionManager = SessionManagerFactory.createInstance(contract, smElement);
		}

		_userInfoProcesses = XmlUtil.selectElement(config, "UserInfoProcessors");

	}

	private void setupAuth(IContract contract, String tokenType, Element config, IAuthenticator defaultAuth) {
		// A missing Enabled attribute counts as enabled because true is passed as the fallback. A
		// disabled type is never registered, so lookups for it fail unless Public is registered.
		boolean enabled = Converter.toBoolean(config.getAttribute("Enabled"), true);
		if (!enabled) {
			return;// Authenticator 可設定停用
		}
		tokenType = tokenType.toLowerCase();
		IAuthenticator auth;
		if (config.getAttribute("DriverClass").equals("")) {
			auth = defaultAuth;
		} else {
			auth = createAuthenticator(tokenType, config);
		}

		initAuth(auth, contract, config);

		authens.put(tokenType, auth);
	}

	private IAuthenticator createAuthenticator(String tokenType, Element config) {
		String driverClass = config.getAttribute("DriverClass");

		if (driverClass.equals(""))
			throw new DSAServerException(
					DSStatus.ApplicationUnavailable("Missing DriverClass Attribute in Authenticator :" + tokenType));

		Object objauth = null;
		try {
			// Any failure while loading or instantiating, errors included, surfaces as
			// ApplicationUnavailable naming the class.
			objauth = Server.classForName(driverClass).newInstance();
		} catch (Throwable ex) {
			String msg = String.format("建立 Authenticator 趨動類別錯誤(%s)。", driverClass);
			throw new DSAServerException(DSStatus.ApplicationUnavailable(msg), ex);
		}

		if (objauth instanceof IAuthenticator) {
			return (IAuthenticator) objauth;
		} else {
			String msg = String.format("指定的 Authenticator 趨動類別未實作 IAuthenticator 介面(%s)。", driverClass);
			throw new DSAServerException(DSStatus.ApplicationUnavailable(msg));
		}
	}

	private void initAuth(IAuthenticator auth, IContract contract, Element config) {
		try {
			auth.init(contract, config);
		} catch (DSAServerException ex) {
			throw ex; // 直接抛出原對 Exception
		} catch (Exception ex) {
			String msg = "初始化 Authenticator 錯誤。";
			throw new DSAServerException(DSStatus.ApplicationUnavailable(msg), ex);
		}
	}

	@Override
	public IAuthenticator getAuthenticator(String tokenType) {
		tokenType = tokenType.toLowerCase();

		// The listing of registered types is built on every call but only used in the error
		// message.
		StringBuilder sb = new StringBuilder();
		for (String auth : authens.keySet()) {
			sb.append(auth).append(" : ").append(authens.get(auth).toString()).append("\n");
		}

		// When Public is registered it wins over every requested type; e.g. with Public and Basic
		// configured, asking for "Basic" still returns the Public authenticator.
		if (this.authens.containsKey("Public".toLowerCase()))
			return this.authens.get("Public".toLowerCase());
		else if (!authens.containsKey(tokenType))
			throw new DSAServerException(
					DSStatus.CredentialInvalid("此 Contract 不支援指定的 SecurityToken 類型：" + tokenType + "\n" + sb.toString()));
		else
			return authens.get(tokenType);
	}

	@Override
	public ISessionManager getSessionManager() {
		return _sessionManager;
	}

	@Override
	public IUserInfo process(IUserInfo userInfo, Element securityToken) {
		return UserInfoProcessFactory.processUserInfo(_contract, userInfo, _userInfoProcesses, securityToken);
	}

}
