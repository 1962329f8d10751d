/*
 * Flattens an element's child elements into "name:text" pairs joined by ';'. It recurses into
 * children that have children of their own, so only leaves appear, e.g. Roles/Role "a" gives
 * "Role:a".
 */
package ischool.dsa.utility;

import java.util.List;

import org.w3c.dom.Element;

public class PropertyUtil {

	public static String toSimpleElementString(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Element sub : XmlUtil.selectElements(e)) {
			if (sb.length() > 0)
				sb.append(';');
			List<Element> subs = XmlUtil.selectElements(sub);
			if (subs.size() == 0) {
				sb.append(sub.getNodeName()).append(":").append(sub.getTextContent().trim());
			} else {
				sb.append(toSimpleElementString(sub));
			}
		}
		return sb.toString();
	}
}
