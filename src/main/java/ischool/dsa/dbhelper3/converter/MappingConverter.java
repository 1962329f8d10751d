/*
 * Maps each input through a table built from the config element's children, with a fallback for
 * values that have no match. Lookup falls back to the Default text, or to the input itself when no
 * Default was given. convert depends on the map that initialize creates.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.error.DBHelperError;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 用來把字串值對應成某別值. 定義中放入多個 Item,設定 key(If) 與 value 值.
 * 可以加入 Default 指定若無 key 符合的預設值
 */
public class MappingConverter implements IConverter {

	/**
	 * Null until initialize runs, so convert must not be called first.
	 */
	private HashMap<String, String> _map;
	private String _default;
	
	@Override
	public String convert(String value) {
		
		if(_map.containsKey(value)) {
			return _map.get(value);
		}
		
		// With map {A→1} and no Default, input "B" returns "B"; with Default X it returns X.
		if(_default == null) {
			return value;
		}
		
		return _default;
	}

	@Override
	public void initialize(Element configElement) {
		
		this._map = new HashMap<String, String>();
		
		// Only element children count, so text and comment nodes between items are skipped. A
		// later item with the same key overwrites an earlier one, and a later Default replaces an
		// earlier one.
		for(int i=0; i < configElement.getChildNodes().getLength(); i++) {
			Node ni = configElement.getChildNodes().item(i);
			
			if(ni.getNodeType() == Node.ELEMENT_NODE) {
				if(ni.getNodeName().equals("Default")) {
					_default = ni.getTextContent();
				}
				else if(ni.getNodeName().equals("Mapping") || ni.getNodeName().equals("Item")) {
					
					Element item = (Element)ni;
					String key = "";					
					
					// If wins over Name when an item has both attributes.
					if(item.hasAttribute("If")) {
						key = item.getAttribute("If");
					} else if(item.hasAttribute("Name")) {
						key = item.getAttribute("Name");
					} else {
						throw DBHelperError.CONVERTER_MISSING_PROPERTY.newException(this, "Definition error. MappingConverter missing necessary property : If or Name");
					}
					
					String value = item.getTextContent();
					
					_map.put(key, value);
					// An empty key is also stored under null (HashMap allows it), so convert(null)
					// returns that item's value.
					if(key.isEmpty()) {
						_map.put(null, value);
					}
				}					
			}
		}
		
		
	}

}
