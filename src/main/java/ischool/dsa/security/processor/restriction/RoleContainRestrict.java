package ischool.dsa.security.processor.restriction;

import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.IRestrict;

import org.w3c.dom.Element;

public class RoleContainRestrict implements IRestrict{
    @Override
    public void restrict(IUserInfo userInfo,Element resElement)throws Exception{
        String role=resElement.getAttribute("Role");
        for(String r:userInfo.getRoles()){
            if(r.equalsIgnoreCase(role)){
                return;
            }                
        }
        throw new Exception("User Role must contain :"+role);
    }
}
