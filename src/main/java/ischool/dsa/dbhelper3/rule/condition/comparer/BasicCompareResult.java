/*
 * Builds one SQL comparison fragment from a request element's text. The text first goes through
 * ValueHandler.processValue. Then the parsed target, the condition's comparer operator and the
 * value are joined, with the DB builder quoting the value when the condition asks for quoting. An
 * empty processed value falls back to the condition's empty replacement.
 */
package ischool.dsa.dbhelper3.rule.condition.comparer;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.Condition;

import org.w3c.dom.Element;

public class BasicCompareResult implements ICompareResult  {
    
    @Override
	public String getCompareResult(DBHelperContext context, Condition condition, Element request) {		
		StringBuffer sb = new StringBuffer("");
		
		String value = request.getTextContent();
		String target = context.parseUDT(condition.getTarget());
        
        value = ValueHandler.processValue(context, value, condition);
		
		if (value.equals("")) {
			// A blank replacement ignores the comparer and yields "target IS NULL ".
			if (condition.getEmptyReplacement().equals("")) {				 
				sb.append(target).append(" IS NULL ");
			} else if (condition.getEmptyReplacement().toUpperCase().equals("EMPTY")) {
                // "EMPTY" in any letter case compares against an empty string, giving target +
                // comparer + "'' " when quoting and just a trailing space when not.
                sb.append(target).append(condition.getComparer());
                if (condition.isQuote()) {
                    sb.append("'' ");
                } else {
                    sb.append(' ');
                }
            } else {
				// Any other replacement text stands in for the missing value and is quoted like a
				// normal value.
				sb.append(target).append(condition.getComparer());
				sb.append(context.getDBBuilder().processQuote(condition.isQuote() ,condition.getEmptyReplacement())).append(' ');
			}				
					
		} else {
			sb.append(target).append(condition.getComparer());
			sb.append(context.getDBBuilder().processQuote(condition.isQuote() ,value)).append(' ');
		}
		
		return sb.toString();
	}	
}
