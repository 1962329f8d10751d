/*
 * Contract turning one condition and its request element into a SQL predicate string, with the
 * context supplying target parsing and quoting.
 */
package ischool.dsa.dbhelper3.rule.condition.comparer;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.Condition;

import org.w3c.dom.Element;

public interface ICompareResult {
    String getCompareResult(DBHelperContext context, Condition condition, Element request);
}
