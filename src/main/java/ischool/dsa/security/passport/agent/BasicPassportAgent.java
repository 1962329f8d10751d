/*
 * Checks incoming passport security tokens for a contract and turns them into user info. The
 * constructor builds the issuer map, the account-linking element and the applicant set from the
 * config element. When the contract has a "Passport" parameter, the constructor then overlays
 * settings parsed from it. authenticate classifies the passport's issuer, checks its signature,
 * then its scope and applicant (for other issuers only) and its expiry, then hands off to account
 * linking.
 */
package ischool.dsa.security.passport.agent;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.passport.user.IPassportAccountLinking;
import ischool.dsa.security.passport.user.PassportAccountLinkingFactory;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.PassportHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class BasicPassportAgent implements IPassportAgent
{
	private IContract _contract;
	private Element _config;
	/**
	 * Keyed by the Name attribute, so a later Issuer with the same name replaces the earlier one
	 * and contract-parameter issuers override the base config.
	 */
	private HashMap<String, Element> _issuers;
	private Element _accountLinkingElement;
	private Set<String> _authorizedApplicants;

	public BasicPassportAgent(IContract contract, Element config)
	{
		_contract = contract;
		_config = config;
		_issuers = new HashMap<String, Element>();
		_authorizedApplicants = new HashSet<String>();

		for (Element e : XmlUtil.selectElements(_config, "Issuer"))
		{
			String name = e.getAttribute("Name");
			_issuers.put(name, e);
		}

		_accountLinkingElement = XmlUtil.selectElement(_config, "AccountLinking");

		Element authedApplicantElement = XmlUtil.selectElement(_config, "AuthorizedApplicants");

		for (Element e : XmlUtil.selectElements(authedApplicantElement, "Applicant"))
		{
			String applicant = e.getTextContent();
			_authorizedApplicants.add(applicant);
		}

		// 合約參數中的 Passport 設定會補充或覆寫上面的設定
		String passportParam = Server.getServerHandler().getContractParam(contract.getApplicationName(), contract.getName(), "Passport");

		if (passportParam != null)
		{			
			// _config is replaced, so later lookups read only the parsed parameter XML, while base
			// issuers and applicants stay in the collections.
			_config = XmlHelper.parseXml(passportParam);			

			for (Element e : XmlUtil.selectElements(_config, "Issuer"))
			{
				String name = e.getAttribute("Name");
				_issuers.put(name, e);
			}

			// When the parameter has neither element, the AccountLinking element from the base
			// config is kept.
			if (XmlUtil.hasElement(_config, "AccountLinking"))
			{
				// 檢查新版設定
				_accountLinkingElement = XmlUtil.selectElement(_config, "AccountLinking");
			}
			else if (XmlUtil.hasElement(_config, "UserProvider"))
			{
				// 檢查舊版設定
				_accountLinkingElement = XmlUtil.selectElement(_config, "UserProvider");
			}

			authedApplicantElement = XmlUtil.selectElement(_config, "AuthorizedApplicants");
			// Applicants here come from Unit children, while the base config reads Applicant
			// children; both add to the same set.
			for (Element e : XmlUtil.selectElements(authedApplicantElement, "Unit"))
			{
				String applicant = e.getTextContent();
				_authorizedApplicants.add(applicant);
			}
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

		// For a self-issued passport this is null when the contract's own issuer name has no
		// Issuer entry.
		Element issuerElement = _issuers.get(issuer);

		if (validFlag == 1)
		{
			PassportHelper.validSignature(passport, issuerElement);
		}
		else
		{

			PassportHelper.validLocalSignature(_contract, passport, issuerElement);
		}

		if (validFlag == 1)
		{
			// Scope and applicant are checked only for other issuers, using the token's From
			// attribute.
			PassportHelper.validScopeAndApplicant(_contract, passport, issuerElement, fromContract);
		}

		// Expiry is checked for both kinds of issuer, after the signature check.
		PassportHelper.validExpire(passport);

		// get the user name
		IPassportAccountLinking userProvider = PassportAccountLinkingFactory.createInstance(_accountLinkingElement);
		// A linking provider is built from the element on every call.
		return userProvider.getUserInfo(_contract, passport);
	}
}
