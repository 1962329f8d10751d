/*
 * Finds an account among the User elements of the configured storage element by matching the
 * lower-cased token name against the Name attribute; no roles or properties are set.
 */
package ischool.dsa.security.basic;

import ischool.dsa.contract.IContract;
import ischool.dsa.security.IUserData;
import ischool.dsa.security.SimpleUserData;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 帳號記錄在 UserInfoStorage 中：&lt;User Name="小寫帳號" Password="密碼雜湊"/&gt;
 * (格式同 XmlFileAccountManager)。
 */
public class XmlFileUserInfoProvider extends UserInfoProvider {

	private Element _storage;

	@Override
	public void init(IContract contract, Element userInfoStorage) {
		// The element is kept as given and searched again on each query.
		_storage = userInfoStorage;
	}

	@Override
	public IUserData queryUserData(Element securityToken) {
		// 帳號一律以小寫記錄
		String userName = XmlUtil.getElementText(securityToken, "UserName").trim().toLowerCase();

		// Stored names must already be lower case, since only the token side is lowered before
		// matching.
		Element userElement = XmlUtil.selectElementByAttribute(_storage, "User", "Name", userName);
		if (userElement == null)
			return SimpleUserData.getNullUserData();

		SimpleUserData user = new SimpleUserData(true);
		user.setUserName(userElement.getAttribute("Name"));
		user.setPassword(userElement.getAttribute("Password"));
		return user;
	}
}
