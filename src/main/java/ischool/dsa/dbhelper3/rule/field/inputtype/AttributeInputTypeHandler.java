/*
 * Reads a field's value from an attribute of the given element, using the field's source as the
 * attribute name; InputTypeHandler passes the request element itself here.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import ischool.dsa.dbhelper3.rule.field.Field;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeInputTypeHandler implements IInputTypeHandler {

	private Field _field;
	
	public AttributeInputTypeHandler(Field field)
	{
		_field = field;
	}
	
	@Override
	public String parseContent(Node element) {
		
		// 此element 不是正常的source, 應該是處理過後的 Field. 
		String source = _field.getSource();
		Element e = (Element)element;
		// A missing attribute yields an empty string, as DOM getAttribute does.
		return e.getAttribute(source);
	}

}
