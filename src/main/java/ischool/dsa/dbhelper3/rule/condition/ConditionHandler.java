package ischool.dsa.dbhelper3.rule.condition;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.condition.comparer.ICompareResult;
import ischool.dsa.dbhelper3.rule.condition.statement.AndConditionStatement;
import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.utility.XmlUtil;
import ischool.xml.XmlElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 執行 Condition 運算的物件。
 */
public class ConditionHandler {
	private ConditionList _conditionList;

	public ConditionHandler(ConditionList conditionList) {
		_conditionList = conditionList;
	}
	
	/**
	 * 依據 Condition 定義與請求內容產生 SQL 條件式。
	 * 
	 * @param	context	DBHelperContext 物件。
	 * @param request	請求的資料內容。
	 * @return String	 回傳運算後的 SQL 條件式。
	 */
	public String outputResult(DBHelperContext context, Element request){
		if (!this._conditionList.getSource().isEmpty()){
			XmlElement x = new XmlElement(request);
			x = x.selectElement(this._conditionList.getSource());
			if (x == null){
				request = null;
			}else{
				request = x.getRawElement();
			}
		}
		if (this._conditionList.isRequired()) // 若此 Condition List 為 Required
		{
			boolean valid = false;
			
			if (request != null) {
				for (Condition condition : this._conditionList) {
					NodeList nodeList = request.getElementsByTagName(condition.getSource());
					if (nodeList.getLength() > 0) {
						valid = true;
						break;
					}
				}			
			}
			
			if (!valid) {
				DBHelperError.REQUEST_MISSING_REQUIRED_CONDITION.throwException(this, "Request must have at least one condition.");
			}
		}

		for (Condition condition : this._conditionList.getRequestConditionList()) {
			if (!condition.isRequired()) {
				continue;
			}
			
			if (request == null)
			{
				DBHelperError.REQUEST_MISSING_REQUIRED_CONDITION.throwException(this, "Missing condition : " + condition.getSource());
			}
			
			NodeList nodeList = request.getElementsByTagName(condition.getSource());
			if (nodeList.getLength() == 0) {
				DBHelperError.REQUEST_MISSING_REQUIRED_CONDITION.throwException(this, "Missing condition : " + condition.getSource());
			}
		}

		// handle request
		AndConditionStatement icss = new AndConditionStatement();
		String result = icss.output(context, request, this._conditionList);

		// handle variable

		for (Condition condition : this._conditionList.getVariableConditionList()) {
			String src = condition.getSource();
			IVariable variable = context.getVariable(src);

			if (variable == null) {
				DBHelperError.VARIABLE_NOT_FOUND.throwException(this, "Variable not found : " + src);
			}

			String srcValue = variable.getVariable();

			ICompareResult comparer  = ConditionFactory.createComparer(condition.getComparer());
			Element req = XmlUtil.createElement(condition.getSource());
			req.setTextContent(srcValue);

			String cr = comparer.getCompareResult(context, condition, req);

			result += " AND " + cr;

		}

		return result;
	}
}
