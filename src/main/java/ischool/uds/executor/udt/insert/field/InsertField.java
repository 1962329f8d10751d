/*
 * Holds one FieldList Field entry read from its attributes. Defaults: EmptyReplacement "NULL", no
 * converter, SourceType "Request", InputType "Element", not required. Source and Target come
 * straight from their attributes and are "" when absent.
 */
package ischool.uds.executor.udt.insert.field;

import ischool.dsa.utility.Converter;

import org.w3c.dom.Element;

public class InsertField {
	
	private String _source;
	private String _target;
	private String _emptyReplacement;
	private String _converter;
	private boolean _required = false;
	private String _sourceType;
	private String _inputType;
	
	public InsertField(Element element) {
		_emptyReplacement = "NULL";
		_converter = "";
		_target = element.getAttribute("Target");
		_source = element.getAttribute("Source");
		_sourceType="Request";
		_inputType="Element";
		
		// Required is parsed with Converter.toBoolean only when the attribute exists; otherwise
		// the field stays optional.
		if ( element.hasAttribute("Required") )
			_required = Converter.toBoolean( element.getAttribute("Required") );
		if ( element.hasAttribute("EmptyReplacement") )
			_emptyReplacement = element.getAttribute("EmptyReplacement");
		if ( element.hasAttribute("Converter") )
			_converter = element.getAttribute("Converter");
		if ( element.hasAttribute("SourceType") )
			_sourceType = element.getAttribute("SourceType");
		if ( element.hasAttribute("InputType") )
			_inputType = element.getAttribute("InputType");
	}
	
	public String getSource(){
		return _source;
	}
	
	public String getTarget(){
		return _target;
	}
	
	public String getConverter(){
		return _converter;
	}
	
	public String getEmptyReplacement(){
		return _emptyReplacement;
	}
	
	public boolean isRequired() {
		return _required;
	}
	
	public String getSourceType() {
		return _sourceType;
	}
	
	public String getInputType() {
		return _inputType;
	}
}
