package ischool.dsa.security.processor.skippable;

import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.ISkippable;

import org.w3c.dom.Element;

public class ContainPropertySkippable implements ISkippable{
    @Override
    public boolean isSkippable(IUserInfo userInfo, Element securityToken,Element skippableToken){
        String propertyName=skippableToken.getTextContent();
        
        for(Object keyObj:userInfo.getProperties().keySet()){
            String key=keyObj.toString();
            if(key.equalsIgnoreCase(propertyName)){
                return true;
            }
        }
        return false;
    }
}
