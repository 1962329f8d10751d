/*
 * Contract for turning one request condition element into an SQL fragment, where "" means nothing
 * to contribute; composite statements call output on each child element.
 */
package ischool.dsa.dbhelper3.rule.condition.statement;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;

import org.w3c.dom.Element;

public interface IConditionStatement
{
	/**
	 * 
	 * @param reqConditionElement
	 *            RequestCondition 的Element
	 * @param conditionList
	 *            ConditionList節點
	 */
	public String output(DBHelperContext context, Element reqConditionElement, ConditionList conditionList);
}
