package ischool.dsa.security.passport.user;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

public interface IPassportAccountLinking {

	public IUserInfo getUserInfo(IContract contract , DSAPassport passport);

}
