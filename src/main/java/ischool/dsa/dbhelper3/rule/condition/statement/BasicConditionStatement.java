/*
 * Renders a leaf condition by looking up the Condition configured under the element's node name
 * and asking that condition's comparer, created by ConditionFactory, for the SQL fragment. Unknown
 * names yield "", which the And, Or and Not statements drop.
 */
package ischool.dsa.dbhelper3.rule.condition.statement;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.Condition;
import ischool.dsa.dbhelper3.rule.condition.ConditionFactory;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.rule.condition.comparer.ICompareResult;

import org.w3c.dom.Element;

public class BasicConditionStatement implements IConditionStatement
{

	@Override
	public String output(DBHelperContext context, Element reqConditionElement, ConditionList conditionList)
	{
		String nodeName = reqConditionElement.getNodeName();
		Condition condition = conditionList.get(nodeName);
			
		// getAttribute returns "" for an absent attribute, so any non-empty Used value marks the
		// element as consumed and also yields "".
		if (condition != null && reqConditionElement.getAttribute("Used").equals(""))
		{
			String comparer = condition.getComparer();
			ICompareResult cr = ConditionFactory.createComparer(comparer);
			return cr.getCompareResult(context,condition, reqConditionElement);
		}
		else
		{
			// 如果在設定檔上沒有設定的 Condition ，就直接在回 ""。 用處：例如限定權限時，老師登入時或許偶爾會傳入到 UID 等屬性。 但這個屬性我就是不想做在 DBHelper 上。
			return "";
		}
	}

}
