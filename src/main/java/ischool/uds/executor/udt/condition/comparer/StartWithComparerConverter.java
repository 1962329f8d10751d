package ischool.uds.executor.udt.condition.comparer;

import ischool.dsa.utility.XmlUtil;
import ischool.uds.executor.udt.condition.Condition;

import org.w3c.dom.Element;

public class StartWithComparerConverter implements IComparerConverter {

	@Override
	public Element convert(Condition condition, Element requestConditionElement) {
		Element comparer = XmlUtil.createElement("StartWith");
		comparer.setAttribute("FieldName", condition.getTarget());
		comparer.setTextContent(requestConditionElement.getTextContent());
		return comparer;
	}

}
