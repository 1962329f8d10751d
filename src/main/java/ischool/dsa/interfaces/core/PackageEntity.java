/*
 * Holds a package's short and full names plus the contract it was inherited from; both names are
 * fixed at construction.
 */
package ischool.dsa.interfaces.core;

/**
 * Package 的名稱資料。
 */
public class PackageEntity
{
	private String _name;
	private String _fullName;
	/**
	 * Stays empty unless the static setter marks the package as inherited.
	 */
	private String _belongContractName = "";

	public PackageEntity(String name, String fullName) {
		_name = name;
		_fullName = fullName;
	}

	/**
	 * Package 的定義 (可為 null) 目前沒有使用者，不保留。
	 */
	public PackageEntity(String name, String fullName, String definition) {
		this(name, fullName);
	}

	public String getName() {
		return _name;
	}

	public String getFullName() {
		return _fullName;
	}

	/**
	 * 繼承來的 Package 所屬的 Contract 名稱，非繼承時為空字串。
	 */
	public String getBelongContractName() {
		return _belongContractName;
	}

	/**
	 * Writes the field of the given entity directly, so a null contract name is stored as is and
	 * returned by the getter.
	 */
	public static void setBelongContractName(PackageEntity entity, String contractName) {
		entity._belongContractName = contractName;
	}
}
