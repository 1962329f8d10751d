/*
 * Authenticates a user name and password token against a configured user store. init picks the
 * store from the UserInfoStorage Type and a hash provider from the optional PasswordHashProvider
 * DriverClass. authenticate asks the store for the user, hashes the supplied password, compares it
 * with the stored value and builds Normal-level user info.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.basic.DBUserInfoProvider;
import ischool.dsa.security.basic.UserInfoProvider;
import ischool.dsa.security.basic.XmlFileUserInfoProvider;
import ischool.dsa.security.hash.HashProviderFactory;
import ischool.dsa.security.hash.IHashProvider;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Basic 驗證程式
 *
 */
public class BuildInBasic implements IAuthenticator {

    /**
     * The user store, initialized with the UserInfoStorage element rather than the whole config.
     */
    private UserInfoProvider _provider;
    private IHashProvider _hash_provider;
    private IContract _contract;

    @Override
    public void init(IContract contract, Element config) {

        _contract = contract;

        Element storageElement = XmlUtil.selectElement(config, "UserInfoStorage");

        if (storageElement == null)
            throw new DSAServerException(
                    DSStatus.InvalidConfigFile("Missing UserInfoStorage Element in Contract config file.\n" + XmlHelper.convertToString(config)));

        String userStorage = storageElement.getAttribute("Type");

        if (userStorage.isEmpty())
            throw new DSAServerException(DSStatus.InvalidConfigFile("Missing UserInfoStorage Type Attribute in Contract config file."));

        // Stays empty when no PasswordHashProvider element exists; HashProviderFactory decides
        // what an empty class name yields.
        String hashClass = "";
        if (XmlUtil.hasElement(config, "PasswordHashProvider")) {
            Element hashProviderElement = XmlUtil.selectElement(config, "PasswordHashProvider");
            hashClass = hashProviderElement.getAttribute("DriverClass");
        }

        _hash_provider = HashProviderFactory.createInstance(hashClass);

        // Matched ignoring case, so "database" and "XMLFILE" are accepted; any other value fails
        // init.
        if (userStorage.equalsIgnoreCase("Database")) {
            _provider = new DBUserInfoProvider();
        } else if (userStorage.equalsIgnoreCase("XmlFile")) {
            _provider = new XmlFileUserInfoProvider();
        } else {
            String msg = String.format("沒有此種類型的使用者存放區(%s)。", userStorage);
            throw new DSAServerException(DSStatus.InvalidConfigFile(msg));
        }

        _provider.init(contract, storageElement);
    }

    @Override
    public IUserInfo authenticate(Element securityToken, String location) {
        // The whole token goes to queryUserData, so the store reads the identifying fields itself.
        String password = XmlUtil.getElementText(securityToken, "Password");

        IUserData user = _provider.queryUserData(securityToken);

        if (user.exists()) {
            // The stored password must be in the same form the hash provider computes, since the
            // two are compared with exact, case-sensitive equals.
            String computedPassword = "";
            try {
                computedPassword = _hash_provider.compute(password);
            } catch (Exception ex) {
                throw new DSAServerException(DSStatus.CredentialInvalid("密碼加密時發生錯誤"), ex);
            }

            // A null stored password is rejected with the same message as a mismatch.
            if (user.getPassword() == null)
                throw new DSAServerException(DSStatus.CredentialInvalid("比較密碼時發生錯誤。"));

            if (!user.getPassword().equals(computedPassword))
                throw new DSAServerException(DSStatus.CredentialInvalid("比較密碼時發生錯誤。"));

            // Roles and properties come from the store. IPAddress is set after setProperties so it
            // is not replaced by them.
            UserInfo info = new UserInfo(_contract, "Basic");
            info.setUserName(user.getUserName());
            info.setAuthenticLevel(AuthenticLevel.Normal);
            info.addRoles(user.getRoles());
            info.setProperties(user.getProperties());
            info.setProperty("IPAddress", location);

            return info;
        } else
            throw new DSAServerException(DSStatus.CredentialInvalid("帳號不存在."));

    }
}
