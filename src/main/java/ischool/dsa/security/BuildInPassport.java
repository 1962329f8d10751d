/*
 * Wraps a passport agent chosen at init and hands every authenticate call to it unchanged.
 */
package ischool.dsa.security;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.passport.agent.AdvPassportAgent;
import ischool.dsa.security.passport.agent.BasicPassportAgent;
import ischool.dsa.security.passport.agent.IPassportAgent;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Passport 驗證程式
 *
 */
public class BuildInPassport implements IAuthenticator {

	private IPassportAgent _agent;

	public BuildInPassport() {

	}

	@Override
	public void init(IContract contract, Element config) {

		// 判斷 config 的內容
		Element list = XmlUtil.selectElement(config, "IssuerList");
		// With an IssuerList child, the advanced agent gets only that list. Otherwise the basic
		// agent gets the whole config.
		if (list != null)
			_agent = new AdvPassportAgent(contract, list);
		else
			_agent = new BasicPassportAgent(contract, config);

	}

	@Override
	public IUserInfo authenticate(Element securityToken, String location) {
		return _agent.authenticate(securityToken, location);
	}

}
