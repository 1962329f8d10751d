package ischool.dsa.security.basic;

import ischool.dsa.contract.IContract;
import ischool.dsa.security.IUserData;

import org.w3c.dom.Element;

/**
 * Basic 驗證的使用者資訊存放區(UserInfoStorage)。
 */
public abstract class UserInfoProvider {

	/**
	 * 以 UserInfoStorage 設定初始化。
	 */
	public abstract void init(IContract contract, Element userInfoStorage);

	/**
	 * 依 SecurityToken 的 UserName 查詢帳號資料，帳號不存在時回傳 exists() 為 false 的物件。
	 */
	public abstract IUserData queryUserData(Element securityToken);
}
