/*
 * Strategy for reading one field's raw string value from a request element.
 */
package ischool.uds.executor.udt.input;

import org.w3c.dom.Element;

public interface IInputTypeHandler {	
	public String getValue(Element sourceElement,String sourceName);
}
