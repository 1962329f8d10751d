/*
 * Gathers elements matched by the condition's source path under the request condition's parent
 * into one NotIn element keyed by the target field, with one Value per matched element's text.
 */
package ischool.uds.executor.udt.condition.comparer;

import ischool.dsa.utility.XmlUtil;
import ischool.uds.executor.udt.condition.Condition;

import java.util.List;

import org.w3c.dom.Element;

public class NotInComparerConverter implements IComparerConverter {

	@Override
	public Element convert(Condition condition, Element requestConditionElement) {
		Element content = (Element) requestConditionElement.getParentNode();
		List<Element> elements = XmlUtil.selectElements(content, condition.getSource());
		Element comparer = null;
		for (Element element : elements) {
			// Elements already marked Used are skipped, and each one added is marked below, so
			// every element contributes its value only once.
			if (element.hasAttribute("Used"))
				continue;
			if (comparer == null) {
				comparer = XmlUtil.createElement("NotIn");
				comparer.setAttribute("FieldName", condition.getTarget());
			}
			Element ValueElement = XmlUtil.createElement("Value");
			ValueElement.setTextContent(element.getTextContent());
			XmlUtil.appendElement(comparer, ValueElement);
			element.setAttribute("Used", "true");
		}
		// Null when no unused element matched, such as when none were selected or all were already
		// marked.
		return comparer;
	}

}
