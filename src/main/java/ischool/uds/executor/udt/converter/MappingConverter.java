package ischool.uds.executor.udt.converter;

import ischool.uds.exception.UDSException;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 對應轉換器。
 */
public class MappingConverter implements IConverter {
	
	public MappingConverter(Element converterElement) {
		for (int i = 0; i < converterElement.getChildNodes().getLength(); i++) {
			Node node = converterElement.getChildNodes().item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("Default")) {
					this._default = node.getTextContent();
				}
				else if (node.getNodeName().equals("Mapping")) {
					Element mapElement = (Element) node;
					if (!mapElement.hasAttribute("If"))
						throw new UDSException("Definition檔描述錯誤, MappingConverter 缺少必要屬性 If。");
					String iif = mapElement.getAttribute("If");
					String value = mapElement.getTextContent();
					_map.put(iif, value);
				}
			}
		}
	}

	private HashMap<String, String> _map = new HashMap<String, String>();
	private String _default;
	
	@Override
	public String convert(String original) {
		if (_map.containsKey(original))
			return _map.get(original);
		if (_default == null)
			return original;
		return _default;
	}

}
