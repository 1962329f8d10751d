package ischool.dsa.sharedservices.uds.auth;

import ischool.dsa.security.AuthenticatorManager;

/**
 * UDS Contract 的驗證管理，Authentication 設定與 AuthenticatorManager 相同。
 */
public class UDSAuthenticationManager extends AuthenticatorManager {

	public UDSAuthenticationManager() {
		super();
	}
}
