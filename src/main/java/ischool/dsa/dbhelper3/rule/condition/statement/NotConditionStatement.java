/*
 * Builds a negated SQL condition from the child elements of a condition element. Each child goes
 * to the statement that ConditionFactory picks by its node name. The non-empty outputs are joined
 * with AND and wrapped in NOT ( ... ).
 */
package ischool.dsa.dbhelper3.rule.condition.statement;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.ConditionFactory;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.utility.XmlUtil;

import java.util.List;

import org.w3c.dom.Element;

public class NotConditionStatement implements IConditionStatement
{

	@Override
	public String output(DBHelperContext context, Element reqConditionElement, ConditionList conditionList)
	{
		StringBuffer sb = new StringBuffer(" ");
		List<Element> elements = XmlUtil.selectElements(reqConditionElement);
		int index = 0;
		for (Element element : elements)
		{
			String elementName = element.getNodeName();
			IConditionStatement statement = ConditionFactory.createStatement(elementName);
			String value = statement.output(context, element, conditionList);
			if (value.isEmpty())
			{
				continue;
			}
			else
			{
				// index counts only non-empty outputs, so AND goes only between kept values:
				// children A, empty B and C give " A AND C".
				if (index > 0 && index < elements.size())
				{
					sb.append(" AND ");
				}
				sb.append(value);
				index++;
			}
		}
		// If every child produced nothing, return empty so the caller can drop the clause instead
		// of emitting NOT ( ).
		if (index == 0)
		{
			return "";
		}
		return new StringBuilder(" NOT (").append(sb.toString()).append(") ").toString();
	}
}
