/*
 * Builds the column list of a SELECT as "target AS alias" entries for each field in the field list
 * that the request asks for. When there is no request, it uses every mandatory field instead. The
 * request is first narrowed to the list's source element when one is set. Each target goes through
 * the context's parseUDT before it is appended. If no field qualifies, REQUEST_NO_FIELD_OUTPUT is
 * raised instead of returning an empty list.
 */
package ischool.dsa.dbhelper3.rule.field.handler;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class SelectFieldHandler {
	
	private FieldList _fieldList;
	private DBHelperContext _context;
	
	public SelectFieldHandler(DBHelperContext context, FieldList fieldList)
	{
		_fieldList = fieldList;
		_context = context;
	}
	
	public String outputResult(Element request)
	{
		StringBuffer sb = new StringBuffer("");
		int matchFieldCount = 0;
		if(!_fieldList.getSource().isEmpty())
		{
			request = XmlUtil.selectElement(request, _fieldList.getSource());
		}
		
		// 如果沒有Request
		if(request == null)
		{
			// With no request element, either because null was passed or the source element was
			// not found, only mandatory fields are emitted, joined by " , ".
			for(Field field : _fieldList)
			{
				if(field.getMandatory())
				{
					if(sb.length() > 0)
					{
						sb.append(" , ");
					}
					
					String target = _context.parseUDT(field.getTarget());
					
					sb.append(target).append(" AS ").append(field.getAlias());
					
					matchFieldCount++;
				}		
			}
		}
		else
		{
			for(Field field : _fieldList)
			{
				// 是否要顯示此 Field, 當
				// 1. 有回友源欄位。
				// 2. 有ALL 元素。
				// 3. 回友項目。
				// 4. 強制要回友
				boolean selectAll = XmlUtil.hasElement(request, "All");
				// A field is emitted when the request holds its source element, its request
				// element or an All element, or when the field is mandatory; a request containing
				// <All/> selects every field.
				boolean hasSource = XmlUtil.hasElement(request, field.getSource());
				boolean isMandatory = field.getMandatory();
				boolean hasRequest = false;
				
				// 回友項目的元素名稱。
				if(!field.getRequestElement().isEmpty())
					hasRequest = XmlUtil.hasElement(request, field.getRequestElement());
				
				if(hasSource || selectAll || hasRequest || isMandatory)
				{
					if(sb.length() > 0)
					{
						sb.append(", ");
					}
					
					String target = _context.parseUDT(field.getTarget());
					
					sb.append(target).append(" AS ").append(field.getAlias());
					
					matchFieldCount++;
				}		
			}
		}
		
		// Zero matches means the request named no known field and no field is mandatory, so an
		// error is raised rather than producing an empty column list.
		if (matchFieldCount == 0)
		{
			DBHelperError.REQUEST_NO_FIELD_OUTPUT.throwException(this);
		}
		
		return sb.toString();
	}
}
