package ischool.dsa.utility.request.content;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;

import javax.servlet.http.HttpServletRequest;

public class ContentParserFactory {
    
    /**
    * 創建一個解析器
    * */
    public static synchronized IContentParser createInstance(HttpServletRequest request , String parserName){        
        
        if(parserName == null) { return new RawContentParser(); }
        
        if(parserName.equals("")) { return new RawContentParser(); }

        if(parserName.equalsIgnoreCase("onelayer")) {return new OneLayerParser(); }

        if(parserName.equalsIgnoreCase("spliter")) {return new SpliterParser(); }
        
        if(parserName.equalsIgnoreCase("root")) { return new RootContentParser(); }
        
        if(parserName.equalsIgnoreCase("json")) { return new JSONContentParser(); }
        
        if(parserName.equalsIgnoreCase("params")) { return new ParamsParser(request); }
        
        throw new DSAServerException(DSStatus.RequestParserException("Unsupport request parser :" + parserName));
    }
    
    
}
