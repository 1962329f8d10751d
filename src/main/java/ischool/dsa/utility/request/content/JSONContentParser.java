package ischool.dsa.utility.request.content;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Element;

/**
* 純JSON Parser
* */
public class JSONContentParser implements IContentParser {

    @Override
    public Element parse(String reqContent) {

        if(reqContent == null) { return XmlUtil.createElement("Request"); }
        
        if(reqContent.isEmpty()) { return XmlUtil.createElement("Request"); }
        
        try {
            JSONObject j = new JSONObject(reqContent);
            reqContent = XML.toString(j);                    
            return XmlHelper.parseXml(reqContent);
        }
        catch(JSONException ex) {
            throw new DSAServerException(DSStatus.RequestParserException("json parser occured an Exception."), ex);
        }                
    }
}
