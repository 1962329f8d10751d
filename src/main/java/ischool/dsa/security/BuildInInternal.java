/*
 * Admits callers whose location appears in the server's load-balance URL list, returning Internal
 * user info named after that location.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import org.w3c.dom.Element;

/**
 * Internal 驗證程式
 *
 */
public class BuildInInternal implements IAuthenticator {

	public IContract _contract;

	public BuildInInternal() {

	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location) {
		boolean valid = false;

		for (String url : Server.getServerHandler().listLoadBalance())
			if (url.contains(location)) {
				valid = true;
				break;
			}

		if (!valid)
			throw new DSAServerException(DSStatus.CredentialInvalid("不合法的 IP"));

		UserInfo info = new UserInfo(_contract, "Internal");
		info.setUserName(location);
		return info;
	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;

	}

}
