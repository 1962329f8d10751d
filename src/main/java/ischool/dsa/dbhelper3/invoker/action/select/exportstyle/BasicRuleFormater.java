package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupRule;

import org.w3c.dom.Element;

/**
 * 商業邏輯非常簡單的Formater
 *
 */
public class BasicRuleFormater implements IRuleFormater {

	@Override
	public GroupRule format(Element description) {
		return null;
	}
}
