/*
 * Describes one SET-clause field built from an XML Field element, whose attributes give the
 * source, target, mapping name, converter, empty replacement and quoting, and whose nested Field
 * elements become child fields. getValue reads the raw value from a context variable, from the
 * record's child node at the position given to setIndex, or by evaluating the child fields and
 * passing them to a named mapping. getExecutableValue turns that value into an SQL literal.
 * getRequestSetFields flattens the tree into its non-mapping leaves and skips auto-number fields.
 */
package ischool.dsa.dbhelper3.sqlgenerator.set.field;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.sqlgenerator.set.mapping.Mapping;
import ischool.dsa.dbhelper3.sqlgenerator.set.mapping.MappingHandler;
import ischool.dsa.dbhelper3.validator.BaseValidator;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class SetField {
	private String _source;
	private String _target;
	private String _useMapping;
	/**
	 * 是否為必填欄位
	 */
	private boolean _required;
	private int _index;
	private String _sourceType;
	private String _converter;
	private String _emptyReplacement;
	private boolean _quote;
	
	private boolean _autoNumber;

	private ArrayList<SetField> _childFields;
	
	public SetField(Element fieldElement)
	{
		_autoNumber = Converter.toBoolean(fieldElement.getAttribute("AutoNumber"));
		_source = fieldElement.getAttribute("Source");
		_target = fieldElement.getAttribute("Target");
		_useMapping = fieldElement.getAttribute("UseMapping");	
		_sourceType = fieldElement.getAttribute("SourceType");	
		_converter = fieldElement.getAttribute("Converter");	
		_required = Converter.toBoolean( fieldElement.getAttribute("Required") );
		_emptyReplacement = fieldElement.getAttribute("EmptyReplacement");
		_quote = Converter.toBoolean(fieldElement.getAttribute("Quote"),true);
				
		_childFields = new ArrayList<SetField>();		
		
		for(Element subElement : XmlUtil.selectElements(fieldElement, "Field"))
		{
			SetField sf = new SetField(subElement);
			_childFields.add(sf);
		}
		
		// An empty SourceType becomes "request", and getValue treats every type other than
		// "variable" as a read from the record.
		if ( _sourceType.equalsIgnoreCase("") ) _sourceType = "request";
		
		// With no EmptyReplacement given, empty values are emitted as SQL null.
		if ( _emptyReplacement.equals("") ) _emptyReplacement = "null";
	}
	
	public String getSource()
	{
		return _source;
	}
	
	public String getSourceType()
	{
		return _sourceType;
	}
	
	public boolean isQuote()
	{
		return _quote;
	}
	
	
	public String getTarget()
	{
		return _target;
	}
	
	public boolean isMapping()
	{
		return !_useMapping.equals("");
	}
	
	public String getUseMapping()
	{
		return _useMapping;
	}
	
	public boolean isRequired()
	{
		return _required;
	}
	
	/**
	 * The index counts all child nodes of the record element, so any text or whitespace nodes
	 * between elements must be counted too.
	 */
	public void setIndex(int index)
	{
		_index = index;
	}
	
	public int getIndex()
	{
		return _index;
	}
	
	public List<SetField> getChildFields()
	{
		return _childFields;
	}
	
	
	public boolean IsAutoNumber()
	{
		return _autoNumber;
	}
	
	public String getValue(Element recordElement, MappingHandler mappingHandler, DBHelperContext context)
	{
		// This check runs first, so a variable-sourced field ignores UseMapping and the record.
		if ( _sourceType.equalsIgnoreCase("variable") )
		{
			String variableValue = context.getVariable(_source).getVariable();
			
			return context.convert(_converter, variableValue);
		}
		
		if (!isMapping())
		{
			String value = recordElement.getChildNodes().item(_index).getTextContent();
			
			return context.convert(_converter, value);				
		}
		else if (getChildFields().size() > 0)
		{		
			// Each child's value is computed recursively and keyed by the child object, so the
			// mapping receives one entry per child.
			HashMap<SetField,String> mappingSetFields = new HashMap<SetField, String>();
			for (SetField sf : getChildFields())
			{
				String value = sf.getValue(recordElement, mappingHandler,context);
				mappingSetFields.put(sf, value);
			}
			
			Mapping mp = mappingHandler.getMapping(_useMapping);
			if (mp == null)
			{
				throw DBHelperError.SERVICE_DEFINITION_ERROR.newException(this,"Field not found : " + _useMapping);
			}
			
			String value = mp.mapping(_source, mappingSetFields);							
			
			return context.convert(_converter, value);
		}
		else
		{
			// A mapping field with no child fields has nothing to map and fails here.
			throw DBHelperError.SERVICE_DEFINITION_ERROR.newException(this,"『" + _source + "』Field get value failure.");
		}
	}
	
	public List<SetField> getRequestSetFields()
	{
		List<SetField> list = new ArrayList<SetField>();
		
		// An auto-number field contributes nothing, and neither do its children.
		if (_autoNumber)
		{
			return list;
		}
		
		if (isMapping())
		{
			// A mapping field does not read the record itself, so only its descendants' leaves are
			// collected.
			for (SetField sf : _childFields)
			{
				for (SetField sub : sf.getRequestSetFields())
				{
					list.add(sub);
				}
			}
			return list;
		}
		else
		{
			list.add(this);
			return list;
		}
	}
	
	public String getExecutableValue(Element recordElement, MappingHandler mappingHandler, DBHelperContext context)
	{
		String value = getValue(recordElement,mappingHandler,context);
		
		// Empty values go through the EmptyReplacement rules below instead of quoting or
		// validation.
		if (!value.equals(""))
		{
			// For example, O'Brien is returned as 'O''Brien'.
			if (_quote)
			{
				// double single quotes so the value cannot break out of the SQL literal
				return "'" + value.replace("'", "''") + "'";
			}
			else
			{
				// 不加引號的值會成為 SQL 的一部分，取自 request 的值只能是數字或單一字詞
				if (!_sourceType.equalsIgnoreCase("variable"))
				{
					try
					{
						new BaseValidator().valid(value, false);
					}
					catch (Exception ex)
					{
						// Any validator failure is reported as VALIDATOR_INVALIDATE, with the
						// original exception attached.
						DBHelperError.VALIDATOR_INVALIDATE.throwException(this, "BaseValidator invalidate the value : " + value, ex);
					}
				}
				return value;
			}
		}
		else
		{
			if (_emptyReplacement.equalsIgnoreCase("empty"))
			{
				return "''";
			}
			else if (_emptyReplacement.equalsIgnoreCase("null"))
			{
				return "null";
			}
			else
			{
				// Any other replacement text is wrapped in single quotes, so N/A gives 'N/A'.
				return "'" + _emptyReplacement + "'";
			}				
		}
		
	}	
}
