package ischool.dsa.security.enhanced;

import org.w3c.dom.Element;

public class EnhancedUserInfoProviderFactory {

	public static IUserInfoProvider createInstance(Element userInfoStorageElement){
		String type = userInfoStorageElement.getAttribute("Type");

		if (type.equalsIgnoreCase("xml"))
			return new XmlUserInfoProvider(userInfoStorageElement);

		return new XmlUserInfoProvider(userInfoStorageElement);
	}
}
