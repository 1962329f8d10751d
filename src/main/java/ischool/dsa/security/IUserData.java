/*
 * Read view of one looked-up account: whether it exists, its name, password, roles and properties.
 */
package ischool.dsa.security;

import java.util.Collection;
import java.util.Properties;

/**
 * 由使用者資訊存放區查得的帳號資料。
 */
public interface IUserData {

	boolean exists();

	String getUserName();

	String getPassword();

	Collection<String> getRoles();

	Properties getProperties();
}
