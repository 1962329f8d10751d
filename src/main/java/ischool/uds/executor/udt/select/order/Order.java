package ischool.uds.executor.udt.select.order;

import org.w3c.dom.Element;

public class Order {

    private String _sourceElementName;
    private String _targetElementName;

    public Order(Element element)
    {

        _sourceElementName = element.getAttribute("Source");
        _targetElementName = element.getAttribute("Target");
        if (_sourceElementName.equals(""))
        {
            throw new RuntimeException("Order節點中描述不可缺乏Source屬性");
        }
        if (_targetElementName.equals(""))
        {
            throw new RuntimeException("Order節點中描述不可缺乏Target屬性");
        }
    }

    public Order(String sourceElementName, String targetElementName) {
        _sourceElementName = sourceElementName;
        _targetElementName = targetElementName;
        if (_sourceElementName.equals(""))
        {
            throw new RuntimeException("Order節點中描述不可缺乏Source屬性");
        }
        if (_targetElementName.equals(""))
        {
            throw new RuntimeException("Order節點中描述不可缺乏Target屬性");
        }
    }

    public String getSource()
    {
        return _sourceElementName;
    }

    public String getTarget() {
        return _targetElementName;
    }

}
