/*
 * Turns an incoming SecurityToken element into a certificate in three steps. A per-contract
 * authenticator manager picks an authenticator by the token's Type, the user it returns goes
 * through the manager's process step, and a session agent is attached. Managers are kept in a
 * static concurrent map keyed by application and contract name. getAuthManager fills the map
 * lazily, and reload or reloadContract empties it, so the first call after a reload rebuilds the
 * manager from whatever configuration element that call passes.
 */
package ischool.dsa.utility;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.security.AuthenticatorManagerFactory;
import ischool.dsa.security.Certificate;
import ischool.dsa.security.ExtendAuthenticatorManager;
import ischool.dsa.security.IAuthenticatorManager;
import ischool.dsa.security.session.agent.SessionAgentFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * 依 Contract 的 Authentication 設定驗證 SecurityToken。
 * 每個 Contract(Application + Contract 名稱)的 IAuthenticatorManager 會被快取。
 */
public class AuthHelper {

	private static final String DEFAULT_TOKEN_TYPE = "Public";

	/**
	 * Keys are applicationName:contractName; for example, application demo with contract public
	 * gives demo:public.
	 */
	private static Map<String, IAuthenticatorManager> _managers = new ConcurrentHashMap<String, IAuthenticatorManager>();

	public static ICertificate authenticate(IContract contract, Element authElement, Element securityToken, String location) {
		IAuthenticatorManager am = getAuthManager(contract, authElement);
		return authenticate(contract, am, securityToken, location);
	}

	/**
	 * 依 SecurityToken@Type 選擇驗證程式，驗證後執行 UserInfoProcessors，並附上 Session 代理。
	 * 沒有 SecurityToken 或未指定 Type 時視為 Public。
	 */
	public static ICertificate authenticate(IContract contract, IAuthenticatorManager am, Element securityToken, String location) {
		if (securityToken == null) {
			securityToken = XmlUtil.createElement("SecurityToken");
			securityToken.setAttribute("Type", DEFAULT_TOKEN_TYPE);
		}

		// DOM returns an empty string rather than null for an absent attribute, so trim cannot
		// fail here, and the empty case falls back to Public.
		String tokenType = securityToken.getAttribute("Type").trim();
		if (tokenType.isEmpty())
			tokenType = DEFAULT_TOKEN_TYPE;

		IUserInfo user = am.getAuthenticator(tokenType).authenticate(securityToken, location);
		user = am.process(user, securityToken);

		ISessionAgent agent = SessionAgentFactory.createInstance(contract, securityToken);

		return new Certificate(user, tokenType, agent);
	}

	/**
	 * 取得 Contract 的 IAuthenticatorManager(快取)。
	 */
	public static IAuthenticatorManager getAuthManager(IContract contract, Element authElement) {
		String key = getKey(contract);

		// authElement is used only when the key is not yet cached; a later call with a different
		// element still gets the cached manager.
		IAuthenticatorManager am = _managers.get(key);
		if (am != null)
			return am;

		// 建立時不鎖定，建立過程可能取得其他 Contract 的 IAuthenticatorManager。
		am = createAuthManager(contract, authElement);
		// Two threads can both build a manager for the same key. putIfAbsent keeps whichever was
		// stored first and the other is dropped, so every caller ends up with the same instance.
		IAuthenticatorManager exists = _managers.putIfAbsent(key, am);
		return exists == null ? am : exists;
	}

	/**
	 * 清除所有快取。
	 */
	public static void reload() {
		_managers.clear();
	}

	/**
	 * 清除指定 Contract 的快取，連同各 Application 複製的同名 Contract。
	 */
	public static void reloadContract(IContract contract) {
		// Matching on the suffix :name removes the entry of every application that holds a
		// contract of that name; for example, demo:public and shared:public both go for contract
		// public.
		_managers.keySet().removeIf(key -> key.endsWith(":" + contract.getName()));
	}

	private static IAuthenticatorManager createAuthManager(IContract contract, Element authElement) {
		// A non-blank Extends attribute selects ExtendAuthenticatorManager, initialized here with
		// the contract and element. Otherwise the factory builds the manager, including when
		// authElement is null.
		if (authElement != null && !authElement.getAttribute("Extends").trim().isEmpty()) {
			IAuthenticatorManager am = new ExtendAuthenticatorManager();
			am.init(contract, authElement);
			return am;
		}
		return AuthenticatorManagerFactory.createInstance(contract, authElement);
	}

	private static String getKey(IContract contract) {
		return contract.getApplicationName() + ":" + contract.getName();
	}
}
