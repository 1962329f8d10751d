/*
 * Authenticates against another contract in the same server and extends the resulting user info
 * into this contract. Session tokens are resolved by this contract's own session manager instead.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.IExtendUserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * LocalExtend 驗證程式
 *
 */
public class BuildInLocalExtend implements IAuthenticator {

	private IContract _targetContract;
	private IContract _contract;

	public BuildInLocalExtend(IContract targetContract) {
		_targetContract = targetContract;
	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location) {

		// 加註來源伺服器
		if (securityToken.getAttribute("From").equals(""))
			securityToken.setAttribute("From", _contract.getName());

		try {
			if (!securityToken.getAttribute("Type").equalsIgnoreCase("session")) {

				ICertificate cert = _targetContract.authenticate(securityToken, location);

				// A user info that is not an IExtendUserInfo throws ClassCastException here, which
				// the catch below turns into CredentialInvalid.
				IExtendUserInfo user = (IExtendUserInfo) cert.getUserInfo();

				return user.extend(_contract, securityToken);

			} else { // sessionID
				String sessionid = XmlUtil.getElementText(securityToken, "SessionID");
				return _contract.getSessionManager().getSession(sessionid);
			}
		} catch (DSAServerException ex) {
			throw ex; // 直接抛出原始錯誤，不變更訊息
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.CredentialInvalid(), ex);
		}
	}

	@Override
	public void init(IContract contract, Element config) {
		_contract = contract;
	}

}
