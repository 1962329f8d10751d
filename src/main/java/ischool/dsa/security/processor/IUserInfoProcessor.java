package ischool.dsa.security.processor;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IUserInfoProcessor {
    IUserInfo process(IContract contract, IUserInfo userInfo, Element processElement, Element securityToken);
}
