/*
 * Parses XML into DOM elements and writes elements back out as strings or UTF-8 files; an instance
 * wraps one element and forwards path lookups to XmlUtil. Parsing reuses one DocumentBuilder per
 * thread, which is reset and given a fresh fatal-error handler before each use. Output creates a
 * new Transformer on every call from one shared factory. With indenting on, a stripped copy is
 * written, so the caller's element is left unchanged.
 */
package ischool.dsa.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML 的解析與輸出；另可包住一個 Element，以路徑 (a/b) 讀取其下的內容。
 */
public class XmlHelper {

	/**
	 * DocumentBuilder instances are not thread-safe, so each thread builds its own once, with
	 * external entities and external DTD loading turned off. A configuration failure surfaces as a
	 * RuntimeException on that thread's first use.
	 */
	private static final ThreadLocal<DocumentBuilder> BUILDER = ThreadLocal.withInitial(() -> {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 不讀取外部的 DTD 與實體 (entity)
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	});

	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

	private Element _element;

	public XmlHelper(Element element) {
		_element = element;
	}

	public String getElementText(String path) {
		return XmlUtil.getElementText(_element, path);
	}

	public boolean hasElement(String path) {
		return XmlUtil.hasElement(_element, path);
	}

	public Element getElement(String path) {
		return XmlUtil.selectElement(_element, path);
	}

	public List<Element> getElements(String path) {
		return XmlUtil.selectElements(_element, path);
	}

	private static DocumentBuilder builder() {
		DocumentBuilder builder = BUILDER.get();
		// reset returns the builder to the state it had when created, so nothing from the previous
		// parse on this thread carries over; that is also why the handler is installed after it.
		builder.reset();
		// 解析錯誤以例外回報，不印到 stderr
		builder.setErrorHandler(new DefaultHandler() {
			@Override
			public void fatalError(SAXParseException ex) throws SAXException {
				throw ex;
			}
		});
		return builder;
	}

	static Document newDocument() {
		return builder().newDocument();
	}

	/**
	 * 解析 XML 字串，失敗 (含 null 或空字串) 時傳回 null。
	 */
	public static Element parseXml(String xml) {
		try {
			return parseXmlWithException(xml);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 解析 XML 檔案，失敗時傳回 null。
	 */
	public static Element parseXml(File file) {
		try {
			return builder().parse(file).getDocumentElement();
		} catch (Exception ex) {
			return null;
		}
	}

	public static Element parseXmlWithException(String xml) throws Exception {
		if (xml == null)
			throw new IllegalArgumentException("xml string is null.");
		// The factory is left at its default of not namespace-aware, so elements parsed here have
		// no local names or namespace URIs. An empty string is a fatal parse error, so it throws
		// here and parseXml turns that into null.
		Document doc = builder().parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}

	public static String convertToString(Element element) {
		return convertToString(element, false);
	}

	/**
	 * 將 Element 轉為字串 (不含 XML 宣告)。
	 * 
	 * @param indent 是否縮排輸出
	 */
	public static String convertToString(Element element, boolean indent) {
		if (element == null)
			return "";
		try {
			StringWriter writer = new StringWriter();
			transform(element, new StreamResult(writer), indent, true);
			// Surrounding whitespace is trimmed only in the indented form; unindented output is
			// returned exactly as the transformer wrote it.
			return indent ? writer.toString().trim() : writer.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 將 Element 以 UTF-8 寫入檔案 (含 XML 宣告)。
	 */
	public static void serialXmlTo(Element element, File file, boolean indent) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			transform(element, new StreamResult(out), indent, false);
		}
	}

	private static void transform(Element element, Result result, boolean indent, boolean omitDeclaration) throws Exception {
		Transformer transformer;
		// TransformerFactory is not guaranteed to be thread-safe, so creating transformers is
		// serialized on it; each call then uses its own Transformer.
		synchronized (TRANSFORMER_FACTORY) {
			transformer = TRANSFORMER_FACTORY.newTransformer();
		}
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		Node source = element;
		if (indent) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// 先去掉原有的空白文字節點，以免重複輸出時空行越來越多
			source = element.cloneNode(true);
			removeWhitespaceText(source);
		}
		transformer.transform(new DOMSource(source), result);
	}

	private static void removeWhitespaceText(Node node) {
		boolean hasElementChild = false;
		// The first pass only records whether the node has element children. Whitespace text is
		// dropped only in that case, so a text-only element such as <a> </a> keeps its space.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				hasElementChild = true;
		}
		Node child = node.getFirstChild();
		while (child != null) {
			// next is read before a possible removeChild, because a removed child no longer links
			// to its former sibling.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.ELEMENT_NODE)
				removeWhitespaceText(child);
			else if (hasElementChild && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
				node.removeChild(child);
			child = next;
		}
	}
}
