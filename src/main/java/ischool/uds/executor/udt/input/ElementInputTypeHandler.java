/*
 * Returns the element's full text content, including text inside nested elements; sourceName is
 * ignored.
 */
package ischool.uds.executor.udt.input;

import org.w3c.dom.Element;

public class ElementInputTypeHandler implements IInputTypeHandler{

	@Override
	public String getValue(Element sourceElement,String sourceName) {
		return sourceElement.getTextContent();
	}

}
