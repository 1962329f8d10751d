/*
 * Pairs an authenticated user's information with the agent for that user's session.
 */
package ischool.dsa.interfaces.core;

import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.IUserInfo;

/**
 * 驗證通過後的憑證。
 */
public interface ICertificate
{
	IUserInfo getUserInfo();

	ISessionAgent getSessionAgent();
}
