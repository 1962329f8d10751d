package ischool.dsa.utility.request.content;

import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class RootContentParser implements IContentParser{
    
    @Override
    public Element parse(String reqContent){
        
        Element req = XmlUtil.createElement("Request");
        
        if(reqContent != null) { req.setTextContent(reqContent); }
        
        return req;
    }
}
