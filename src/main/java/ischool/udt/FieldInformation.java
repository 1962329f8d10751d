/*
 * Holds one field definition, built either from explicit values or from a Field XML element, with
 * the name and the default normalized so that later lookups and hasDefaultValue can rely on them.
 */
package ischool.udt;

import ischool.dsa.utility.Converter;
import ischool.udt.types.DataType;

import org.w3c.dom.Element;

/**
 * UDT 欄位定義（_udt_field 的一筆資料）。
 */
public class FieldInformation {
	private String _name;
	private DataType _dataType;
	private boolean _indexed;
	private boolean _allowNull;
	private String _defaultValue;

	public FieldInformation(String name, DataType dataType, boolean indexed, boolean allowNull, String defaultValue) {
		_name = name;
		_dataType = dataType;
		_indexed = indexed;
		_allowNull = allowNull;
		// A null default becomes "", so hasDefaultValue never sees null for objects built this
		// way.
		_defaultValue = defaultValue == null ? "" : defaultValue;
	}

	/**
	 * 由 &lt;Field Name DataType Indexed AllowNull Default/&gt; 建立。
	 */
	public FieldInformation(Element fieldElement) {
		// Trimmed and lowercased; TableInformation.getField also compares without case.
		_name = fieldElement.getAttribute("Name").trim().toLowerCase();
		_dataType = DataType.valueOfUDT(fieldElement.getAttribute("DataType").trim());
		_indexed = Converter.toBoolean(fieldElement.getAttribute("Indexed"));
		_allowNull = Converter.toBoolean(fieldElement.getAttribute("AllowNull"), true);
		// Not trimmed. DOM getAttribute returns "" for an absent attribute, so a missing Default
		// makes hasDefaultValue false.
		_defaultValue = fieldElement.getAttribute("Default");
	}

	public String getName() {
		return _name;
	}

	public DataType getDataType() {
		return _dataType;
	}

	public boolean isIndexed() {
		return _indexed;
	}

	public boolean isAllowNull() {
		return _allowNull;
	}

	public String getDefaultValue() {
		return _defaultValue;
	}

	public boolean hasDefaultValue() {
		// Only an empty string counts as no default; a default made of spaces alone counts as
		// present.
		return !_defaultValue.isEmpty();
	}
}
