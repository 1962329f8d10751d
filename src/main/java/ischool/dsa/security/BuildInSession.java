/*
 * Authenticates a request by reading the SessionID text from the security token and looking it up
 * in a session manager that init builds from the config's SessionManager child.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.SessionManagerFactory;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Session 驗證程式
 *
 */
public class BuildInSession implements IAuthenticator {

    private ISessionManager _manager;

    @Override
    public void init(IContract contract, Element config) {

        if (XmlUtil.hasElement(config, "SessionManager")) {
            Element sessionElement = XmlUtil.selectElement(config, "SessionManager");
            _manager = SessionManagerFactory.createInstance(contract, sessionElement);
        }
    }

    @Override
    public IUserInfo authenticate(Element securityToken, String location) {
        XmlHelper token = new XmlHelper(securityToken);

        String sessionId = token.getElementText("SessionID");

        // 驗證 SessionID
        return this._manager.getSession(sessionId);
    }

}
