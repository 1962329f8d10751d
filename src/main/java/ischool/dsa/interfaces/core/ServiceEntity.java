/*
 * Holds a service's names and its definition as raw XML text, and parses that text on demand
 * whenever the definition, its ServiceDescription or the Usage text is requested. Source, the
 * inheriting contract name and an override flag are extra markers set after construction, the last
 * two only through static setters.
 */
package ischool.dsa.interfaces.core;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Service 的名稱與定義 (定義的根元素為 Service，內含 ServiceDescription)。
 */
public class ServiceEntity
{
	private String _name;
	private String _fullName;
	/**
	 * Kept as a string so each getDefinition call yields a fresh parsed tree.
	 */
	private String _definition;
	private String _source = "";
	private String _belongContractName = "";
	private boolean _override = false;

	public ServiceEntity(String name, String fullName, String definition) {
		_name = name;
		_fullName = fullName;
		_definition = definition;
	}

	public String getName() {
		return _name;
	}

	public String getFullName() {
		return _fullName;
	}

	public String getDefinitionString() {
		return _definition;
	}

	/**
	 * 每次呼叫都重新解析定義，呼叫端可自由修改傳回的元素；沒有定義或無法解析時為 null。
	 */
	public Element getDefinition() {
		return XmlHelper.parseXml(_definition);
	}

	public Element getServiceDescription() {
		// Parses the whole definition again on every call, and getUsage adds one more parse
		// through this method.
		return XmlUtil.selectElement(getDefinition(), "ServiceDescription");
	}

	public String getUsage() {
		return XmlUtil.getElementText(getServiceDescription(), "Usage");
	}

	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		_source = source;
	}

	/**
	 * 繼承來的 Service 所屬的 Contract 名稱，非繼承時為空字串。
	 */
	public String getBelongContractName() {
		return _belongContractName;
	}

	public boolean isOverride() {
		return _override;
	}

	public static void setBelongContractName(ServiceEntity entity, String contractName) {
		entity._belongContractName = contractName;
	}

	/**
	 * The flag can only be set to true; nothing in this class clears it again.
	 */
	public static void setOverride(ServiceEntity entity) {
		entity._override = true;
	}
}
