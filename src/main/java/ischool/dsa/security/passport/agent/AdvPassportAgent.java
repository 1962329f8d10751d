/*
 * Authenticates a security token by parsing its passport, classifying its issuer, running the
 * PassportHelper checks in a fixed order and mapping the result to a user. Issuers come from the
 * Issuer elements of the agent config, keyed by Name. The matched issuer element also supplies the
 * AccountLinking setting that resolves the user.
 */
package ischool.dsa.security.passport.agent;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.passport.user.IPassportAccountLinking;
import ischool.dsa.security.passport.user.PassportAccountLinkingFactory;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.PassportHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

public class AdvPassportAgent implements IPassportAgent
{
	private IContract _contract;
	private Element _config;
	private HashMap<String, Element> _issuers;

	public AdvPassportAgent(IContract contract, Element config)
	{
		_contract = contract;
		_config = config;
		_issuers = new HashMap<String, Element>();

		for (Element e : XmlUtil.selectElements(_config, "Issuer"))
		{
			String name = e.getAttribute("Name");
			// If a Name is repeated, the last element is kept.
			_issuers.put(name, e);
		}
	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location)
	{
		String fromContract = securityToken.getAttribute("From");
		DSAPassport passport = DSAPassport.parseFromSecurityToken(securityToken);

		String issuer = passport.getIssuer();
		// 0 : self-issuer, 1 : contract-issuer, -1 : others.
		int validFlag = -1;

		// The contract's own issuer is accepted even when it is absent from the map, and if it is
		// not listed, issuerElement below is null.
		if (issuer.equals(PassportHelper.getIssuer(_contract)))
		{
			validFlag = 0;
		}
		else
		{
			if (_issuers.containsKey(issuer) == false)
			{
				throw new DSAServerException(DSStatus.CredentialInvalid("Invalid passport issuer : " + issuer));
			}

			validFlag = 1;
		}

		Element issuerElement = _issuers.get(issuer);

		// Only issuers taken from the config get the scope and applicant check, which here runs
		// before the signature check, with the token's From attribute passed as fromContract.
		if (validFlag == 1)
		{
			PassportHelper.validScopeAndApplicant(_contract, passport, issuerElement, fromContract);
		}

		if (validFlag == 1)
		{
			PassportHelper.validSignature(passport, issuerElement);
		}
		else
		{

			PassportHelper.validLocalSignature(_contract, passport, issuerElement);
		}

		// Expiry is checked last, after either signature path.
		PassportHelper.validExpire(passport);

		// get the user name
		Element ae = XmlUtil.selectElement(issuerElement, "AccountLinking");
		IPassportAccountLinking userProvider = PassportAccountLinkingFactory.createInstance(ae);
		return userProvider.getUserInfo(_contract, passport);
	}
}
