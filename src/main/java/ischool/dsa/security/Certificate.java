/*
 * Holds, with no setters, the user, the token type used and the session agent produced by one
 * authentication; only the token type goes beyond ICertificate.
 */
package ischool.dsa.security;

import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.core.ICertificate;

/**
 * 驗證通過後的憑證：使用者資訊、驗證方式與 Session 代理。
 */
public class Certificate implements ICertificate {

	private IUserInfo _userInfo;
	private String _authType;
	private ISessionAgent _sessionAgent;

	public Certificate(IUserInfo userInfo, String authType, ISessionAgent sessionAgent) {
		_userInfo = userInfo;
		// AuthHelper passes the SecurityToken Type here, using Public when the type is blank.
		_authType = authType;
		_sessionAgent = sessionAgent;
	}

	@Override
	public IUserInfo getUserInfo() {
		return _userInfo;
	}

	@Override
	public ISessionAgent getSessionAgent() {
		return _sessionAgent;
	}

	public String getAuthType() {
		return _authType;
	}
}
