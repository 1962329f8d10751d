/*
 * Builds the assignment list of an SQL UPDATE SET clause from a request XML element and the stored
 * field list. Request-sourced fields are checked, validated, converted and quoted in a first pass.
 * Variable-sourced fields are then appended from context variables in a second pass. The
 * constructor only stores the context and list that outputResult reads.
 */
package ischool.dsa.dbhelper3.rule.field.handler;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.inputtype.InputTypeHandler;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.validator.BaseValidator;
import ischool.dsa.dbhelper3.validator.ValidatorProvider;
import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 處理Update Field相關邏輯。
 *
 */
public class UpdateFieldHandler {

	private FieldList _fieldList;
	private DBHelperContext _context;
	
	public UpdateFieldHandler(DBHelperContext context, FieldList fieldList)
	{
		_fieldList = fieldList;
		_context = context;
	}
	
	/**
	 * 回傳Request Field 對應的Update Set 內容。
	 */
	public String outputResult(Element request)
	{
		StringBuffer sb = new StringBuffer("");
		
		// 需新增修改來源的DOM
		if(!_fieldList.getSource().isEmpty())
		{
			// Narrows the request to the sub-element named by the list's source, so each field's
			// source is looked up relative to it.
			request = XmlUtil.selectElement(request, _fieldList.getSource());
		}
		
		for(Field field : _fieldList)
		{
			// 只要來源是Variable, 統一略過不處理。
			if(field.getSourceType().equalsIgnoreCase("Variable")) continue;
			
			boolean hasRequest = InputTypeHandler.hasRequest(field, request);
			
			// 如果沒有Request 而且項目有設定"必要"，則拋出錯誤。
			if(!hasRequest && field.isRequired())
			{
				// A required field that is absent is reported as an error; an absent optional
				// field adds nothing.
				DBHelperError.REQUEST_MISSING_REQUIRED_FIELD.throwException("Missing Request Field : " + field.getSource());
			}
			
			// 當有Request Field時才加上。
			if(hasRequest)
			{
				// 第二個以上的項目
				if(sb.length() > 1)
				{
					// Any earlier pair such as "a=1" is at least three characters long, so the
					// comma goes only before the second and later pairs.
					sb.append(',');
				}
				Element element = XmlUtil.selectElement(request, field.getSource());
				String content = InputTypeHandler.getContent(field, request, element);
				
				//======================= Validator
				BaseValidator bv = new BaseValidator();
				try
				{
					// The base check runs first, with the field's quote flag, before any validator
					// the field names.
					bv.valid(content, field.isQuote());
				}
				catch(Exception ex)
				{
					DBHelperError.VALIDATOR_INVALIDATE.throwException(this, "BaseValidator invalidate the value : " + content , ex);
				}
				
				try
				{
					// Validator (有指定驗證規則，沒有指定則略過。)
					ValidatorProvider.valid(_context, field.getValidator(), content);
				}
				catch(Exception ex)
				{
					DBHelperError.VALIDATOR_INVALIDATE.throwException(this, "Validator '" + field.getValidator() + "' invalidate the value : " + content , ex);
				}
				
				//====================== Convert
				// 如果有輸入轉換則進入轉換。
				content = _context.convert(field.getInputConverter(), content);
				// Runs after conversion, so the converted value is what gets processed.
				content = SqlHelper.replaceSymbol(content);
				
				if(content == null)
				{
					DBHelperError.CONVERTER_GOT_NULL.throwException(this, "Converter got a null value : " + field.getOutputConveter());
				}
				
				// Empty value: a replacement of "NULL" in any case, or an empty one, yields SQL
				// null; "empty" yields ''; any other replacement, e.g. "0", goes through
				// processQuote with the field's quote flag.
				if(content.equals(""))
					{
						String replacement = field.getEmptyReplacement();
						if(replacement.toUpperCase().equals("NULL") || replacement.equals(""))
						{	
							content = "null";
						}
						else
						{
							if(replacement.equalsIgnoreCase("empty"))
							{
								content = "''";
							}
							else
							{
								content = _context.getDBBuilder().processQuote(field.isQuote(), replacement);
							}
						}
						
					}
				else
				{
					// Non-empty values are quoted only when the field asks for it; otherwise they
					// are written as they are.
					if(field.isQuote())
					{
						content = _context.getDBBuilder().processQuote(field.isQuote(), content);
					}
				}
				
				// 處理UDT()欄位。
				String target = _context.parseUDT(field.getTarget());
				
				sb.append(target)
				  .append("=")
				  .append(content);
			}
		}
		
		// Update , Delete, Insert 取得自定變數的處理。
		for(Field field : _fieldList)
		{
			// 自動編號欄位，略過不處理。
			if(field.isAutoNumber()) continue;
			
			// Variable fields skipped in the first pass are written here, unless marked
			// auto-number.
			if(field.getSourceType().equalsIgnoreCase("Variable"))
			{
				// 取得自定變數
				IVariable variable = _context.getVariable(field.getSource());

				String content = variable.getVariable();

				// replaceSymbol is applied only to values that will be quoted.
				content = _context.getDBBuilder().processQuote(field.isQuote(), field.isQuote() ? SqlHelper.replaceSymbol(content) : content);
				
				// Adds a separator only when there is a prior pair and the text doesn't already
				// end with one.
				if(sb.length() > 0 && !sb.toString().endsWith(","))
				{
					sb.append(",");
				}
				
				// 處理UDT()欄位。
				String target = _context.parseUDT(field.getTarget());
				
				sb.append(target)
				  .append("=")
				  .append(content);
			}
		}
		
		// Empty when no field produced a pair.
		return sb.toString();
	}
}
