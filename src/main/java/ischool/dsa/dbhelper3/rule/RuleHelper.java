/*
 * Wraps the root element of a rule definition. The constructor parses every FieldList and
 * Conditions element into lists, and the Orders element, if present, into an OrderList. The other
 * getters read the element again on each call. The single-item getters return the first parsed
 * list and report a definition error when there is none, while the list getters return every
 * parsed entry.
 */
package ischool.dsa.dbhelper3.rule;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.BasicRuleFormater;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.IRuleFormater;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.RuleFormater;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupRule;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.order.OrderList;
import ischool.dsa.dbhelper3.rule.pagination.IPagination;
import ischool.dsa.dbhelper3.rule.pagination.PostgresPagination;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Rule 定義檔操作物件。
 */
public class RuleHelper {
	/**
	 * Parsed once in the constructor, in the order selectElements yields them; index 0 is what
	 * getFieldList returns.
	 */
	private ArrayList<FieldList> _fieldLists;
	private ArrayList<ConditionList> _conditions;
	/**
	 * Stays null when the rule has no Orders element, and getOrders returns it as is.
	 */
	private OrderList _orders;
	private Element _ruleElement;
	
	/**
	 * 建構式
	 * 
	 * @param ruleElement	Rule 定義檔的根節點物件。
	 */
	public RuleHelper(Element ruleElement)
	{
		_ruleElement = ruleElement;
		_fieldLists = new ArrayList<FieldList>();
		_conditions = new ArrayList<ConditionList>();

		for (Element fieldListElement : XmlUtil.selectElements(_ruleElement, "FieldList"))
		{
			_fieldLists.add(new FieldList(fieldListElement));
		}
		
		for (Element conditionsElement : XmlUtil.selectElements(_ruleElement, "Conditions"))
		{
			_conditions.add(new ConditionList(conditionsElement));
		}

		// Only the one element returned by selectElement is used, so a rule carries at most one
		// order definition.
		Element orderElement = XmlUtil.selectElement(_ruleElement, "Orders");
		if (orderElement != null)
		{
			_orders = new OrderList(orderElement);
		}

	}
	
	/**
	 * 取得資料輸出定義。
	 * 
	 * @return	資料輸出定義。
	 */
	public FieldList getFieldList()
	{
		if (_fieldLists.size() == 0)
		{
			// An empty list is reported as a service definition error before get(0) is reached.
			DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this, "Missing FieldList element.");
		}
		return _fieldLists.get(0);
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes are seen by later calls on this
	 * helper.
	 */
	public List<FieldList> getFieldLists()
	{
		return _fieldLists;
	}
	
	/**
	 * 取得資料的查詢條件。
	 * 
	 * @return	資料的查詢條件。
	 */
	public ConditionList getConditionList()
	{
		// Only the first Conditions element is returned here; callers needing all of them use
		// getConditionLists.
		if (_conditions.size() == 0)
		{
			DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this, "Missing Condition element.");
		}
		return _conditions.get(0);
	}
	
	/**
	 * 取得多個查詢條件。
	 * 
	 * @return	多個查詢條件。
	 */
	public List<ConditionList> getConditionLists()
	{
		return _conditions;
	}
	
	/**
	 * 取得資料排列順序的定義。
	 * 
	 * @return	資料排列順序的定義。
	 */
	public OrderList getOrders()
	{
		return _orders;
	}
	
	/**
	 * 取得資料輸出成群組資料的定義。如果有此設定，將影響輸出為分組資料的狀態。
	 * 
	 * @return	資料輸出成群組資料的定義。
	 */
	public GroupRule getGroupRule()
	{
		IRuleFormater formater = null;
		// Without an ExportStyle element the basic formatter is chosen and is handed null;
		// otherwise RuleFormater receives the element.
		Element exportStyleElement = XmlUtil.selectElement(_ruleElement, "ExportStyle");
		if (exportStyleElement == null)
		{
			formater = new BasicRuleFormater();
		}
		else
		{
			formater = new RuleFormater();			
		}
			
		return formater.format(exportStyleElement);
	}

	/**
	 * 取得接收時的資料根節點名稱。
	 * 
	 * @return	接收時的資料根節點名稱。
	 */
	public String getRequestRoot()
	{
		// Text is read from the rule element on every call rather than cached.
		return XmlUtil.getElementText(_ruleElement, "RequestRoot");
	}
	
	/**
	 * 取得回傳時的資料紀錄節點名稱。
	 * 
	 * @return	回傳時的資料紀錄節點名稱。
	 */
	public String getResponseRecordElement()
	{
		return XmlUtil.getElementText(_ruleElement, "ResponseRecordElement");
	}
	
	public String getRequestRecordElement()
	{
		return XmlUtil.getElementText(_ruleElement, "RequestRecordElement");
	}
	
	/**
	 * 取得適用此資料定義內容的 SQL 語法範本。
	 * 
	 * @return	適用此資料定義內容的 SQL 語法範本。
	 */
	public String getSQLTemplate()
	{
		return XmlUtil.getElementText(_ruleElement, "SQLTemplate");
	}
	
	public String getAction()
	{
		return XmlUtil.getElementText(_ruleElement, "Action");
	}

	/**
	 * 取得 Pagination 規則內容。
	 * 
	 * @return Pagination 規則內容。
	 */
	public IPagination getPagination()
	{
		// When no Pagination element exists, null is passed on; the result is a PostgresPagination
		// regardless.
		Element paginationRule = XmlUtil.selectElement(_ruleElement, "Pagination");
		return new PostgresPagination(paginationRule);
	}

	public Element getRuleElement() {
		return _ruleElement;
	}

}
