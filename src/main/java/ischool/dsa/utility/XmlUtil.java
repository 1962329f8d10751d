/*
 * Navigates and edits DOM trees with simple slash-separated paths, walking direct element children
 * step by step instead of using XPath. Every path lookup goes through selectElements, and the
 * single-element readers take its first match. New and copied nodes are always owned by the
 * parent's document: foreign elements are imported as deep copies, and new trees start from
 * XmlHelper.newDocument. loadURL fetches and parses remote XML, with optional Basic
 * authentication.
 */
package ischool.dsa.utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Element 的選取與建立。路徑以 "/" 分隔子元素名稱 (例如 "Header/Status")，空路徑表示元素本身。
 * 所有方法對 null 的父元素都安全：傳回 null、空的 List 或 ""。
 */
public class XmlUtil {

	/**
	 * 建立一份新文件，傳回其根元素。
	 */
	public static Element createElement(String name) {
		Document doc = XmlHelper.newDocument();
		Element root = doc.createElement(name);
		doc.appendChild(root);
		return root;
	}

	/**
	 * 在 parent 下新增子元素；parent 為 null 時建立一個新的根元素。
	 */
	public static Element addElement(Element parent, String name) {
		return addElement(parent, name, null);
	}

	public static Element addElement(Element parent, String name, String text) {
		Element element;
		if (parent == null) {
			element = createElement(name);
		} else {
			// The element is created by the parent's own document, since DOM refuses to append a
			// node owned by another document.
			element = parent.getOwnerDocument().createElement(name);
			parent.appendChild(element);
		}
		if (text != null)
			element.setTextContent(text);
		return element;
	}

	public static Element addCDATASection(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		// A null text becomes an empty CDATA section, so the element always gets a CDATA child.
		element.appendChild(element.getOwnerDocument().createCDATASection(text == null ? "" : text));
		return element;
	}

	/**
	 * 將 child 的複本加到 parent 之下 (可跨文件)，傳回加入的元素。
	 */
	public static Element appendElement(Element parent, Element child) {
		if (parent == null || child == null)
			return null;
		Element copy = (Element) parent.getOwnerDocument().importNode(child, true);
		parent.appendChild(copy);
		return copy;
	}

	/**
	 * 以 newElement 取代 parent 下第一個名為 name 的子元素，沒有時新增。
	 */
	public static Element setElement(Element parent, String name, Element newElement) {
		if (parent == null || newElement == null)
			return null;
		Element old = selectElement(parent, name);
		Element copy = (Element) parent.getOwnerDocument().importNode(newElement, true);
		// An empty or null name selects parent itself; in that case the copy is appended instead
		// of trying to replace the parent.
		if (old == null || old == parent)
			parent.appendChild(copy);
		else
			old.getParentNode().replaceChild(copy, old);
		return copy;
	}

	public static void removeChilds(Element parent) {
		if (parent == null)
			return;
		while (parent.getFirstChild() != null)
			parent.removeChild(parent.getFirstChild());
	}

	public static void removeElements(Element parent, String path) {
		for (Element e : selectElements(parent, path)) {
			// An empty path selects parent itself, which is skipped here so that only descendants
			// are removed.
			if (e != parent)
				e.getParentNode().removeChild(e);
		}
	}

	public static Element selectElement(Element parent, String path) {
		List<Element> list = selectElements(parent, path);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 所有子元素。
	 */
	public static List<Element> selectElements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null)
			return list;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		}
		return list;
	}

	/**
	 * 依路徑選出所有符合的元素 (依文件順序)。
	 */
	public static List<Element> selectElements(Element parent, String path) {
		List<Element> current = new ArrayList<Element>();
		if (parent == null)
			return current;
		// Each step keeps every child with a matching tag under every current element. For
		// example, "A/B" from an element with two A children collects the B children of both, in
		// document order.
		current.add(parent);
		if (path == null)
			return current;
		for (String step : path.split("/")) {
			// Empty and "." steps are skipped, so "" selects the parent, "a//b" works like "a/b",
			// and "./a" works like "a".
			if (step.isEmpty() || step.equals("."))
				continue;
			List<Element> next = new ArrayList<Element>();
			for (Element e : current) {
				for (Element child : selectElements(e)) {
					// Tag names are compared exactly: case-sensitively and including any prefix.
					if (child.getTagName().equals(step))
						next.add(child);
				}
			}
			current = next;
		}
		return current;
	}

	public static Element selectFirstElement(Element parent) {
		List<Element> list = selectElements(parent);
		return list.isEmpty() ? null : list.get(0);
	}

	public static Element selectElementByAttribute(Element parent, String path, String attrName, String attrValue) {
		return selectElementByAttribute(parent, path, attrName, attrValue, false);
	}

	public static Element selectElementByAttribute(Element parent, String path, String attrName, String attrValue, boolean ignoreCase) {
		// A null attrValue is matched as empty text. getAttribute also returns empty text for a
		// missing attribute, so null matches elements that lack the attribute.
		String value = attrValue == null ? "" : attrValue;
		for (Element e : selectElements(parent, path)) {
			String v = e.getAttribute(attrName);
			if (ignoreCase ? v.equalsIgnoreCase(value) : v.equals(value))
				return e;
		}
		return null;
	}

	/**
	 * 路徑所指元素的文字內容，找不到時傳回 ""。
	 */
	public static String getElementText(Element parent, String path) {
		Element e = selectElement(parent, path);
		return e == null ? "" : e.getTextContent();
	}

	/**
	 * 路徑所指元素的屬性值，找不到時傳回 ""。
	 */
	public static String getAttribute(Element parent, String path, String attrName) {
		Element e = selectElement(parent, path);
		return e == null ? "" : e.getAttribute(attrName);
	}

	public static boolean hasElement(Element parent, String path) {
		return selectElement(parent, path) != null;
	}

	public static Element loadURL(String url) throws IOException {
		return loadURL(url, null, null);
	}

	/**
	 * 讀取 URL 的 XML 內容；有帳號時以 HTTP Basic 認證。
	 */
	public static Element loadURL(String url, String userName, String password) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Credentials are sent only when a user name is given; a null password is sent as an empty
		// one.
		if (userName != null && !userName.isEmpty()) {
			String pair = userName + ":" + (password == null ? "" : password);
			String auth = Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
			connection.setRequestProperty("Authorization", "Basic " + auth);
		}
		try (InputStream in = connection.getInputStream()) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Anything before the first '<', such as a byte order mark, is cut off before parsing.
			// For example, "xx<a/>" becomes "<a/>".
			int start = xml.indexOf('<');
			if (start > 0)
				xml = xml.substring(start);
			return XmlHelper.parseXmlWithException(xml);
		} catch (IOException ex) {
			// IOExceptions are rethrown unchanged, while parse errors are wrapped in an
			// IOException that names the URL.
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Invalid XML from " + url + " : " + ex.getMessage(), ex);
		}
	}
}
