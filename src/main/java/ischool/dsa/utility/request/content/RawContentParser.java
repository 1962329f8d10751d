package ischool.dsa.utility.request.content;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.net.URLDecoder;

import org.w3c.dom.Element;

public class RawContentParser implements IContentParser{
    
    @Override
    public Element parse(String reqContent){
        
        if(reqContent == null) { return XmlUtil.createElement("Request"); }
        
        if(reqContent.equals("")) { return XmlUtil.createElement("Request"); }
        
        try{
        
        reqContent = URLDecoder.decode(reqContent , "UTF-8");            
        
        return XmlHelper.parseXmlWithException(reqContent);
        
        }catch(java.lang.Exception ex){
            throw new DSAServerException(DSStatus.InvalidRequestDocument("Request content parse error : " + reqContent) , ex);
        }
    }
}
