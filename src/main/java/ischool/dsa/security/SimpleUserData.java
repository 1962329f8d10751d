/*
 * Mutable IUserData filled in by the user-info providers: created empty, then given a name,
 * password, roles and properties through setters.
 */
package ischool.dsa.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class SimpleUserData implements IUserData {

	private boolean _exists;
	private String _userName;
	private String _password;
	private Set<String> _roles;
	private Properties _properties;

	/**
	 * Starts with an empty name, a null password and empty role and property sets, whatever the
	 * exists flag is.
	 */
	public SimpleUserData(boolean exists) {
		_exists = exists;
		_userName = "";
		_password = null;
		_roles = new HashSet<String>();
		_properties = new Properties();
	}

	/**
	 * 代表帳號不存在的物件。
	 */
	public static SimpleUserData getNullUserData() {
		return new SimpleUserData(false);
	}

	@Override
	public boolean exists() {
		return _exists;
	}

	@Override
	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	@Override
	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	@Override
	public Collection<String> getRoles() {
		// Returns the live set, so callers see later addRole calls and can change it themselves.
		return _roles;
	}

	public void addRole(String role) {
		// Duplicate role names collapse into one entry because roles live in a HashSet.
		_roles.add(role);
	}

	@Override
	public Properties getProperties() {
		return _properties;
	}

	/**
	 * 設定帳號屬性，值為 null 時以空字串記錄(Properties 不接受 null)。
	 */
	public void setProperty(String name, String value) {
		_properties.setProperty(name, value == null ? "" : value);
	}
}
