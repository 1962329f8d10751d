package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.session.ISessionManager;

import org.w3c.dom.Element;

/**
 * 管理一個 Contract 的驗證程式(依 SecurityToken 類型)與 Session 管理程式。
 */
public interface IAuthenticatorManager {

	/**
	 * 以 Contract 的 Authentication 設定初始化。
	 */
	void init(IContract contract, Element authElement);

	/**
	 * 取得處理指定 SecurityToken 類型的驗證程式。
	 */
	IAuthenticator getAuthenticator(String tokenType);

	ISessionManager getSessionManager();

	/**
	 * 驗證後以 UserInfoProcessors 處理使用者資訊。
	 */
	IUserInfo process(IUserInfo userInfo, Element securityToken);
}
