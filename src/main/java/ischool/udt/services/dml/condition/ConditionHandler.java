/*
 * Turns a Condition element into a tree of statements whose outputResult renders a SQL WHERE
 * fragment. convert wraps the top level in an AND group, convertChildren walks child elements, and
 * convertStatement matches element names without regard to case, building either a nested group or
 * a comparer. getField resolves the field so each comparer can format its value by data type. No
 * SQL text exists until outputResult is called on the returned root.
 */
package ischool.udt.services.dml.condition;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.FieldInformation;
import ischool.udt.TableInformation;
import ischool.udt.exception.UDTException;
import ischool.udt.services.dml.condition.comparer.EndWithComparer;
import ischool.udt.services.dml.condition.comparer.EqualsComparer;
import ischool.udt.services.dml.condition.comparer.GreaterComparer;
import ischool.udt.services.dml.condition.comparer.GreaterEqualsComparer;
import ischool.udt.services.dml.condition.comparer.InComparer;
import ischool.udt.services.dml.condition.comparer.IsNullComparer;
import ischool.udt.services.dml.condition.comparer.LessComparer;
import ischool.udt.services.dml.condition.comparer.LessEqualsComparer;
import ischool.udt.services.dml.condition.comparer.LikeComparer;
import ischool.udt.services.dml.condition.comparer.NotEqualsComparer;
import ischool.udt.services.dml.condition.comparer.NotInComparer;
import ischool.udt.services.dml.condition.comparer.NotLikeComparer;
import ischool.udt.services.dml.condition.comparer.StartWithComparer;
import ischool.udt.types.DataType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 將 UDT 的 &lt;Condition&gt; 轉成 SQL WHERE 條件。
 * 
 * <pre>
 * &lt;Condition&gt;
 * 	&lt;And|Or|Not&gt;...&lt;/And|Or|Not&gt;
 * 	&lt;Equals|NotEquals|Greater|GreaterEquals|Less|LessEquals|Like|NotLike|StartWith|EndWith|IsNull FieldName="f"&gt;value&lt;/...&gt;
 * 	&lt;In|NotIn FieldName="f"&gt;&lt;Value&gt;v&lt;/Value&gt;...&lt;/In|NotIn&gt;
 * &lt;/Condition&gt;
 * </pre>
 * 
 * 同一層的條件以 AND 連接；沒有任何條件時輸出 1=1。
 */
public class ConditionHandler {

	public static IConditionStatement convert(TableInformation table, Element conditionElement) {
		// The top level is a plain AND group, so sibling conditions are joined by AND and no
		// children render "1=1 ".
		return new GroupStatement("AND", false, convertChildren(table, conditionElement));
	}

	private static List<IConditionStatement> convertChildren(TableInformation table, Element parent) {
		ArrayList<IConditionStatement> list = new ArrayList<IConditionStatement>();
		// A null parent gives no children, so convert(table, null) renders "1=1 ".
		if (parent == null)
			return list;
		// Each child element becomes one statement, in document order; an unrecognized element
		// name throws UDTException.
		for (Element element : XmlUtil.selectElements(parent)) {
			list.add(convertStatement(table, element));
		}
		return list;
	}

	private static IConditionStatement convertStatement(TableInformation table, Element element) {
		String name = element.getNodeName();

		if (name.equalsIgnoreCase("And"))
			return new GroupStatement("AND", false, convertChildren(table, element));
		if (name.equalsIgnoreCase("Or"))
			return new GroupStatement("OR", false, convertChildren(table, element));
		// Not is an AND group with a leading NOT. Example: Not with children A and B renders NOT
		// ((A) AND (B)).
		if (name.equalsIgnoreCase("Not"))
			return new GroupStatement("AND", true, convertChildren(table, element));

		// The field is resolved before the element name is checked, so an unsupported element
		// without FieldName reports the missing FieldName rather than the unsupported condition.
		FieldInformation field = getField(table, element);
		// Text is passed untrimmed; the numeric paths of the comparers trim it, while quoted
		// values keep their surrounding spaces.
		String value = element.getTextContent();

		if (name.equalsIgnoreCase("Equals"))
			return new EqualsComparer(field, value);
		if (name.equalsIgnoreCase("NotEquals"))
			return new NotEqualsComparer(field, value);
		if (name.equalsIgnoreCase("Greater"))
			return new GreaterComparer(field, value);
		if (name.equalsIgnoreCase("GreaterEquals"))
			return new GreaterEqualsComparer(field, value);
		if (name.equalsIgnoreCase("Less"))
			return new LessComparer(field, value);
		if (name.equalsIgnoreCase("LessEquals"))
			return new LessEqualsComparer(field, value);
		if (name.equalsIgnoreCase("Like"))
			return new LikeComparer(field, value);
		if (name.equalsIgnoreCase("NotLike"))
			return new NotLikeComparer(field, value);
		if (name.equalsIgnoreCase("StartWith"))
			return new StartWithComparer(field, value);
		if (name.equalsIgnoreCase("EndWith"))
			return new EndWithComparer(field, value);
		// IsNull uses no value, so any text in the element is ignored.
		if (name.equalsIgnoreCase("IsNull"))
			return new IsNullComparer(field);
		if (name.equalsIgnoreCase("In"))
			return new InComparer(field, getValues(element));
		if (name.equalsIgnoreCase("NotIn"))
			return new NotInComparer(field, getValues(element));

		throw new UDTException("Unsupported condition : " + name);
	}

	/**
	 * 取得 FieldName 指定的欄位，uid 與 last_update 為每個 Table 都有的預設欄位。
	 */
	private static FieldInformation getField(TableInformation table, Element element) {
		String fieldName = element.getAttribute("FieldName").trim();
		if (fieldName.isEmpty())
			throw new UDTException("Condition " + element.getNodeName() + " is missing FieldName.");

		// uid and last_update are built here and never looked up in the table. uid is BIGINT, so
		// its values render as unquoted numbers. Example: Equals FieldName="UID" with text 5
		// renders "uid=5 ".
		if (fieldName.equalsIgnoreCase("uid"))
			return new FieldInformation("uid", DataType.BIGINT, true, false, "");
		if (fieldName.equalsIgnoreCase("last_update"))
			return new FieldInformation("last_update", DataType.DATETIME, false, true, "");

		// The lookup ignores case; the error message uses the display name, which omits a recycle
		// prefix.
		FieldInformation field = table.getField(fieldName);
		if (field == null)
			throw new UDTException("table『" + table.getName() + "』中找不到對應欄位『" + fieldName + "』");
		return field;
	}

	private static ArrayList<String> getValues(Element element) {
		ArrayList<String> values = new ArrayList<String>();
		// Only Value children count. With none, In and NotIn receive an empty list, and In then
		// renders "1=0 ".
		for (Element valueElement : XmlUtil.selectElements(element, "Value")) {
			values.add(valueElement.getTextContent());
		}
		return values;
	}

	/**
	 * And / Or / Not：子條件以 AND 或 OR 連接，Not 再整體取反。沒有子條件時輸出 1=1。
	 */
	private static class GroupStatement implements IConditionStatement {
		private String _operator;
		private boolean _not;
		private List<IConditionStatement> _statements;

		GroupStatement(String operator, boolean not, List<IConditionStatement> statements) {
			_operator = operator;
			_not = not;
			_statements = statements;
		}

		@Override
		public String outputResult() {
			// An empty group renders "1=1 " even when _not is set, so an empty Not adds no
			// negation.
			if (_statements.isEmpty())
				return "1=1 ";

			StringBuilder sb = new StringBuilder();
			if (_not)
				sb.append("NOT ");
			sb.append("(");
			for (int i = 0; i < _statements.size(); i++) {
				if (i > 0)
					sb.append(" ").append(_operator).append(" ");
				// Trimming drops the trailing space the comparers append, so the parentheses sit
				// tight around each part.
				sb.append("(").append(_statements.get(i).outputResult().trim()).append(")");
			}
			sb.append(") ");
			return sb.toString();
		}
	}
}
