/*
 * Holds one field rule read from the attributes of a Field element: source path, target column,
 * alias, converter and validator names, and the Required, AutoNumber, Mandatory, Quote and
 * EmptyReplacement settings. The field handlers read these to decide which request values to take,
 * how to check and convert them, and how to write them into SQL. As an IAnalyzable it reports a
 * path and node type derived from InputType, so batch analysis can find the value as an attribute
 * or an element. A non-empty Prepared attribute leaves the field not ready until setPreapredValue
 * supplies a value.
 */
package ischool.dsa.dbhelper3.rule.field;

import ischool.dsa.dbhelper3.util.batch.IAnalyzable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Field implements IAnalyzable
{

	private String _source;
	private String _alias;
	private String _target;
	private String _inputConverter;
	private String _outputConverter;
	private String _preparedName;
	private boolean _isReady;
	private String _preparedValue;
	private boolean _isRequired;
	private String _emptyReplacement;

	private String _inputType;
	private String _outputType;
	private boolean _isAutoNumber;
	private String _validator;
	private String _sourceType;

	@Override
	public String getPath()
	{
		// Attribute input gets an "@" prefix, so Source "ID" with InputType "attribute" gives
		// "@ID", while an element source is returned unchanged.
		if (this.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			return new StringBuilder("@").append(this.getSource()).toString();
		}
		else
		{
			return this.getSource();
		}
	}

	@Override
	public short getNodeType()
	{
		// The match ignores case, and any other InputType, including the default "String", counts
		// as an element node.
		if (this.getInputType().equalsIgnoreCase("attribute"))
		{
			return Node.ATTRIBUTE_NODE;
		}
		else
		{
			return Node.ELEMENT_NODE;
		}
	}

	/**
	 * 值是否要加上引號
	 */
	private boolean _isQuote = true;

	/**
	 * RequestElement 屬性
	 */
	private String _requestElement;

	/**
	 * Defaults are set first and replaced only when the attribute exists; the Quote default of
	 * true comes from the field initializer, which runs before this body. Because getAttribute
	 * returns "" for absent attributes, the string fields are never null.
	 */
	public Field(Element element)
	{
		this._isReady = true;
		this._isRequired = false;
		this._mandatory = false;
		this._emptyReplacement = "NULL";
		this._inputType = "String";
		this._outputType = "Element";
		this._sourceType = "Request";
		this._isAutoNumber = false;

		this._target = element.getAttribute("Target");
		this._alias = element.getAttribute("Alias");
		this._source = element.getAttribute("Source");
		this._inputConverter = element.getAttribute("InputConverter");
		this._outputConverter = element.getAttribute("OutputConverter");
		this._preparedName = element.getAttribute("Prepared");
		this._validator = element.getAttribute("Validator");
		this._requestElement = element.getAttribute("RequestElement");

		if (element.hasAttribute("Required"))
			this._isRequired = element.getAttribute("Required").equalsIgnoreCase("true");

		if (element.hasAttribute("AutoNumber"))
			this._isAutoNumber = element.getAttribute("AutoNumber").equalsIgnoreCase("true");

		if (element.hasAttribute("Mandatory"))
			this._mandatory = element.getAttribute("Mandatory").equalsIgnoreCase("true");

		if (element.hasAttribute("Quote"))
			this._isQuote = element.getAttribute("Quote").equalsIgnoreCase("true");

		if (element.hasAttribute("EmptyReplacement"))
			this._emptyReplacement = element.getAttribute("EmptyReplacement");

		// A field with a Prepared name is not ready until setPreapredValue stores its value.
		if (!this._preparedName.equals(""))
			this._isReady = false;

		if (element.hasAttribute("OutputType"))
			this._outputType = element.getAttribute("OutputType");
		if (element.hasAttribute("InputType"))
			this._inputType = element.getAttribute("InputType");
		if (element.hasAttribute("SourceType"))
			this._sourceType = element.getAttribute("SourceType");
	}

	public String getSource()
	{
		return _source;
	}

	public String getAlias()
	{
		// An empty Alias falls back to Source, so Source "Name" with no Alias gives "Name".
		if (_alias.equals(""))
		{
			return _source;
		}
		return _alias;
	}

	public String getRequestElement()
	{
		return _requestElement;
	}

	public String getTarget()
	{
		return _target;
	}

	public String getInputConverter()
	{
		return _inputConverter;
	}

	public String getOutputConveter()
	{
		return _outputConverter;
	}

	public String getPreparedName()
	{
		return _preparedName;
	}

	/**
	 * 在組合語法時使用的 Value
	 */
	public String getPreparedValue()
	{
		return this._preparedValue;
	}

	/**
	 * Storing the prepared value is also what marks the field ready again.
	 */
	public void setPreapredValue(String value)
	{
		this._preparedValue = value;
		_isReady = true;
	}

	public String getOutputType()
	{
		return this._outputType;
	}

	public String getSourceType()
	{
		return this._sourceType;
	}

	public String getInputType()
	{
		return this._inputType;
	}

	public boolean Ready()
	{
		return this._isReady;
	}

	public boolean isAutoNumber()
	{
		return this._isAutoNumber;
	}

	public String getValidator()
	{
		return this._validator;
	}

	public boolean getMandatory()
	{
		return this._mandatory;
	}

	public boolean isRequired()
	{
		return this._isRequired;
	}

	public String getEmptyReplacement()
	{
		return this._emptyReplacement;
	}

	private boolean _mandatory;

	/**
	 * 值是否要加上引號
	 */
	public boolean isQuote()
	{
		return this._isQuote;
	}
}
