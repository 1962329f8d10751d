/*
 * Keeps user accounts as User elements, with a Name and a hashed Password attribute, under
 * UserInfoStorage in the Basic section of the SMAuthentication property of the server XML. Each
 * change lowercases the name, hashes the password where one is given, looks up the storage element
 * again, edits it, and writes the whole server XML back through setConfiguration. setHashProvider
 * must run before addUser or changePassword.
 */
package ischool.dsa.application.servermanager.account;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.security.hash.IHashProvider;
import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 以 XML 檔案記錄帳號資訊的實作。
 * 
 */

public class XmlFileAccountManager implements IAccountManager
{
    /**
     * Set only by setHashProvider. While it is null, the compute call throws a
     * NullPointerException, which the catch blocks rewrap as a compute error.
     */
    private IHashProvider _provider;

    public XmlFileAccountManager()
    {
    }

    @Override
    public void addUser(String user, String password)
    {

        // 經過這邊，把帳號一律轉換成「小寫」處理。
        user = user.toLowerCase();

        // Create password hash
        try
        {
            // Hashing happens before the lookup, so a provider failure is reported even for a name
            // that already exists.
            password = _provider.compute(password);
        }
        catch (Exception ex)
        {
            throw new DSAServiceException(this, "", "Compute Password Error.", ex);
        }

        // Select User element
        Element storageElement = getStorageElement();
        Element userElement = XmlUtil.selectElementByAttribute(storageElement, "User", "Name",
                user);

        // Names are compared after lowercasing, so "Alice" and "alice" are one account, and adding
        // the second one fails here.
        if (null == userElement)
        {
            Element newUserElement = XmlUtil.addElement(storageElement, "User");
            newUserElement.setAttribute("Name", user);
            newUserElement.setAttribute("Password", password);
            // Persists at once: each successful add, change or remove does one full configuration
            // write.
            save(storageElement);
        }
        else
        {
            throw new DSAServiceException(this, "", "此帳號已存在 : " + user);
        }
    }

    @Override
    public void changePassword(String user, String password)
    {
        // 經過這邊，把帳號一律轉換成「小寫」處理。
        user = user.toLowerCase();

        // Create password hash
        try
        {
            password = _provider.compute(password);
        }
        catch (Exception ex)
        {
            throw new DSAServiceException(this, "", "Compute Password Error.", ex);
        }

        // Select User element
        Element storageElement = getStorageElement();
        Element userElement = XmlUtil.selectElementByAttribute(storageElement, "User", "Name",
                user);

        if (null != userElement)
        {
            // Replaces the old hash in place and leaves the Name attribute unchanged.
            userElement.setAttribute("Password", password);
            save(storageElement);
        }
        else
        {
            throw new DSAServiceException(this, "", "此帳號不存在 : " + user);
        }
    }

    /**
     * Removal never touches the hash provider, so it works even if setHashProvider was never
     * called.
     */
    @Override
    public void removeUser(String user)
    {
        // 經過這邊，把帳號一律轉換成「小寫」處理。
        user = user.toLowerCase();

        // Select User element
        Element storageElement = getStorageElement();
        Element userElement = XmlUtil.selectElementByAttribute(storageElement, "User", "Name",
                user);

        if (null != userElement)
        {
            storageElement.removeChild(userElement);
            save(storageElement);
        }
        else
        {
            throw new DSAServiceException(this, "", "此帳號不存在 : " + user);
        }
    }

    @Override
    public void setHashProvider(IHashProvider provider)
    {
        _provider = provider;
    }

    private Element getBasicElement()
    {
        Element serverXml = Server.getServerHandler().getServerXML();
        Element propElement = XmlUtil.selectElementByAttribute(serverXml, "Property", "Name",
                "SMAuthentication");
        // Treats the first child element of the SMAuthentication property as the authentication
        // node, whatever its tag name.
        Element authElement = XmlUtil.selectFirstElement(propElement);
        return XmlUtil.selectElement(authElement, "Basic");
    }

    private Element getStorageElement()
    {
        Element basicElement = getBasicElement();
        return XmlUtil.selectElement(basicElement, "UserInfoStorage");
    }

    private void save(Element storageElement)
    {
        Element serverXml = Server.getServerHandler().getServerXML();
        Element propElement = XmlUtil.selectElementByAttribute(serverXml, "Property", "Name",
                "SMAuthentication");
        Element authElement = XmlUtil.selectFirstElement(propElement);
        Element basicElement = XmlUtil.selectElement(authElement, "Basic");
        // Follows the same path as getBasicElement, places the edited storage element under Basic
        // as UserInfoStorage, then submits the entire server XML.
        XmlUtil.setElement(basicElement, "UserInfoStorage", storageElement);
        Server.getServerHandler().setConfiguration(serverXml);
    }
}
