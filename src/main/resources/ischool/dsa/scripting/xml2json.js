/*
 * xml2json: turns an XML string into a JavaScript object.
 *
 *   xml2json.parser("<Body><Student ID=\"1\"><Name>Amy</Name></Student></Body>")
 *   => { Body: { Student: { "@": ["ID"], ID: "1", Name: "Amy" } } }
 *
 * - The result is keyed by the root element name (case kept).
 * - An element with no attributes and no child elements becomes its text.
 * - Otherwise it becomes an object: attributes and child elements are properties,
 *   the attribute names are listed in the "@" array, and non-blank text goes to "@text".
 * - Repeated child elements become an array.
 * This is the shape JSXmlHelper writes back to XML.
 */
var xml2json = {
	parser: function (xmlString) {
		var factory = Packages.javax.xml.parsers.DocumentBuilderFactory.newInstance();
		var builder = factory.newDocumentBuilder();
		var source = new Packages.org.xml.sax.InputSource(new Packages.java.io.StringReader(String(xmlString)));
		var root = builder.parse(source).getDocumentElement();
		var result = {};
		result[String(root.getNodeName())] = xml2json.convert(root);
		return result;
	},

	convert: function (element) {
		var ELEMENT_NODE = 1, TEXT_NODE = 3, CDATA_SECTION_NODE = 4;
		var attrs = element.getAttributes();
		var children = element.getChildNodes();
		var hasChildElement = false;
		var text = "";
		var i;

		for (i = 0; i < children.getLength(); i++) {
			var node = children.item(i);
			if (node.getNodeType() == ELEMENT_NODE)
				hasChildElement = true;
			else if (node.getNodeType() == TEXT_NODE || node.getNodeType() == CDATA_SECTION_NODE)
				text += String(node.getNodeValue());
		}

		if (attrs.getLength() == 0 && !hasChildElement)
			return text;

		var obj = {};
		if (attrs.getLength() > 0) {
			// "@" goes first: JSXmlHelper must read it before the attribute properties.
			var names = [];
			obj["@"] = names;
			for (i = 0; i < attrs.getLength(); i++) {
				var attr = attrs.item(i);
				var attrName = String(attr.getNodeName());
				names.push(attrName);
				obj[attrName] = String(attr.getNodeValue());
			}
		}

		for (i = 0; i < children.getLength(); i++) {
			var child = children.item(i);
			if (child.getNodeType() != ELEMENT_NODE)
				continue;
			var name = String(child.getNodeName());
			var value = xml2json.convert(child);
			if (!obj.hasOwnProperty(name))
				obj[name] = value;
			else if (obj[name] instanceof Array)
				obj[name].push(value);
			else
				obj[name] = [obj[name], value];
		}

		if (text.replace(/^\s+|\s+$/g, "") != "")
			obj["@text"] = text;

		return obj;
	}
};
