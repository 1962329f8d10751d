package ischool.dsa.utility.request.content;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
* 特殊的解析器，不以文件內容的方式解析，而是直接以URL上的參數做解析
* */
public class ParamsParser implements IContentParser{

    private HttpServletRequest _request;

    public ParamsParser(HttpServletRequest request){
        _request = request;
    }
    
    @Override
    public Element parse(String reqContent) {
                            
        Element req = XmlUtil.createElement("Request");
        
        try{
            reqContent = URLDecoder.decode(_request.getQueryString() , "UTF-8");

            for (Object obj : _request.getParameterMap().keySet()) {

                String key = String.valueOf(obj);

                if (key.equals("stt") || key.equals("content") || key.equals("parser")
                        || key.equals("username") || key.equals("password") || key.equals("sessionid") || key.equals("rsptype")) {
                    continue;
                }

                String value = _request.getParameter(key);

                XmlUtil.addElement(req, key, value);
            }               
            return req;
        }
        catch(java.lang.Exception ex){
            throw new DSAServerException(DSStatus.InvalidRequestDocument("Request content parse error : " + reqContent) , ex);
        }
    }
}
