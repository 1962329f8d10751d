/*
 * Produces a comma-separated list of target=value assignments from a field list, for use in an
 * update statement. A first pass takes values from the request, using nodes located by the
 * AnalyzedResult. Each value is validated, converted, cleaned of SQL symbols and quoted. Missing
 * required fields throw, while missing optional ones are skipped. A second pass appends fields
 * whose source type is Variable, reading them from the context.
 */
package ischool.dsa.dbhelper3.rule.field.handler;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.inputtype.InputTypeHandler;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.util.batch.AnalyzedResult;
import ischool.dsa.dbhelper3.validator.BaseValidator;
import ischool.dsa.dbhelper3.validator.ValidatorProvider;
import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BatchUpdateFieldHandler
{

	private FieldList _fieldList;
	private DBHelperContext _context;

	public BatchUpdateFieldHandler(DBHelperContext context, FieldList fieldList)
	{
		_fieldList = fieldList;
		_context = context;
	}

	public String outputResult(Element request, AnalyzedResult analyzed)
	{
		StringBuffer sb = new StringBuffer("");

		// A non-empty list source narrows the request to that child element; every field's lookup
		// below is relative to it.
		if (!this._fieldList.getSource().isEmpty())
			request = XmlUtil.selectElement(request, _fieldList.getSource());

		// 走訪每一個 Field 定義，把他所要的 Value 帶出去。
		// 首先是處理 Request 中的內容
		for (Field field : _fieldList)
		{
			// Variable fields are handled by the second loop, so the request pass skips them here.
			if (field.getSourceType().equalsIgnoreCase("Variable"))
				continue;

			// 是否有 Request 存在?
			boolean hasRequest = InputTypeHandler.hasRequest(field, request);

			// 如果有做 Required 的檢查
			if (!hasRequest && field.isRequired())
			{
				// 沒有的話就 Throw Exception，因為這些東西都是必須有的 Request 。
				throw new DSAServiceException(this, "", new StringBuilder("Missing Request Field Element : ")
						.append(field.getSource()).toString());
			}
			else if (!hasRequest)
			{
				// 如果他不是 Required 的話就讓他過去
				continue;
			}

			if (hasRequest)
			{
				// sb starts empty and any appended pair is longer than one character, so a comma
				// precedes every pair after the first.
				if (sb.length() > 1)
					sb.append(',');

				// The value node comes from the pre-analysed batch result rather than being
				// selected from the request by the field source.
				Node node = analyzed.getNode(field, request);

				// 取得結果
				String content = InputTypeHandler.getContent(field, request, node);

				// Two validation stages run in order: the base check, which knows whether the
				// field is quoted, then the field's named validator. A failure in either aborts
				// the whole output.
				BaseValidator bv = new BaseValidator();
				try
				{
					bv.valid(content, field.isQuote());
				}
				catch (Exception ex)
				{
					throw new DSAServiceException(this, "", ex.getMessage());
				}

				try
				{
					ValidatorProvider.valid(_context, field.getValidator(), content);
				}
				catch (Exception ex)
				{
					DBHelperError.VALIDATOR_INVALIDATE.throwException(this, new StringBuilder("Validator '")
							.append(field.getValidator()).append("' invalidate the value : ").append(content)
							.toString(), ex);
				}

				// 走 Converter
				content = _context.convert(field.getInputConverter(), content);

				// 去掉SQL特殊符號
				content = SqlHelper.replaceSymbol(content);

				// A null here means the converter returned null, since the failure is reported
				// against the converter name.
				if (content == null)
				{
					throw new DSAServiceException(this.getClass().getName(), "10",
							new StringBuilder("Converter 傳出 Null 造成程式錯誤。(")
									.append(field.getOutputConveter()).append(")").toString());
				}
				else if (content.equals(""))
				{
					// 如果是空的
					String replacement = field.getEmptyReplacement();
					// Empty values are mapped through EmptyReplacement. "NULL" (any case) or ""
					// gives the literal null, "empty" gives '', and any other text such as N/A is
					// wrapped as 'N/A' without symbol replacement.
					if (replacement.toUpperCase().equals("NULL") || replacement.equals(""))
						content = "null";
					else
					{
						if (replacement.equalsIgnoreCase("empty"))
							content = "''";
						else
							content = new StringBuilder("'").append(replacement).append("'").toString();
					}
				}
				else
				{
					// 如果不是空的，一律加上單引號。
					content = new StringBuilder("'").append(content).append("'").toString();
				}

				String target = _context.parseUDT(field.getTarget());

				sb.append(target).append("=").append(content);

			}// end if hasRequest
		}// end for each field

		// 處理 Variable 的部分
		for (Field field : _fieldList)
		{
			// AutoNumber fields are skipped only in this Variable pass; the request pass above
			// does not check it.
			if (field.isAutoNumber()) // 如果是 AutoNumber 的話，那就不需要做欄位了。
				continue;

			if (field.getSourceType().equalsIgnoreCase("Variable"))
			{
				IVariable variable = _context.getVariable(field.getSource());

				String content = variable.getVariable();

				// Variable values are quoted and symbol-replaced only when the field is marked
				// quoted; otherwise they are inserted raw.
				if (field.isQuote())
					content = new StringBuilder("'").append(SqlHelper.replaceSymbol(content)).append("'").toString();

				// A comma is added only when pairs already exist and the buffer does not already
				// end with one.
				if (sb.length() > 0 && sb.toString().endsWith(",") == false)
					sb.append(",");

				String target = _context.parseUDT(field.getTarget());

				sb.append(target).append("=").append(content);
			}
		}

		return sb.toString();
	}
}
