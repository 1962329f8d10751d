/*
 * Maps one request element name (source) to the column it sorts by (target), taken either from the
 * Source and Target attributes of an Order element or passed in directly.
 */
package ischool.dsa.dbhelper3.rule.order;

import org.w3c.dom.Element;

public class Order {
	
	private String _sourceElementName;
	private String _targetElementName;
	
	public Order(Element element)
	{
		// Absent attributes become empty strings, as DOM getAttribute does.
		_sourceElementName = element.getAttribute("Source");
		_targetElementName = element.getAttribute("Target");
		
	}
	
	public Order(String sourceElementName, String targetElementName)
	{
		_sourceElementName=  sourceElementName;
		_targetElementName=targetElementName;
	}
	
	public String getSource(){ return _sourceElementName;}
	public String getTarget(){return _targetElementName;}
	
}
