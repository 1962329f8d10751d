/*
 * Builds an IN list from several elements. These are either siblings of the request selected by
 * the condition's source path or children of the request named by childNodeName. Each chosen
 * element is marked with a Used attribute. In sibling mode, elements already marked are skipped,
 * so conditions that share a parent element do not reuse the same values.
 */
package ischool.dsa.dbhelper3.rule.condition.comparer;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.Condition;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class InCompareResult implements ICompareResult  {
    public String getCompareResult(DBHelperContext context, Condition condition, Element request) {
		String target = context.parseUDT(condition.getTarget());
		StringBuffer sb = new StringBuffer("");
		
		List<Element> elist = new ArrayList<Element>();

        // Sibling mode applies when no child node name is set: it picks every element under the
        // parent matching the source that no earlier condition has marked Used.
        if (condition.getChildNodeName().isEmpty()) {
			Element parentElement = (Element) request.getParentNode();
			List<Element> chiledElements = XmlUtil.selectElements(parentElement, condition.getSource());			
			for (Element e : chiledElements) {				
				if (e.getAttribute("Used").isEmpty()) {
					elist.add(e);					
				}
			}
		} else  {
			// In child mode, the request itself is marked Used so later sibling-mode conditions
			// skip it.
			request.setAttribute("Used", "true");
			elist = XmlUtil.selectElements(request, condition.getChildNodeName());		
		}
		
		// The opening "target IN (" is written for the first element and ") " for the last. An
		// empty element list therefore returns an empty string rather than an IN clause.
		for (int i =0 ; i<elist.size();++i) {
			Element e = elist.get(i);
			e.setAttribute("Used", "true");
			String value = e.getTextContent();
            
            value = ValueHandler.processValue(context, value, condition);		
			
			if (i == 0)
				sb.append(target).append(" IN (");
			else if (i > 0)
				sb.append(",");
			
			// An empty value in the list becomes null, or '' for "empty" in any case, or the
			// quoted replacement. For example, values 1, empty and 3 with a blank replacement give
			// "target IN (1,null,3) " when processQuote leaves values as they are.
			if (value.equals("")) {
				if (condition.getEmptyReplacement().equals("")) {					 
					sb.append("null");
				} else if (condition.getEmptyReplacement().equalsIgnoreCase("empty")) {
					sb.append("''");					
				} else {
					sb.append(context.getDBBuilder().processQuote(condition.isQuote(),condition.getEmptyReplacement()));					
				}				
			} else {
				sb.append(context.getDBBuilder().processQuote(condition.isQuote(), value));
			}
			
			if (i == (elist.size()-1))
				sb.append(") ");
		}
		
		return sb.toString();
	}
}
