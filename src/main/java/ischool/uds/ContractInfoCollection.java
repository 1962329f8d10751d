/*
 * Holds contracts keyed by name in insertion order; a put with an existing name replaces the entry
 * but keeps its original position.
 */
package ischool.uds;

import java.util.LinkedHashMap;

/**
 * UDS 合約資訊集合。
 */
public class ContractInfoCollection {

	private LinkedHashMap<String, ContractInformation> _contracts;

	public ContractInfoCollection() {
		_contracts = new LinkedHashMap<String, ContractInformation>();
	}

	public boolean contains(ContractInformation contract) {
		// Matches by name only, so a different object with the same name counts as contained.
		return contract != null && _contracts.containsKey(contract.getName());
	}

	/**
	 * 取得指定名稱的合約，找不到時回傳 null。
	 */
	public ContractInformation getContract(String name) {
		return _contracts.get(name);
	}

	public void put(ContractInformation contract) {
		_contracts.put(contract.getName(), contract);
	}

	public Iterable<ContractInformation> listContract() {
		return _contracts.values();
	}
}
