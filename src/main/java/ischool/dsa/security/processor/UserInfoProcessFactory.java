/*
 * Builds the configured chain of user-info processors and passes a user's info through them in
 * turn. The skip check runs first and can return the input untouched, without creating any
 * processor.
 */
package ischool.dsa.security.processor;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.processor.skippable.SkippableFactory;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class UserInfoProcessFactory {

    /**
     * "restrict" and "ExtendProperty" are matched regardless of case; any other value is taken as
     * a class name and created through its no-argument constructor, with any failure, including a
     * failed cast, reported as InvalidConfigFile.
     */
    public static IUserInfoProcessor createInstance(String type) {
        if (type.equalsIgnoreCase("restrict")) {
            return new RestrictionProcessor();
        } else if (type.equalsIgnoreCase("ExtendProperty")) {
            return new ExtendProcessor();
        }
        try {
            return (IUserInfoProcessor) Server.classForName(type).newInstance();
        } catch (Exception ex) {
            throw new DSAServerException(DSStatus.InvalidConfigFile("UserInfoProcessor Error : " + type), ex);
        }
    }

    public static IUserInfo processUserInfo(IContract contract, IUserInfo userInfo, Element userInfoProcessors, Element securityToken) {
        
        if(SkippableFactory.isSkippable(userInfo, securityToken, userInfoProcessors)){
            return userInfo;
        }
        
        // Processors run in document order, each receiving the previous one's output; a new
        // instance is created for every Processor element on every call.
        for (Element e : XmlUtil.selectElements(userInfoProcessors, "Processor")) {
            String type = e.getAttribute("Type");
            IUserInfoProcessor p = UserInfoProcessFactory.createInstance(type);
            userInfo = p.process(contract, userInfo, e, securityToken);
        }

        return userInfo;
    }
}
