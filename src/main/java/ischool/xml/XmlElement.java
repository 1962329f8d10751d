/*
 * Wraps a DOM element and resolves slash-separated paths of child element names against it.
 * splitPath normalizes a path by dropping empty and "." segments. selectXmlElements expands every
 * match level by level and selectElement takes the first result. evaluate follows only the first
 * match at each level, records each node's index in its parent, and accepts "@name" for an
 * attribute as a final step.
 */
package ischool.xml;

import ischool.xml.evaluation.EvalItem;
import ischool.xml.evaluation.EvalStep;
import ischool.xml.exception.NodeNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 包裝 DOM Element，提供以路徑 (例如 A/B、@attr) 選取節點的功能。
 */
public class XmlElement {
	private Element _element;

	public XmlElement(Element element) {
		_element = element;
	}

	public Element getRawElement() {
		return _element;
	}

	/**
	 * 依路徑取得第一個符合的子元素，路徑為空字串時回傳自己，找不到時回傳 null。
	 */
	public XmlElement selectElement(String path) {
		// A path with no segments, such as null, "", "/" or ".", returns this without searching.
		if (splitPath(path).isEmpty())
			return this;
		
		List<XmlElement> list = selectXmlElements(path);
		if (list.isEmpty())
			return null;
		return list.get(0);
	}

	/**
	 * 依路徑取得所有符合的子元素，路徑為空字串時回傳只含自己的清單。
	 */
	public List<XmlElement> selectXmlElements(String path) {
		// Breadth-first: each segment replaces the current list with all matching children of
		// every element in it, so once the list is empty it stays empty.
		List<Element> current = new ArrayList<Element>();
		current.add(_element);

		for (String name : splitPath(path)) {
			List<Element> next = new ArrayList<Element>();
			for (Element parent : current) {
				NodeList nodes = parent.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					// Only element children whose node name equals the segment exactly, with case
					// counted, match; a segment like "@id" finds nothing here.
					if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
						next.add((Element) node);
				}
			}
			current = next;
		}

		List<XmlElement> result = new ArrayList<XmlElement>();
		for (Element e : current)
			result.add(new XmlElement(e));
		return result;
	}

	/**
	 * 計算路徑上每一層節點在父節點中的位置，結果由最末端節點開始排列。
	 * 路徑中以 @ 開頭的部份代表屬性。
	 */
	public EvalItem evaluate(String path) {
		List<EvalStep> steps = new ArrayList<EvalStep>();
		Node current = _element;

		for (String name : splitPath(path)) {
			// An attribute found in an earlier step is not an element, so any segment after an "@"
			// step throws NodeNotFoundException.
			if (current.getNodeType() != Node.ELEMENT_NODE)
				throw new NodeNotFoundException("Node not found : " + path);

			// For elements the index counts all child nodes, text and comments included. Example:
			// in <a>\n<b/></a>, b has index 1 because the whitespace text is index 0. For
			// attributes it is the position in the NamedNodeMap.
			int index = -1;
			Node found = null;
			if (name.startsWith("@")) {
				NamedNodeMap attrs = current.getAttributes();
				String attrName = name.substring(1);
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.item(i).getNodeName().equals(attrName)) {
						index = i;
						found = attrs.item(i);
						break;
					}
				}
			} else {
				NodeList nodes = current.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
						index = i;
						found = node;
						break;
					}
				}
			}

			if (found == null)
				throw new NodeNotFoundException("Node not found : " + path);

			steps.add(new EvalStep(index, found));
			current = found;
		}

		// Steps are added in reverse, so the deepest node comes first; an empty path gives an item
		// with no steps.
		EvalItem item = new EvalItem();
		for (int i = steps.size() - 1; i >= 0; i--)
			item.add(steps.get(i));
		item.completed();
		return item;
	}

	private static List<String> splitPath(String path) {
		List<String> names = new ArrayList<String>();
		if (path == null)
			return names;

		// Example: " A/./ /B " splits into ["A", "B"].
		for (String name : path.split("/")) {
			name = name.trim();
			if (name.isEmpty() || name.equals("."))
				continue;
			names.add(name);
		}
		return names;
	}
}
