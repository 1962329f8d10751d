package ischool.dsa.utility.request.content;

/**
* 進階請求文件解析器
* */
public interface IAdvContentParser extends IContentParser {
}
