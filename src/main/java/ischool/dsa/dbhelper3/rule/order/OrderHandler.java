/*
 * Builds an ORDER BY clause from the child elements of the request, or of the list's source
 * element when one is set. Each child whose name equals an order's source adds that order's
 * target. Children are walked in request order, so the request decides sort priority.
 */
package ischool.dsa.dbhelper3.rule.order;

import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class OrderHandler {

	private OrderList _list;
	public OrderHandler(OrderList orderList)
	{
		_list = orderList;
	}
	
	public String outputResult(Element request)
	{		
		Element ordersElement = null;
		if (_list.getSource().isEmpty())
		{
			ordersElement = request;
		}
		else
		{
			ordersElement = XmlUtil.selectElement(request, _list.getSource());
		}
		
		// A missing source element means no ordering, so an empty clause is returned rather than
		// an error.
		if (ordersElement == null) return "";
		
		StringBuilder sb = new StringBuilder();
		for(Element oe : XmlUtil.selectElements(ordersElement))
		{
			for(Order order: _list)
			{
				if (order.getSource().equals(oe.getNodeName()))
				{
					if (sb.length() == 0)
					{
						sb.append(" ORDER BY ");
					}
					else
					{
						sb.append(",");
					}					
					
					String sort = "ASC";
					// The direction is desc only when the element text is DESC in any case; any
					// other text, including empty, sorts ASC. For example, <Name>desc</Name> with
					// target name gives " ORDER BY name desc".
					if (oe.getTextContent().equalsIgnoreCase("DESC"))
						sort="desc";
					sb.append(order.getTarget()).append(" " + sort);
				}
			}
		}
		
		return sb.toString();
	}
}
