/*
 * Declares session operations that identify a session by its id plus the calling application,
 * contract, host and port. They cover setting a session from property XML, reading the user info,
 * getting and replacing session Properties, invalidating one session and clearing expired
 * sessions.
 */
package ischool.dsa.interfaces.dma.session;

import ischool.dsa.interfaces.IUserInfo;

import java.util.Properties;

public interface ISessionAccess {
	String setSession(String sessionId, String fromApplication, String forContract, String host, int port,
			String action, String propertyXml);

	IUserInfo getUserInfo(String accessPoint, String sessionId, String fromApplication, String host, int port);

	Properties getSessionProperties(String sessionId, String fromApplication, String fromCotnract, String host,
			int port);

	void setSessionProperties(String sessionId, String fromApplication, String fromCotnract, String host, int port,
			Properties prop);

	void invalidSession(String sessionId);

	void clearExpiredSession();
}
