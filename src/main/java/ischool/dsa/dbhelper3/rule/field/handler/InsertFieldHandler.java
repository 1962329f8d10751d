/*
 * Builds the column list and VALUES list of an insert statement in the form (col1,col2) VALUES
 * (v1,v2), driven by a field list. The first pass reads each non-Variable, non-AutoNumber field
 * from the request element. It validates, converts and symbol-cleans each value, then quotes it
 * through the context's DB builder. Missing required fields throw. The second pass appends
 * Variable fields from the context, so variable columns always come after request columns. The two
 * buffers are always extended together, so the column and value positions stay aligned.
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
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class InsertFieldHandler
{

	private FieldList _fieldList;
	private DBHelperContext _context;

	public InsertFieldHandler(DBHelperContext context, FieldList fieldList)
	{
		_fieldList = fieldList;
		_context = context;
	}

	public String outputResult(Element request)
	{
		// Both buffers start with "(" so a length above one means a column has already been
		// written and a separator is needed.
		StringBuffer sbColumns = new StringBuffer("(");
		StringBuffer sbValue = new StringBuffer("(");

		// 看指定的節點是哪一個
		if (!_fieldList.getSource().isEmpty())
			request = XmlUtil.selectElement(request, _fieldList.getSource());

		// 首先是處理 Request 中的內容
		for (Field field : _fieldList)
		{
			// 如果是 Variable 這裡略過，因為應該是取自 variable
			if (field.getSourceType().equalsIgnoreCase("Variable"))
				continue;

			// AutoNumber columns are left out entirely so the database can generate them.
			if (field.isAutoNumber()) // 如果是 AutoNumber 的話，那就不需要做欄位了。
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
				if (sbColumns.length() > 1)
				{
					sbColumns.append(',');
					sbValue.append(',');
				}

				String target = _context.parseUDT(field.getTarget());

				sbColumns.append(target);

				// Unlike the batch handler, the value element is selected directly from the
				// request by the field source.
				Element element = XmlUtil.selectElement(request, field.getSource());

				// 取得結果
				String content = InputTypeHandler.getContent(field, request, element);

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
					ValidatorProvider.valid(this._context, field.getValidator(), content);
				}
				catch (Exception ex)
				{
					DBHelperError.VALIDATOR_INVALIDATE.throwException(this, new StringBuilder("Validator '")
							.append(field.getValidator()).append("' invalidate the value : ").append(content)
							.toString(), ex);
				}

				// 走 Converter
				content = _context.convert(field.getInputConverter(), content);
				// Symbol replacement runs on the converter output before the null check that
				// follows.
				content = SqlHelper.replaceSymbol(content);

				if (content == null)
				{
					DBHelperError.CONVERTER_GOT_NULL.throwException(this, new StringBuilder("Converter got a null value : ").append(
							field.getOutputConveter()).toString());
				}
				else if (content.equals(""))
				{
					// 如果這個欄位代進來是空值的話，
					// 原則上要看這個欄位是不是可以是NULL，
					// 而且該欄位所帶進來的值是不是可以給予預設值
					// 例如說，如果現在對應課程代號(CourseID)的學號(SisCourseID)
					// 沒有帶進來的話，這時候是應該被改為NULL比較好？
					// 沒帶進來才是完全不撈出來，如果撈出來了，理應也是NULL。

					// 如果是整數型態的話
					// 就要另外判斷 EmptyReplacement 改成空值的話就要改成 null
					String replacement = field.getEmptyReplacement();
					// Empty-value mapping: "NULL" (any case) or "" becomes the literal null and
					// "empty" becomes ''. Any other replacement text goes through processQuote, so
					// it is quoted only as the field's quote flag dictates.
					if (replacement.equalsIgnoreCase("NULL") || replacement.equals(""))
					{
						content = "null";
					}
					else
					{
						// 如果他不允許空值，就要直接看裡面有沒有塞資料?
						if (replacement.equalsIgnoreCase("empty"))
							content = "''";
						else
						{
							// 再來這裡要做轉換引號的事。
							content = this._context.getDBBuilder().processQuote(field.isQuote(), replacement);
						}
					}
				}
				else
				{
					// 再來這裡要做轉換引號的事。
					content = this._context.getDBBuilder().processQuote(field.isQuote(), content);
				}

				sbValue.append(content);
			}
		}

		// 處理 Variable 的欄位。
		for (Field field : _fieldList)
		{
			if (field.isAutoNumber()) // 如果是 AutoNumber 的話，那就不需要做欄位了。
				continue;

			if (field.getSourceType().equalsIgnoreCase("Variable"))
			{
				IVariable variable = _context.getVariable(field.getSource());
				// A variable name absent from the context is reported as VARIABLE_NOT_FOUND rather
				// than failing on the call below.
				if (variable == null)
				{
					DBHelperError.VARIABLE_NOT_FOUND.throwException(this, new StringBuilder("Can not found variable for field : ").append(
							field.getSource()).toString());
				}

				String content = variable.getVariable();

				// 再來這裡要做轉換引號的事。
				content = this._context.getDBBuilder().processQuote(field.isQuote(), field.isQuote() ? SqlHelper.replaceSymbol(content) : content);

				// The separator check is shared with the request pass, so the first variable
				// column needs no comma when no request column was written.
				if (sbColumns.length() > 1)
				{
					sbColumns.append(',');
					sbValue.append(',');
				}

				String target = _context.parseUDT(field.getTarget());
				sbColumns.append(target);

				sbValue.append(content);
			}
		}

		// Both lists are closed and joined, so with no fields at all the result is "() VALUES ()".
		sbColumns.append(')');
		sbValue.append(')');
		sbColumns.append(" VALUES ").append(sbValue);

		return sbColumns.toString();
	}
}
