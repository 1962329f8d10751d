/*
 * Holds one query condition read from a condition element's attributes: the Source value, the
 * Target it is compared with, the comparer, and the converter, validator, quoting and empty
 * replacement to apply. The prepared value is supplied later through setPreapredValue, which also
 * sets the flag Ready reports.
 */
package ischool.dsa.dbhelper3.rule.condition;

import ischool.dsa.dbhelper3.util.batch.IAnalyzable;
import ischool.dsa.utility.Converter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Condition Object.
 */
public class Condition implements IAnalyzable {
	private String _target;
	private String _source;
	private boolean _quote;
	private String _comparer;
	private String _inputConverter;
	private boolean _isRequired;
	private String _childNodeName;
	private String _preparedName;
	private boolean _isReady;
	private String _preparedValue;
	private String _validator;
	private String _emptyReplacement;
	/**
	 * Replaced only when a SourceType attribute is present, even if its value is empty.
	 */
	private String _sourceType = "Request";
	
	public Condition(Element element) {
		// Default comparer, overridden below when a Comparer attribute exists.
		_comparer = "=";
		
		// DOM getAttribute yields an empty string for a missing attribute, so these string fields
		// are never null.
		_target = element.getAttribute("Target");
		_source = element.getAttribute("Source");
		_inputConverter = element.getAttribute("InputConverter");
		_childNodeName = element.getAttribute("ChildNodeName");
		_preparedName = element.getAttribute("Prepared");
		_validator = element.getAttribute("Validator");
		_emptyReplacement = element.getAttribute("EmptyReplacement");
		_isRequired = Converter.toBoolean(element.getAttribute("Required"));
		// The second argument makes quoting the default when the attribute does not decide it.
		_quote = Converter.toBoolean(element.getAttribute("Quote"), true);


		if (element.hasAttribute("SourceType")) {
			_sourceType = element.getAttribute("SourceType");
		}

		if (element.hasAttribute("Comparer")) {
			_comparer = element.getAttribute("Comparer");
		}

		// 支援 IN 語法時，不一定要指定 ChildNodeName，此時 Source 可用 / 分隔，後段即為 ChildNodeName

		if (_comparer.equalsIgnoreCase("in") && _childNodeName.equals("")) {
			// For example Source "IDs/ID" becomes Source "IDs" and ChildNodeName "ID"; parts after
			// a second slash are dropped, and without a slash Source is unchanged.
			String[] oriSource = _source.split("/");
			_source = oriSource[0];
			
			if (oriSource.length > 1) {
				_childNodeName = oriSource[1];				
			} else {
				_childNodeName = "";
			}
		}
	}
	
	public String getSource() {
		return this._source;
	}

	public boolean isQuote() {
		return this._quote;
	}

	public String getTarget() {
		return this._target;
	}
	
	public String getInputConverter() {
		return this._inputConverter;
	}
	
	public String getComparer() {
		return this._comparer;
	}
	
	public boolean isRequired() {
		return this._isRequired;
	}
	
	public String getPreparedName() {
		return this._preparedName;
	}
	
	public String getPreparedValue() {
		return this._preparedValue;
	}
	
	/**
	 * Marks the condition ready even when the value is null.
	 */
	public void setPreapredValue(String value) {
		this._preparedValue = value;
		this._isReady = true;
	}

	public String getSourceType() {
		return this._sourceType;
	}

	public boolean Ready() {
		return this._isReady;
	}

	public String getChildNodeName() {
		return this._childNodeName;
	}

	public String getValidator() {
		return this._validator;
	}

	public String getEmptyReplacement() {
		return this._emptyReplacement;
	}

	@Override
	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	@Override
	public String getPath() {
		// For IN conditions this is the Source already stripped of its child node part.
		return this.getSource();
	}
}
