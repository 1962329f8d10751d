package ischool.dsa.manager.server;

import ischool.dsa.utility.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Maps parameter names to values for one application and substitutes them into text or XML. Each
 * placeholder is APPLICATION_PROPERTY_PREFIX followed by a key.
 */
public class AppParamMap extends HashMap<String, String> {
	static final public String APPLICATION_PROPERTY_PREFIX = "_app_property_";
	private static final long serialVersionUID = 1L;
	private String _appName;

	public AppParamMap(String appName) {
		_appName = appName;
	}

	public String getApplicationName() {
		return _appName;
	}

	public String modify(String text) {
		ArrayList<String> keys = new ArrayList<String>(this.keySet());
		// Keys are replaced in the order LengthComparer gives them. That order decides the result
		// when keys overlap: with keys a and ab, the text _app_property_ab is matched by both.
		Collections.sort(keys, new LengthComparer());

		for (String key : keys)
			text = text.replace(APPLICATION_PROPERTY_PREFIX + key, this.get(key));
		return text;
	}

	public Element modify(Element config) {
		if (config == null)
			return config;

		// The element is serialized, substituted as text and parsed again, so the caller gets a
		// newly parsed Element and config itself is left unchanged.
		String configStr = XmlHelper.convertToString(config);
		configStr = modify(configStr);
		return XmlHelper.parseXml(configStr);
	}
}
