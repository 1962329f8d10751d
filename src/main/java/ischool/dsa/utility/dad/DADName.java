/*
 * Splits a DAD name at its first colon into trimmed application and contract parts, with "*" for a
 * missing or empty contract. For example, " app : " gives application "app" and contract "*".
 */
package ischool.dsa.utility.dad;

/**
 * DAD 名稱："application[:contract]"。沒有 contract 部份時，contract 為 "*" (所有 contract)。
 */
public class DADName {

	private String _applicationName;
	private String _contractName;

	public DADName(String dadName) {
		String name = dadName == null ? "" : dadName.trim();
		int index = name.indexOf(':');

		if (index < 0) {
			_applicationName = name;
			_contractName = "*";
		} else {
			_applicationName = name.substring(0, index).trim();
			_contractName = name.substring(index + 1).trim();
			if (_contractName.isEmpty())
				_contractName = "*";
		}
	}

	public String getApplicationName() {
		return _applicationName;
	}

	public String getContractName() {
		return _contractName;
	}

	@Override
	public String toString() {
		// The contract is always shown, so "app" prints as "app:*".
		return _applicationName + ":" + _contractName;
	}
}
