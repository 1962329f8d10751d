/*
 * Maps user info to and from a "UserInfo" XML element. Scalar fields are stored as attributes,
 * with Property and Role child elements that each carry a Name attribute. cloneUserInfo re-homes a
 * user onto another contract of this server. extendSessionExpired renews a session by writing the
 * user to XML with toElement, replacing Expired, and rebuilding it with the authMethod overload of
 * fromElement.
 */
package ischool.dsa.utility;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Element;

public class UserInfoHelper {
	
	/**
	 * toElement and both fromElement overloads share these names; changing one breaks the round
	 * trip. Property and Role children use the literal "Name", matching ATTRIBUTE_NAME.
	 */
	private final static String ATTRIBUTE_SERVER = "Server";
	private final static String ATTRIBUTE_APPLICATION = "Application";
	private final static String ATTRIBUTE_CONTRACT = "Contract";
	private final static String ATTRIBUTE_TIMEOUT = "Timeout";
	private final static String ATTRIBUTE_EXPIRED="Expired";
	private final static String ATTRIBUTE_USERNAME="UserName";
	private final static String ATTRIBUTE_EXTENDABLE="Extendable";
	private final static String ATTRIBUTE_NAME="Name";
		
	/**
	 * Overload that attaches securityToken. A missing attribute reads as an empty string, per DOM
	 * getAttribute, and true is the fallback passed to Converter.toBoolean for Extendable.
	 */
	public static IUserInfo fromElement(Element source,Element securityToken){
		String serverName = source.getAttribute(ATTRIBUTE_SERVER);
		String appName = source.getAttribute(ATTRIBUTE_APPLICATION);
		String contractName = source.getAttribute(ATTRIBUTE_CONTRACT);
		boolean autoExtendable=Converter.toBoolean(source.getAttribute(ATTRIBUTE_EXTENDABLE),true);
		int timeout = Converter.toInteger(source.getAttribute(ATTRIBUTE_TIMEOUT));
		Date expired=Converter.toDate(source.getAttribute(ATTRIBUTE_EXPIRED));
		
		UserInfo user = new UserInfo(serverName,appName,contractName,timeout,expired,securityToken,autoExtendable);
		user.setUserName(source.getAttribute(ATTRIBUTE_USERNAME));		
		// Property children give key = Name attribute and value = text; Role children carry only
		// their Name.
		for (Element prop : XmlUtil.selectElements(source, "Property")) {
			String name = prop.getAttribute(ATTRIBUTE_NAME);
			String value = prop.getTextContent();
			user.setProperty(name, value);
		}
		for (Element prop : XmlUtil.selectElements(source, "Role")) {
			String name = prop.getAttribute(ATTRIBUTE_NAME);			
			user.addRole(name);
		}
		return user;
	}
	
	/**
	 * Same parsing as the token overload, but stores an auth method string instead of a token.
	 */
	public static IUserInfo fromElement(Element source,String authMethod){
		String serverName = source.getAttribute(ATTRIBUTE_SERVER);
		String appName = source.getAttribute(ATTRIBUTE_APPLICATION);
		String contractName = source.getAttribute(ATTRIBUTE_CONTRACT);
		int timeout = Converter.toInteger(source.getAttribute(ATTRIBUTE_TIMEOUT));
		Date expired=Converter.toDate(source.getAttribute(ATTRIBUTE_EXPIRED));
		boolean autoExtendable=Converter.toBoolean(source.getAttribute(ATTRIBUTE_EXTENDABLE),true);
		
		UserInfo user = new UserInfo(serverName,appName,contractName,timeout,expired,authMethod,autoExtendable);
		user.setUserName(source.getAttribute(ATTRIBUTE_USERNAME));		
		for (Element prop : XmlUtil.selectElements(source, "Property")) {
			String name = prop.getAttribute(ATTRIBUTE_NAME);
			String value = prop.getTextContent();
			user.setProperty(name, value);
		}
		for (Element prop : XmlUtil.selectElements(source, "Role")) {
			String name = prop.getAttribute(ATTRIBUTE_NAME);			
			user.addRole(name);
		}
		return user;
	}
	
	/**
	 * Writes what fromElement reads. Authentic level and auth method are not written, so callers
	 * that rebuild from this element must restore them.
	 */
	public static Element toElement(IUserInfo userInfo){
		Element userElement = XmlUtil.createElement("UserInfo");
		boolean autoExtendable = userInfo.allowExtendExpired();
		userElement.setAttribute(ATTRIBUTE_USERNAME, userInfo.getUserName());
		userElement.setAttribute(ATTRIBUTE_SERVER, userInfo.getAuthServerName());
		userElement.setAttribute(ATTRIBUTE_APPLICATION, userInfo.getAuthAppName());
		userElement.setAttribute(ATTRIBUTE_CONTRACT, userInfo.getAuthContractName());
		userElement.setAttribute(ATTRIBUTE_TIMEOUT, String.valueOf(userInfo.getTimeout()));
		userElement.setAttribute(ATTRIBUTE_EXPIRED, Converter.toDateString(userInfo.getExpired()));
		userElement.setAttribute(ATTRIBUTE_EXTENDABLE, String.valueOf(autoExtendable));		
		//--- properties
		Properties p = userInfo.getProperties();
		for(Object key: p.keySet()){
			// The cast throws ClassCastException if the Properties holds a non-String key.
			String keyName = (String)key;
			String value = p.getProperty(keyName);
			Element proElement = XmlUtil.addElement(userElement, "Property", value);
			proElement.setAttribute("Name", keyName);
		}
		for(String role:userInfo.getRoles()){
			Element roleElement = XmlUtil.addElement(userElement, "Role");
			roleElement.setAttribute("Name", role);			
		}		
		return userElement;
	}
	

  /**
   * Nulls are rejected with RuntimeException before any field is read. Server, application and
   * contract come from this server and the target contract; timeout, expiry, extendable flag,
   * name, level, properties and roles come from the source user.
   */
  public static IUserInfo cloneUserInfo(IUserInfo user, IContract contract, Element securityToken){

    // clone user info.
    if (user == null)
      throw new RuntimeException("UserInfo is null");

    if (contract == null)
      throw new RuntimeException("Contract is null");

    boolean autoExtendable = user.allowExtendExpired();
    UserInfo u = new UserInfo(Server.SERVER_NAME,
                              contract.getApplicationName(),
                              contract.getName(),
                              user.getTimeout(),
                              user.getExpired(),
                              securityToken,
                              autoExtendable);
    u.setUserName(user.getUserName());
    u.setAuthenticLevel(user.getAuthenticLevel());
    u.setProperties(user.getProperties());
    u.addRoles(user.getRoles());

    return u;
  }

  /**
   * If the user is not extendable, the same object is returned unchanged. Otherwise the new expiry
   * is now plus timeout minutes, e.g. 09:00 with a timeout of 20 gives 09:20. The result is a new
   * UserInfo built with the authMethod overload, which takes no security token.
   */
  public static IUserInfo extendSessionExpired(IUserInfo userinfo){
    if (!userinfo.allowExtendExpired()){
      return userinfo;
    }
    Calendar c=Calendar.getInstance();
    c.add(Calendar.MINUTE, userinfo.getTimeout());
    Date newExpired = c.getTime();
    String newExpString = Converter.toDateString(newExpired);    
    Element userElement = toElement(userinfo);
    userElement.setAttribute(ATTRIBUTE_EXPIRED, newExpString);
    UserInfo u = (UserInfo)UserInfoHelper.fromElement(userElement, userinfo.getAuthMethod());
    // The authentic level is not part of the XML, so it is copied across explicitly.
    u.setAuthenticLevel(userinfo.getAuthenticLevel());
    return u;
  }
}
