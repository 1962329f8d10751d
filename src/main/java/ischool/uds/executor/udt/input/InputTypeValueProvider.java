/*
 * Maps a field's InputType name to a handler and reads the value through it. Matching ignores
 * case: "xml", "attribute", and either "element" or "" select the three handlers. Any other name
 * throws UDSException. A new handler is created on each call.
 */
package ischool.uds.executor.udt.input;

import ischool.uds.exception.UDSException;
import ischool.uds.executor.udt.insert.field.InsertField;

import org.w3c.dom.Element;

public class InputTypeValueProvider {

	public static IInputTypeHandler getInputTypeHandler(String typeName)
	{
		if(typeName.equalsIgnoreCase("xml"))
			return new XmlInputTypeHandler();
		else if(typeName.equalsIgnoreCase("attribute"))
			return new AttributeInputTypeHandler();
		else if(typeName.equals("") || typeName.equalsIgnoreCase("element"))
			return new ElementInputTypeHandler();
		else
			throw new UDSException("Definition描述錯誤, 不支援的 InputType :"+typeName);
	}
	
	public static String getValue(InsertField field,Element sourceElement) {
		IInputTypeHandler input = getInputTypeHandler(field.getInputType());
		//Attribute 時 sourceElement 為記錄元素本身，值在它的屬性上
		return input.getValue(sourceElement, field.getSource());
	}
}
