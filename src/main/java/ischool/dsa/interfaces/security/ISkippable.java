/*
 * Decides skippability from user info, a security token and a skippable token.
 */
package ischool.dsa.interfaces.security;

import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface ISkippable {
	boolean isSkippable(IUserInfo userInfo, Element securityToken, Element skippableToken);
}
