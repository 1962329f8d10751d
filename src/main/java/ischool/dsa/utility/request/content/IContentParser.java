package ischool.dsa.utility.request.content;

import org.w3c.dom.Element;

/**
* 請求文件語法分析器
* */
public interface IContentParser {

    /**
    * 執行語法分析
    * */
    public Element parse(String reqContent);
}
