/*
 * Delegates authentication for a contract to the contract named in its Extends attribute. init
 * decides once whether that name is a local contract of the same application or a remote access
 * point. It picks a matching authenticator and an optional session manager, then initializes the
 * authenticator with the same config. Afterwards every token type gets that same authenticator,
 * and process hands each result to UserInfoProcessFactory together with the UserInfoProcessors
 * element.
 */
package ischool.dsa.security;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.processor.UserInfoProcessFactory;
import ischool.dsa.security.session.ExtendSessionManager;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.LocalExtendSessionManager;
import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Authentication@Extends 的驗證管理：所有 SecurityToken 都交由被延伸的 Contract 驗證。
 * Extends 為同一 Application 中的 Contract 時使用 BuildInLocalExtend 與 LocalExtendSessionManager，
 * 否則視為遠端的 Access Point，使用 BuildInExtend 與 ExtendSessionManager(需設定 Session/SessionManager)。
 */
public class ExtendAuthenticatorManager implements IAuthenticatorManager {

	private IContract _contract;
	private IAuthenticator _authenticator;
	private ISessionManager _sessionManager;
	private Element _userInfoProcesses;

	public ExtendAuthenticatorManager() {

	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;

		String extName = config.getAttribute("Extends").trim();

		// 名稱中有 "/" 或 ":" 的不是本地 Contract(如網址)
		IContract target = null;
		// A plain name such as "Main" is looked up locally; a name like "a/b" or "x:y" skips the
		// lookup and takes the remote branch.
		if (!extName.contains("/") && !extName.contains(":")) {
			IApplication app = Server.getApplication(contract.getApplicationName());
			if (app != null)
				target = app.getContract(extName);
		}

		// A plain name that the application does not know also falls through to the remote branch.
		if (target != null) {
			_authenticator = new BuildInLocalExtend(target);
			// No session manager is created when the target has none, so getSessionManager can
			// return null.
			if (target.getSessionManager() != null)
				_sessionManager = new LocalExtendSessionManager(contract, target, config);
		} else {
			_authenticator = new BuildInExtend(extName);
			Element sessionElement = XmlUtil.selectElement(config, "Session");
			// Without a Session element the remote branch has no session manager either.
			if (sessionElement != null) {
				Element smElement = XmlUtil.selectElement(sessionElement, "SessionManager");
				_sessionManager = new ExtendSessionManager(smElement, extName, contract);
			}
		}

		// Runs for both branches, after the authenticator type has been chosen.
		_authenticator.init(contract, config);

		// Null when the config has no UserInfoProcessors; it is passed on unchanged to the
		// processor factory.
		_userInfoProcesses = XmlUtil.selectElement(config, "UserInfoProcessors");
	}

	@Override
	public IAuthenticator getAuthenticator(String tokenType) {
		return _authenticator;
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
