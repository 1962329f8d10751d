/*
 * Holds one service's name, definition element and enabled flag, set only in the constructor;
 * there are no setters.
 */
package ischool.uds;

import org.w3c.dom.Element;

/**
 * UDS 服務資訊。
 */
public class ServiceInformation {

	private String _name;
	private Element _definition;
	private boolean _enabled;

	public ServiceInformation(String name, Element definition, boolean enabled) {
		_name = name;
		_definition = definition;
		_enabled = enabled;
	}

	public String getName() {
		return _name;
	}

	public Element getDefinition() {
		return _definition;
	}

	public boolean isEnabled() {
		return _enabled;
	}
}
