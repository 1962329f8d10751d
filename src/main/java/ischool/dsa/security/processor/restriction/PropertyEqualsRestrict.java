package ischool.dsa.security.processor.restriction;

import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.IRestrict;

import java.util.Properties;

import org.w3c.dom.Element;

public class PropertyEqualsRestrict implements IRestrict{
    @Override
    public void restrict(IUserInfo userInfo,Element resElement)throws Exception{
        String prop,expect;
        prop=resElement.getAttribute("Property");
        expect=resElement.getAttribute("Value");
        
        Properties ps=userInfo.getProperties();
        
        if(ps.containsKey(prop)){
            String value=ps.getProperty(prop);
            if(!expect.equalsIgnoreCase(value)){
                throw new Exception("UserInfo property \""+prop+"\" value \""+value+"\" doesn't match : "+expect);
            }
        }else{
            throw new Exception("UserInfo doesn't contain Property : "+prop);
        }
    }
}
