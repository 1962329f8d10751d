package ischool.dsa.security.enhanced;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IUserInfoProvider {

	IUserInfo authenticate(IContract contract, Element securityToken,
			int expireSecond) throws Exception;

}
