/*
 * A package within a contract, holding its services keyed by name in insertion order.
 */
package ischool.uds;

import java.util.LinkedHashMap;

/**
 * UDS 套件資訊，內含服務。
 */
public class PackageInformation {

	private String _name;
	private LinkedHashMap<String, ServiceInformation> _services;

	public PackageInformation(String name) {
		_name = name;
		_services = new LinkedHashMap<String, ServiceInformation>();
	}

	public String getName() {
		return _name;
	}

	/**
	 * 取得指定名稱的服務，找不到時回傳 null。
	 */
	public ServiceInformation getService(String name) {
		// The lookup is an exact, case-sensitive key match.
		return _services.get(name);
	}

	/**
	 * 加入服務，沒有名稱的服務（left outer join 的空列）不加入。
	 */
	public void put(ServiceInformation service) {
		if (service == null || service.getName() == null)
			return;
		// A later service with the same name replaces the earlier one and keeps its place.
		_services.put(service.getName(), service);
	}

	public Iterable<ServiceInformation> listService() {
		return _services.values();
	}
}
