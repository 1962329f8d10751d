/*
 * Builds the account manager described by a Basic configuration element. It reads the hash driver
 * class from PasswordHashProvider, requires a UserInfoStorage element, chooses the manager by that
 * element's Type attribute, and gives it the provider before returning it.
 */
package ischool.dsa.application.servermanager.account;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.security.hash.HashProviderFactory;
import ischool.dsa.security.hash.IHashProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class AccountManagerFactory
{
    public static IAccountManager createInstance(Element basicElement)
    {
        // Stays empty when PasswordHashProvider is absent, and that empty name is still passed to
        // HashProviderFactory.
        String driverClass = "";
        Element hashProviderElement = XmlUtil.selectElement(basicElement, "PasswordHashProvider");
        if (null != hashProviderElement)
            driverClass = hashProviderElement.getAttribute("DriverClass");

        IHashProvider provider = HashProviderFactory.createInstance(driverClass);

        Element storageElement = XmlUtil.selectElement(basicElement, "UserInfoStorage");
        if (null == storageElement)
            throw new DSAServerException(DSStatus.InvalidConfigFile("Missing UserInfoStorage Element in server.xml"));

        IAccountManager accountManager = null;
        String type = storageElement.getAttribute("Type");
        // The match ignores case, so "xmlfile" also selects the XML manager. Any other value falls
        // back to the static manager, including the empty string DOM returns for a missing Type.
        if (type.equalsIgnoreCase("XmlFile"))
            accountManager = new XmlFileAccountManager();
        else
            accountManager = new StaticAccountManager();
        accountManager.setHashProvider(provider);
        return accountManager;
    }
}
