/*
 * Authenticates by forwarding the token to another DSA access point given at construction.
 * Non-session tokens are sent with a DS.Base.Connect request, and the UserInfo in the response
 * header is parsed and copied into this contract. Session tokens are resolved by this contract's
 * own session manager, with no remote call.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.DSConnection;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.UserInfoHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Extend 驗證程式
 *
 */
public class BuildInExtend implements IAuthenticator {

	private String _accessPoint;
	private IContract _contract;

	public BuildInExtend(String accessPoint) {
		_accessPoint = accessPoint;
	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location) {

		// Compared ignoring case, so Type "Session" also takes the local session branch.
		if (!securityToken.getAttribute("Type").equalsIgnoreCase("session")) {
			Element content = null;

			DSConnection con = new DSConnection(_accessPoint, securityToken);
			DSRequest req = new DSRequest();
			// The request carries only an empty placeholder element; the credentials travel in the
			// connection's token.
			req.setContent(XmlUtil.createElement("a"));

			try {
				DSResponse rsp = con.sendRequest("DS.Base.Connect", req);
				Element header = rsp.getHeader();
				content = XmlUtil.selectElement(header, "UserInfo");
			} catch (Exception ex) {
				throw new DSAServerException(DSStatus.CredentialInvalid(), ex);
			}

			// A reply without UserInfo in its header is refused with AccessDeny rather than
			// CredentialInvalid.
			if (content == null)
				throw new DSAServerException(DSStatus.AccessDeny(
						"The extending target \"" + _accessPoint + "\" must upgrade to version DSA 4.1.7.1 or later."));

			IUserInfo user = UserInfoHelper.fromElement(content, securityToken);

			// Rebinds the user info to _contract, so init must have run before authenticate.
			user = UserInfoHelper.cloneUserInfo(user, _contract, securityToken);

			return user;
		} else {
			// sessionID
			String sessionid = XmlUtil.getElementText(securityToken, "SessionID");
			return _contract.getSessionManager().getSession(sessionid);
		}

	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;
	}

}
