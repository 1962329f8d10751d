/*
 * Delegates Enhanced authentication to a user info provider chosen from the UserInfoStorage
 * element. It passes a validity window in seconds, read once at init.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.enhanced.EnhancedUserInfoProviderFactory;
import ischool.dsa.security.enhanced.IUserInfoProvider;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Enhanced 驗證程式
 *
 */
public class BuildInEnhanced implements IAuthenticator {

    /**
     * Used when TimeoutSecond is absent or Converter.toInteger cannot use its text.
     */
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;// 預設 Enhanced 驗證時效 30 秒

    private IContract _contract;
    private Element _config;
    private int _timeoutSeconds;

    @Override
    public void init(IContract contract, Element config) {
        _contract = contract;
        _config = config;

        String ts = XmlUtil.getElementText(config, "TimeoutSecond");
        _timeoutSeconds = Converter.toInteger(ts, DEFAULT_TIMEOUT_SECONDS);
    }

    @Override
    public IUserInfo authenticate(Element securityToken, String location) {
        Element uiStorageElement = XmlUtil.selectElement(_config, "UserInfoStorage");

        // The provider is created anew on each call from the config kept at init.
        IUserInfoProvider uip = EnhancedUserInfoProviderFactory.createInstance(uiStorageElement);
        try {
            return uip.authenticate(_contract, securityToken, _timeoutSeconds);
        } catch (Exception e) {
            throw new DSAServerException(DSStatus.CredentialInvalid(e.getMessage()));
        }
    }

}
