/*
 * Builds preprocessing steps from the Preprocess children of an element and runs them in document
 * order. The Type attribute, matched case-insensitively, selects a variable, update or validate
 * step. Any other type makes construction fail.
 */
package ischool.dsa.dbhelper3.preprocess;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class PreprocessHandler {

	private ArrayList<IPreprocess> _list;

	public PreprocessHandler(DBHelperContext context, Element preElement) {
		_list = new ArrayList<IPreprocess>();

		for (Element pe : XmlUtil.selectElements(preElement, "Preprocess")) {
			String type = pe.getAttribute("Type");
			if (type.equalsIgnoreCase("variable")) {
				_list.add(new VariablePreprocess(context, pe));
			} else if (type.equalsIgnoreCase("update")) {
				_list.add(new UpdatePreprocess(context, pe));
			} else if (type.equalsIgnoreCase("validate")) {
				_list.add(new ValidatePreprocess(context, pe));
			} else {
				DBHelperError.PREPROCESS_UNSUPPORT_TYPE.throwException(this,
						"Unsupport preprocess type : " + type);
			}
		}
	}

	public void doAllProcess() {
		// Steps share one context, so a variable set by an earlier variable step can drive a later
		// update step's condition.
		for (IPreprocess p : this._list) {
			p.doProcess();
		}
	}
}
