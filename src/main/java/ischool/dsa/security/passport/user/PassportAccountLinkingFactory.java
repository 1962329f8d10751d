package ischool.dsa.security.passport.user;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import org.w3c.dom.Element;

public class PassportAccountLinkingFactory {

	public static IPassportAccountLinking createInstance(Element userProviderElement) {
		// 預設的實作。
		if( userProviderElement == null)
			return new DefaultAccountLinkingProvider();
		
		String type = userProviderElement.getAttribute("Type");

		if (type.equalsIgnoreCase("mapping"))
			return new MappingPassportAccountLinking(userProviderElement);
		else if( type.equalsIgnoreCase("multi-mapping"))
			return new MultiMappingPassportAccountLinking(userProviderElement);
		else if (type.equalsIgnoreCase("sql"))
			return new SQLAccountLinking(userProviderElement);
		else {
			String driver = userProviderElement.getAttribute("DriverClass");

			if (!driver.isEmpty()) {
				try {
					Object obj = Server.classForName(driver).newInstance();
					if (obj instanceof IPassportAccountLinking) {
						return (IPassportAccountLinking) obj;
					}
				} catch (ClassNotFoundException ex) {
					throw new DSAServerException(
							DSStatus.InvalidConfigFile("Can't find the PassportUserProvider driver : " + driver));
				} catch (IllegalAccessException ex) {
					throw new DSAServerException(DSStatus.InvalidConfigFile("Illegal Access : " + driver), ex);
				} catch (InstantiationException ex) {
					throw new DSAServerException(
							DSStatus.InvalidConfigFile("Instance can't not be initialize : " + driver), ex);
				}
			}
			return new DefaultAccountLinkingProvider();
		}
	}
}
