/*
 * Describes one contract: its name, definition element, enabled flag, and its packages keyed by
 * name in insertion order. Parent contract name and usage are read from the definition on every
 * call, not stored.
 */
package ischool.uds;

import ischool.dsa.utility.XmlUtil;

import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * UDS 合約資訊，內含套件。
 */
public class ContractInformation {

	/** 資源回收筒中的合約名稱前綴。 */
	private static final String RECYCLE_PREFIX = "_!_";

	private String _name;
	private Element _definition;
	private boolean _enabled;
	private LinkedHashMap<String, PackageInformation> _packages;

	public ContractInformation(String name, Element definition, boolean enabled) {
		_name = name;
		_definition = definition;
		_enabled = enabled;
		_packages = new LinkedHashMap<String, PackageInformation>();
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

	public boolean isInRecycleBin() {
		// A null name is never in the recycle bin; a name such as "_!_demo" is.
		return _name != null && _name.startsWith(RECYCLE_PREFIX);
	}

	/**
	 * 取得指定名稱的套件，找不到時回傳 null。
	 */
	public PackageInformation getPackage(String name) {
		return _packages.get(name);
	}

	public boolean contains(PackageInformation packageInfo) {
		return packageInfo != null && contains(packageInfo.getName());
	}

	public boolean contains(String packageName) {
		return packageName != null && _packages.containsKey(packageName);
	}

	/**
	 * 加入套件，沒有名稱的套件（left outer join 的空列）不加入。
	 */
	public void put(PackageInformation packageInfo) {
		if (packageInfo == null || packageInfo.getName() == null)
			return;
		// A later package with the same name replaces the earlier one and keeps its place in the
		// order.
		_packages.put(packageInfo.getName(), packageInfo);
	}

	public Iterable<PackageInformation> listPackage() {
		return _packages.values();
	}

	/**
	 * 上層合約名稱：Definition/Authentication/@Extends，沒有時為空字串。
	 */
	public String getParentContractName() {
		Element authElement = XmlUtil.selectElement(_definition, "Authentication");
		if (authElement == null)
			return "";
		// getAttribute returns "" when Extends is absent, so a missing attribute and a missing
		// Authentication element give the same result.
		return authElement.getAttribute("Extends");
	}

	/**
	 * 合約說明：Definition/Usage 的內容。
	 */
	public String getUsage() {
		// Read from the definition on every call; nothing is cached.
		return XmlUtil.getElementText(_definition, "Usage");
	}
}
