/*
 * Rewraps the request content under a root named by the field's source. The node may hold at most
 * one element. That element's child elements, or its text if it has none, are placed between
 * <source> and </source> tags. More than one element raises REQUEST_INPUT_VALUE_ERROR, and none
 * gives an empty string.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 以Source 當成新的Root取代Request 進來的Root.
 */
public class XmlReplaceRootWithFieldHandler implements IInputTypeHandler
{
	private Field _field;
	
	public XmlReplaceRootWithFieldHandler(Field field)
	{
		_field = field;
	}
	
	@Override
	public String parseContent(Node node) {
		
		Element element = (Element) node;
		
		// 得到 SELECT Source Element 之後的所有 Element
		List<Element> subElements = XmlUtil.selectElements(element);
		
		// 只能有一個子 Element（即 Root），多於一個則出錯。
		if (subElements.size() > 1)
		{
			DBHelperError.REQUEST_INPUT_VALUE_ERROR.throwException(this, "Request field must be a xml format data with root.");
		}
		else if (subElements.size() == 1)
		{
			// With source Data and a node holding <Root><A/><B/></Root>, subElements is [Root],
			// xhElements is [A, B], and the result is <Data> followed by the serialized A and B
			// and then </Data>, so Root is replaced by Data.
			StringBuffer csb = new StringBuffer("<" + _field.getSource() + ">");
			
			// 僅取得 Source 第一個子 Element
			Element xElement = subElements.get(0);
			
			StringBuffer xsb = new StringBuffer("");
			
			// 可能會有多筆子 Element。
			List<Element> xhElements = XmlUtil.selectElements(xElement);

			if (xhElements.size() != 0)
			{
				for (Element x2 : xhElements)
				{
					xsb.append(XmlHelper.convertToString(x2));
				}
			}
			else
			{
				// 這表示 Souce 下面的唯一節點是文字型態。
				xsb.append(xElement.getTextContent());
			}
			
			csb.append(xsb);
			
			return csb.append("</" + _field.getSource() + ">").toString();
		}
		
		return "";
	}

}
