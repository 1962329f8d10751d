/*
 * Tests whether any configured skip condition holds for a user: each Skippable child of the
 * processor element, in document order, becomes a fresh checker chosen by its Type attribute, and
 * the first that accepts returns true.
 */
package ischool.dsa.security.processor.skippable;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.ISkippable;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class SkippableFactory {
    public static boolean isSkippable(IUserInfo userInfo, Element securityToken,Element userInfoProcessorToken){
        for(Element e:XmlUtil.selectElements(userInfoProcessorToken,"Skippable")){
            String type=e.getAttribute("Type");
            ISkippable skip=createInstance(type);
            // The checker also gets its own Skippable element.
            if(skip.isSkippable(userInfo, securityToken, e)){
                return true;
            }
        }
        // No Skippable children, or none accepting, yields false.
        return false;
    }
    
    private static ISkippable createInstance(String type){
        if(type.equalsIgnoreCase("Session")){
            return new SessionSkippable();
        }else if(type.equalsIgnoreCase("HasProperty")){
            return new ContainPropertySkippable();
        }else{
            try{
                // Unknown types load as classes; any failure is an invalid-config error.
                return (ISkippable)(Server.classForName(type).newInstance());
            }catch(Exception ex){
                throw new DSAServerException(DSStatus.InvalidConfigFile("Skippable Error : "+type),ex);
            }
        }
    }
}
