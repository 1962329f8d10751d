/*
 * A top-level FieldList field that adds an Identity flag to the SetField settings, true only when
 * the attribute reads true, ignoring case.
 */
package ischool.dsa.dbhelper3.sqlgenerator.set.field;

import org.w3c.dom.Element;

public class RootSetField extends SetField {
	private boolean _identity;
	private String _mappingField;
	
	public RootSetField(Element fieldElement) {
		super(fieldElement);
		_identity = fieldElement.getAttribute("Identity").equalsIgnoreCase("true");
	}	
	
	/**
	 * 當欄位被當成輔助欄位是否參與record唯一性認定
	 */
	public boolean isIdentity()
	{
		return _identity;
	}	
	
	public String getMappingField()
	{
		return _mappingField;
	}
}
