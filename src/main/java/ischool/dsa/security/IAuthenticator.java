package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

/**
 * 驗證程式，依 SecurityToken 驗證使用者。
 */
public interface IAuthenticator {

	/**
	 * 以 Contract 的驗證設定初始化，config 可能為 null。
	 */
	void init(IContract contract, Element config);

	/**
	 * 驗證 SecurityToken，失敗時丟出 DSAServerException。
	 */
	IUserInfo authenticate(Element securityToken, String location);
}
