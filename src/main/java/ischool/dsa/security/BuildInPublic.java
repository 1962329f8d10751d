/*
 * Accepts every token and location without checks, returning Public user info bound to the
 * contract given at init.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

/**
 * Public 驗證程式
 *
 */
public class BuildInPublic implements IAuthenticator {

	public IContract _contract;

	public BuildInPublic() {

	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;
	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location) {
		return new UserInfo(_contract, "Public");
	}

}
