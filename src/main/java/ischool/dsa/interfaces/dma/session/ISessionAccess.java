/*
 * Declares storing and reading session data, user info and Properties, each addressed by server
 * name, application name, contract, session id and a timeout, plus invalidating one session and
 * clearing expired ones.
 */
package ischool.dsa.interfaces.dma.session;

import ischool.dsa.interfaces.IUserInfo;

import java.util.Properties;

public interface ISessionAccess {
	String setSession(String serverName, String appName, String contract, String sessionid, int timeout,
			String userinfo, String value);

	IUserInfo getUserInfo(String serverName, String appName, String contract, String sessionid, int timeout);

	Properties getSessionProperties(String serverName, String appName, String contract, String sessionid,
			int timeout);

	void setSessionProperties(String serverName, String appName, String contract, String sessionid, int timeout,
			Properties properties);

	void invalidSession(String sessionId);

	void clearExpiredSession();
}
