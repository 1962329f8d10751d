/*
 * Holds a named, iterable list of Order entries parsed from the Order children of a list element,
 * plus the source element name that OrderHandler uses to find the sort request.
 */
package ischool.dsa.dbhelper3.rule.order;

import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public class OrderList implements Iterable<Order> {

	private String _name;
	private String _source;
	private ArrayList<Order> _list;
	
	public OrderList(Element orderListElement)
	{
		_name = orderListElement.getAttribute("Name");
		
		// An absent Source attribute gives an empty string, which OrderHandler treats as reading
		// orders directly from the request.
		_source = orderListElement.getAttribute("Source");
		
		_list = new ArrayList<Order>();
		for(Element element : XmlUtil.selectElements(orderListElement,"Order"))
		{
			_list.add(new Order(element));
		}
	}
	
	public String getName() { return _name;}
	public String getSource() { return _source;}
	
	@Override
	public Iterator<Order> iterator() 
	{
		return _list.iterator();
	}

}
