/*
 * Reads an input value from the attribute named sourceName on the given element. A null element
 * gives "" as well.
 */
package ischool.uds.executor.udt.input;

import org.w3c.dom.Element;

public class AttributeInputTypeHandler implements IInputTypeHandler{

	/**
	 * 若無法取得輸入的值的話，以空字串表示
	 */
	@Override
	public String getValue(Element sourceElement, String sourceName) {
		if ( sourceElement == null )
			return "";
		if ( sourceElement.hasAttribute(sourceName))
			return sourceElement.getAttribute(sourceName);
		return "";
	}

}
