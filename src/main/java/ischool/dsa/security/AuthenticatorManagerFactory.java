/*
 * Creates a contract's authenticator manager from its Authentication element. A DriverClass
 * attribute selects a class to instantiate reflectively; otherwise the built-in
 * AuthenticatorManager is used. Either way init runs before it is returned.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import org.w3c.dom.Element;

public class AuthenticatorManagerFactory {

	public static IAuthenticatorManager createInstance(IContract contract, Element authElement) {

		IAuthenticatorManager authManager = null;

		if (authElement == null)
			throw new DSAServerException(
					DSStatus.InvalidConfigFile("Required Element of Contract Config is missing : Authentication"));

		String driverClass = authElement.getAttribute("DriverClass").trim();
		if (driverClass.isEmpty())
			authManager = new AuthenticatorManager();
		else {
			try {
				Object obj = Server.classForName(driverClass).newInstance();
				authManager = (IAuthenticatorManager) obj;
			} catch (Exception ex) {
				throw new DSAServerException(
						DSStatus.InvalidConfigFile("Count not create Authentication by driver class:" + driverClass));
			}
		}

		authManager.init(contract, authElement);

		return authManager;
	}

}
