package ischool.dsa.core;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IExtendUserInfo extends IUserInfo 
{
	IUserInfo getOriginalUserInfo();	
	IExtendUserInfo extend(IContract newContract,Element securityToken);
}
