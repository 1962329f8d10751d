package ischool.uds.executor.udt.condition;

import ischool.dsa.utility.Converter;

import org.w3c.dom.Element;

public class Condition {
	private String _source;
	private String _target;
	private String _comparer;
	private boolean _isRequired = false;
	private String _emptyReplacement;
	//請求 來源類型  Request or Variable
	private String _sourceType;
	private String _converter;
	public Condition(Element element)
	{
		_comparer = "=";
		_converter = "";
		_target = element.getAttribute("Target");
		_source = element.getAttribute("Source");
		_emptyReplacement = element.getAttribute("EmptyReplacement");
		_sourceType = "Request";
		
		if(element.hasAttribute("Required"))
			_isRequired = Converter.toBoolean(element.getAttribute("Required"));
		if(element.hasAttribute("SourceType"))
			_sourceType = element.getAttribute("SourceType");
		if(element.hasAttribute("Comparer"))
			_comparer = element.getAttribute("Comparer");
		if(element.hasAttribute("Converter"))
			_converter = element.getAttribute("Converter");
		
	}
	
	public String getSource()
	{
		return _source;
	}
	
	public String getTarget()
	{
		return _target;
	}


	public String getConverter()
	{
		return _converter;
	}
	
	public String getComparer()
	{
		return _comparer;
	}
	
	public boolean isRequired()
	{
		return _isRequired;
	}
	
	public String getSourceType()
	{
		return _sourceType;
	}
	
	public String getEmptyReplacement()
	{
		return _emptyReplacement;
	}
	
}
