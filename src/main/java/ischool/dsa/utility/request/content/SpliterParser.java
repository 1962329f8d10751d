package ischool.dsa.utility.request.content;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
* 分隔符格式的解析器，以 __Body 節點做為外層節點
* */
public class SpliterParser implements IContentParser{
    
    @Override
    public Element parse(String reqContent){
            
        Element req = XmlUtil.createElement("__Body");            
        
        if(reqContent == null) { return req; }
        
        if(reqContent.equals("")) { return req; }
        
        try{
        reqContent = new String(reqContent.getBytes("iso-8859-1") , "UTF-8");
        String[] conditions = reqContent.split(";");
        
        for(String condition : conditions){
            
            String[] split = condition.split(":");
            
            String name = split[0];
                        
            String value = "";
                        
            if(split.length > 1){
                value = split[1];
            }
            
            XmlUtil.addElement(req , name , value);
        }    
        
        return req;
    }
    catch(java.lang.Exception ex){
        throw new DSAServerException(DSStatus.InvalidRequestDocument("Request content parse error : " + reqContent) , ex);
    }
    }
}
