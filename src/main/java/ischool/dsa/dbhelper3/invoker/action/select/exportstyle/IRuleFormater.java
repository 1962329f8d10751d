package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupRule;

import org.w3c.dom.Element;

/**
 * 將 Resource ExportStyle 宣告的部分轉成 GroupRule 物件
 *
 */
public interface IRuleFormater {
	GroupRule format(Element root);
}
