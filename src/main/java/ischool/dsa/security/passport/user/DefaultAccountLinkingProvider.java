package ischool.dsa.security.passport.user;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.interfaces.IUserInfo;

/**
 * 建立身分識別與DSA系統沒有任何關連的Passport 用戶資料。
 *
 */
public class DefaultAccountLinkingProvider implements IPassportAccountLinking {

	@Override
	public IUserInfo getUserInfo(IContract contract, DSAPassport passport) {
		UserInfo userInfo = new UserInfo(contract , passport);
		
		userInfo.setUserName(passport.getSubject());

		for(String key : passport.getAttributes().keySet())
		{
			userInfo.getProperties().put(key, passport.getAttributes().get(key));
		}
		for(String role : passport.getRoles())
		{
			userInfo.addRole(role);
		}

		return userInfo;
	}

}
