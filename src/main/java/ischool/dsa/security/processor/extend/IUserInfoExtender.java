package ischool.dsa.security.processor.extend;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IUserInfoExtender {
    IUserInfo extend(IUserInfo user, IContract contract, Element config);
}
