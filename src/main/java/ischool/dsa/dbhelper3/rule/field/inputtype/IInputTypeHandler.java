/*
 * Common contract for turning a request node into a field's string value.
 */
package ischool.dsa.dbhelper3.rule.field.inputtype;

import org.w3c.dom.Node;

public interface IInputTypeHandler {

	String parseContent(Node element);
}
