/*
 * Builds the insert or update statement for one record from a FieldList definition. The
 * constructor collects the top-level fields, picks out the Identity fields and the AutoNumber
 * field, which must exist, and flattens every request-read leaf field. analyst checks the first
 * record and fixes each leaf's child index. generateSQL then passes the Identity values to the
 * default mapping to get a key: an empty key gives an insert, any other key gives an update keyed
 * on the AutoNumber column.
 */
package ischool.dsa.dbhelper3.sqlgenerator.set.field;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.sqlgenerator.set.mapping.Mapping;
import ischool.dsa.dbhelper3.sqlgenerator.set.mapping.MappingHandler;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SetFieldHandler {	
	private RootSetField _autoColumnField;
	private ArrayList<RootSetField> _fields;	
	private ArrayList<RootSetField> _idFields;
	private ArrayList<SetField> _requestFields;
	private ArrayList<SetField> _recordFields;
	private String _source;
	
	public SetFieldHandler(Element fieldListElement)
	{
		_fields = new ArrayList<RootSetField>();
		_idFields = new ArrayList<RootSetField>();
		_requestFields = new ArrayList<SetField>();
		
		_source = fieldListElement.getAttribute("Source");
		
		for (Element fieldElement : XmlUtil.selectElements(fieldListElement, "Field"))
		{			
			RootSetField sf = new RootSetField(fieldElement);
			
			_fields.add(sf);
			if (sf.isIdentity())
			{
				_idFields.add(sf);
			}
			if (sf.IsAutoNumber())
			{
				// If several fields are AutoNumber, the last one in document order is kept.
				_autoColumnField = sf;
			}
		}
		
		if (_autoColumnField == null)
		{
			throw new RuntimeException("必須要有AutoNumber=true的欄位");
		}
		
		// The leaf list is built once here; analyst later sets indexes on these same objects,
		// which are shared with the field tree.
		for(SetField sf : _fields)
		{
			for (SetField sub : sf.getRequestSetFields())
			{
				_requestFields.add(sub);
			}
		}		
	}

	public String getSource() {
		return _source;
	}

	public List<RootSetField> getFields() {
		return _fields;
	}
	
	public List<RootSetField> getIdentityFields()
	{
		return _idFields;
	}
	
	public String generateSQL(Element recordElement, MappingHandler mappingHandler, String targetTableName, DBHelperContext context)
	{			
		HashMap<String,String> mapFields = new HashMap<String, String>();		
		
		// Identity values are keyed by target column and are the only inputs the default mapping
		// gets for finding the key.
		for(RootSetField sf : _idFields)
		{
			String value = sf.getValue(recordElement, mappingHandler, context);

			mapFields.put(sf.getTarget(), value);			
		}
			
		ischool.dsa.dbhelper3.sqlgenerator.set.mapping.DefaultMapping mapping = mappingHandler.getDefaultMapping();				
		
		String key = mapping.mapping(_autoColumnField.getSource(), mapFields);
		
		StringBuilder sb = new StringBuilder();
		
		// E.g. key "" leads to insert into T (A,B) values ('x','y'); key 42 leads to update T set
		// A='x',B='y' where Id='42', with Id the AutoNumber target.
		if (key.equals(""))
		{
			// -----------------------------------------------------------------------------------------------
			// Insert
			// -----------------------------------------------------------------------------------------------
			sb.append("insert into ").append(targetTableName).append(" (");

			StringBuilder values = new StringBuilder();
			boolean first = true;
			
			// The AutoNumber column is left out of both lists; the first flag puts commas only
			// between entries.
			for(int i=0; i< _fields.size();i++)
			{
				RootSetField sf = _fields.get(i);
				
				if (!sf.IsAutoNumber())
				{
					String value = sf.getExecutableValue(recordElement, mappingHandler, context);				
					if (!first)
					{
						sb.append(",");
						values.append(",");
					}
					sb.append(sf.getTarget());
					values.append(value);
					first = false;
				}
			}
			
			sb.append(") values (");
			sb.append(values).append(");\n");
		}
		else
		{
			// -----------------------------------------------------------------------------------------------
			// Update
			// -----------------------------------------------------------------------------------------------
			sb.append("update ").append(targetTableName).append(" set ");

			boolean first = true;
			for(int i=0; i< _fields.size();i++)
			{
				RootSetField sf = _fields.get(i);
				if (!sf.IsAutoNumber())
				{
					if (!first)
					{
						sb.append(",");
					}
					sb.append(sf.getTarget()).append("=").append(sf.getExecutableValue(recordElement, mappingHandler, context));
					first = false;
				}
			}
			// The key is wrapped in single quotes exactly as the mapping returned it.
			sb.append(" where ").append(_autoColumnField.getTarget()).append("='").append(key).append("';\n");
		}
		
		
		return sb.toString();
	}
	
	public void analyst(Element firstElement)
	{		
		// With a FieldList Source, the checks and indexes use that child of the record, matching
		// how SetSqlGenerator picks fieldElement.
		if (!getSource().equals(""))
		{
			firstElement = XmlUtil.selectElement(firstElement, getSource());
			if (firstElement == null)
			{
				DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this,"Missing FieldList source element in record element:" + getSource());	
			}
		}
		
		_recordFields = new ArrayList<SetField>();
		
		for (SetField sf : _requestFields)
		{				
			// Only the first record's text is checked here; later records are not checked for
			// required values.
			if (sf.isRequired() || sf.isMapping())
			{
				if (XmlUtil.getElementText(firstElement,sf.getSource()).equals(""))
				{
					DBHelperError.REQUEST_MISSING_REQUIRED_FIELD.throwException(this,"Missing Field : " + sf.getSource());
				}				
			}

			// -----------------------------------------------------------------------------------------------
			// 取得對應record index
			// -----------------------------------------------------------------------------------------------
			int index = -1;
			// i counts every child node, so the stored index matches the item(_index) lookup in
			// SetField.getValue.
			for(int i=0; i< firstElement.getChildNodes().getLength(); i++)
			{
				Node n = firstElement.getChildNodes().item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE)
				{
					// For a variable-sourced leaf, index becomes -2 once any element child is
					// seen, so the missing-field error below is skipped; getValue never reads the
					// index for such fields.
					if ( sf.getSourceType().equalsIgnoreCase("variable") )
					{
						index = -2; //表示非請求資料來源，而是變數
					}

					if ( n.getNodeName().equals(sf.getSource()) )
					{
						index = i;
						break;
					}
				}
			}
			
			// A request-sourced leaf with no child element of the same name stops analysis with a
			// missing-field error.
			if (index == -1)
			{
				DBHelperError.REQUEST_MISSING_REQUIRED_FIELD.throwException(this,"Missing Field : " + sf.getSource());
			}
			
			sf.setIndex(index);
			_recordFields.add(sf);
		}									
	}
}
