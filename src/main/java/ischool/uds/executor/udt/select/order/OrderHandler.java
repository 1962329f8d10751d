package ischool.uds.executor.udt.select.order;

import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;

import java.util.HashMap;

import org.w3c.dom.Element;

public class OrderHandler {

    /** 讓DSA了解可排序哪些條件
     <Orders Source="Order">
     <Order Source="Grade" Target="G.Grade"/>
     <Order Source="Name" Target="P.Name"/>
     <Order Source="ClassName" Target="C.ClassName"/>
     </Orders>
     */
    private HashMap<String, Order> _orders = new HashMap<String, Order>();
    private String _orderSource;

    public OrderHandler(Element definition) {

        //依據 Definition說明書設定排莆功能
        Element orderHandlerElement = XmlUtil.selectElement(definition, "Orders");

        if (orderHandlerElement == null)
        {
            return;
        }

        // 取得DSRequest中， Order資訊的放置位置。
        _orderSource = orderHandlerElement.getAttribute("Source");
        if (_orderSource.equalsIgnoreCase(""))
        {
            _orderSource = "Order";
        }

        // 取得對應值
        for (Element fieldElement : XmlUtil.selectElements(orderHandlerElement, "Order"))
        {
            Order order = new Order(fieldElement);
            _orders.put(order.getSource(), order);
        }
    }

    public Element generateOrderFields(Element request) {

        //檢查
        if (request == null)
        {
            return null;
        }

        if (_orderSource == null)
        {
            return null;
        }

        // 取得需要排莆的源頭欄位，有任何一個對應不到，拋出例外。
        Element reqOrderElement = XmlUtil.selectElement(request, _orderSource);
        if (reqOrderElement == null)
        {
            return null;
        }
        Element returnOrder = XmlUtil.createElement("Order");

        for (Element subElement : XmlUtil.selectElements(reqOrderElement))
        {
            if (!_orders.containsKey(subElement.getNodeName()))
            {
                throw new UDSException("Request文件中包含不合法的排序條件 :" + subElement.getNodeName());
            }
            Order order = _orders.get(subElement.getNodeName());

            Element orderElement = XmlUtil.createElement(order.getTarget());
            orderElement.setTextContent(subElement.getTextContent());
            XmlUtil.appendElement(returnOrder, orderElement);
        }

        return returnOrder;
    }
}
