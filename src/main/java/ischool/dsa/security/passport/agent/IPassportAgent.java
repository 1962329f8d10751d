/*
 * Turns a security token and a location into the authenticated user's info.
 */
package ischool.dsa.security.passport.agent;

import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IPassportAgent
{
	IUserInfo authenticate(Element securityToken, String location);
}
