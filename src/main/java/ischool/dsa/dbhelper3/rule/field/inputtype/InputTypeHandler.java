/*
 * Chooses a field's content parser from its input type, compared case-insensitively: Xml,
 * XmlReplaceRootWithField, XmlWithField, attribute, or text content for anything else. hasRequest
 * makes the same attribute-versus-element split, so callers can check presence before calling
 * getContent.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 根據欄位設定的InputType處理資料的解析。
 *
 */
public class InputTypeHandler {

	public static String getContent(Field field, Element request, Node node)
	{
		IInputTypeHandler handler = null;
		// 取得內含的XML字串
		if(field.getInputType().equalsIgnoreCase("Xml"))
		{
			handler = new XmlInputTypeHandler();
		}
		else if(field.getInputType().equalsIgnoreCase("XmlReplaceRootWithField"))
		{
			// 以setting 中的 Source 設定，當成新的Root, 將原來的Root 刪掉。
			handler = new XmlReplaceRootWithFieldHandler(field);
		}
		else if(field.getInputType().equalsIgnoreCase("XmlWithField"))
		{
			handler = new XmlWithFieldHandler();
		}
		else if(field.getInputType().equalsIgnoreCase("attribute"))
		{
			handler = new AttributeInputTypeHandler(field);
			
			// Attribute 由 request 本身取得。
			node = request;
		}
		else
		{
			// TextContent 
			handler = new TextContentHandler();
		}
		return handler.parseContent(node);
	}
	
	/**
	 * 根據 Source SelectElement 是否有東西(還是null), 不同的 InputType 自動作處理。
	 */
	public static boolean hasRequest(Field field, Element request)
	{
		if(field.getInputType().equalsIgnoreCase("attribute"))
		{
			return request.hasAttribute(field.getSource());
		}
		else
			return XmlUtil.hasElement(request, field.getSource());
	}
}
