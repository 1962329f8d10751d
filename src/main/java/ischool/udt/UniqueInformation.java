/*
 * Describes a unique key on a table. It is built from an XML element's FieldName children, from a
 * given field list, or from a name plus field numbers. When no name is supplied, the name is
 * derived lazily from the table name and the sorted field names. Two instances are equal when
 * those names match ignoring case.
 */
package ischool.udt;

import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class UniqueInformation {
	private String _tableName;
	private String _uniqName;
	private List<String> _fields;

	/**
	 * Only the name-and-numbers constructor sets this; the other constructors leave it null.
	 */
	private int []_fieldNumbers;

	public UniqueInformation(String tableName, Element uniqElement) {
		_fields = new ArrayList<String>();
		_tableName = tableName.trim().toLowerCase();

		for (Element e : XmlUtil.selectElements(uniqElement, "FieldName")) {
			_fields.add(e.getTextContent().toLowerCase().trim());
		}
	}

	public UniqueInformation(final String tableName, List<String> fields) {
		_tableName = tableName;
		_fields = fields;
	}
	
	public UniqueInformation(String uniqName,int []fieldNumbers){
		_uniqName = uniqName;
		_fieldNumbers = fieldNumbers;
		_fields=new ArrayList<String>();
	}

	public String getUniqueName() {
		if (this._uniqName == null) {
			_uniqName = genUniqueName();
		}
		return _uniqName;
	}

	/**
	 * 依據資料表名稱與各欄位的名稱有 Unique Key 的 index 名稱。
	 * 命名規則：uniq_{tableName}_{colName1}_{colName2}_..... 
	 * 主要透過此命名規則來作為比對是否有做重複的索引。
	 */
	private String genUniqueName() {
		// Sorting makes the name independent of field order, and it reorders the stored list
		// itself. For example, table "t" with fields b, a gives "uniq_t_a_b".
		Collections.sort(_fields);

		StringBuilder sb = new StringBuilder("uniq_" + _tableName);
		for (String fieldName : _fields) {
			sb.append("_").append(fieldName.trim().toLowerCase());
		}	
		return sb.toString();
	}

	public void setFields(ArrayList<String> _fields) {
		this._fields = _fields;
	}

	public List<String> getFields() {
		return _fields;
	}
	
	public int[] getFieldNumbers(){
		return _fieldNumbers;
	}

	/**
	 * Compares the names from getUniqueName, so calling it can generate and cache the name on
	 * either instance.
	 */
	public boolean equals(UniqueInformation other) {
		return this.getUniqueName().equalsIgnoreCase(other.getUniqueName());
	}
}
