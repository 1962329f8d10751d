/*
 * Turns the request element's processed text into a SQL prefix match on the condition's target,
 * resolved through parseUDT, with the database builder's quote prefix before each literal.
 */
package ischool.dsa.dbhelper3.rule.condition.comparer;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.Condition;

import org.w3c.dom.Element;

public class StartWithCompareResult implements ICompareResult {
    public String getCompareResult(DBHelperContext context, Condition condition, Element request) {
		StringBuffer sb = new StringBuffer("");
		
		String value = request.getTextContent();
		String target = context.parseUDT(condition.getTarget());
        
        value = ValueHandler.processValue(context, value, condition);		
		
		// An empty value uses the empty replacement instead: none gives IS NULL, "empty" in any
		// case matches every non-null value, and other text becomes the prefix.
		if (value.equals("")) {
			if (condition.getEmptyReplacement().equals("")) {
				return target + " IS NULL ";
			} else if (condition.getEmptyReplacement().equalsIgnoreCase("empty")) {
				return target + " LIKE '%' ";
			} else {
				return target + " LIKE " + context.getDBBuilder().getQuotePrefix() + "'" + condition.getEmptyReplacement() + "%' ";
			}
		} else {			
			sb.append(target).append(" LIKE ");
			// Target col and value Ab yield col LIKE, the quote prefix, then 'Ab%'.
			sb.append(context.getDBBuilder().getQuotePrefix()).append("'").append(value).append("%' ");				
		}
		
		return sb.toString();
	}
}
