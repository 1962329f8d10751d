/*
 * Serializes the single child element of the source element as an XML string. A null element or
 * one with no child elements gives "". More than one child element throws UDSException, with
 * sourceName in the message.
 */
package ischool.uds.executor.udt.input;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;

import java.util.List;

import org.w3c.dom.Element;

public class XmlInputTypeHandler implements IInputTypeHandler{
	@Override
	public String getValue(Element sourceElement,String sourceName) {
		if ( sourceElement == null )
			return "";
		List<Element> list = XmlUtil.selectElements(sourceElement);
		if ( list.size() == 0 ) //無子節點
			return "";
		else if( list.size() > 1 ) //包含多個子節點
			throw new UDSException( "Request文件中包含了不合法的XML資料:" + sourceName );
		//僅包含一個子節點
		//產生XML素材
		return XmlHelper.convertToString( list.get(0) );
	}
}
