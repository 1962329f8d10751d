/*
 * Authenticates internal callers by accepting a request only when its location equals a
 * load-balance entry or that entry's host; anything else raises a credential-invalid server
 * exception. init must run first so each returned user info carries the stored contract.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import java.net.URI;
import java.net.URISyntaxException;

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
			if (location != null && !location.isEmpty()
					&& (url.equals(location) || location.equals(hostOf(url)))) {
				valid = true;
				break;
			}

		if (!valid)
			throw new DSAServerException(DSStatus.CredentialInvalid("不合法的 IP"));

		UserInfo info = new UserInfo(_contract, "Internal");
		info.setUserName(location);
		return info;
	}

	private static String hostOf(String url) {
		try {
			String host = new URI(url).getHost();
			if (host != null)
				return host;
		} catch (URISyntaxException e) {
		}
		return url;
	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;

	}

}
