package ischool.dsa.security.processor.skippable;

import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.ISkippable;

import org.w3c.dom.Element;

public class SessionSkippable implements ISkippable{
    @Override
    public boolean isSkippable(IUserInfo userInfo, Element securityToken,Element skippableToken){
        if(userInfo==null){
            return true;
        }
        String stt=securityToken.getAttribute("Type");
        if(stt.equalsIgnoreCase("session")){
            return true;
        }else{
            return false;
        }
    }
}
