/*
 * Declares a check on a user against an XML config, which may throw.
 */
package ischool.dsa.interfaces.security;

import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface IRestrict
{
   void restrict(IUserInfo user, Element config)throws Exception;
}
