/*
 * Describes an authenticated user as a serializable value: name, roles, extra properties, how and
 * where authentication happened, plus expiry, timeout and whether expiry may be extended.
 */
package ischool.dsa.interfaces;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

/**
 * 通過驗證的使用者資訊。
 */
public interface IUserInfo extends Serializable
{
	String getUserName();

	Set<String> getRoles();

	Properties getProperties();

	String getAuthenticLevel();

	String getAuthAppName();

	String getAuthContractName();

	String getAuthServerName();

	Date getExpired();

	int getTimeout();

	String getAuthMethod();

	boolean allowExtendExpired();
}
