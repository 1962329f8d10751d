/*
 * Runs an update statement taken from the element text, optionally gated by a context variable
 * compared with ConditionExpect. The gate is checked before the SQL text, so a skipped step with
 * empty SQL raises no error. SQL errors are dropped when OnError is ignore or skip; otherwise they
 * are rethrown as execution errors.
 */
package ischool.dsa.dbhelper3.preprocess;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.variable.IVariable;

import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class UpdatePreprocess implements IPreprocess {
	private Element _preElement;
	private DBHelperContext _context;

	public UpdatePreprocess(DBHelperContext context, Element preElement) {
		_preElement = preElement;
		_context = context;
	}

	@Override
	public void doProcess() {
		String name = _preElement.getAttribute("Name");
		String sql = _preElement.getTextContent().trim();
		String onError = _preElement.getAttribute("OnError");

		String variableName = _preElement.getAttribute("ConditionVariable");
		String expect = _preElement.getAttribute("ConditionExpect");

		boolean execute = true;

		// With no ConditionVariable the statement always runs.
		if (!variableName.isEmpty()) {
			IVariable v = _context.getVariable(variableName);
			if (v == null) {
				DBHelperError.PREPROCESS_MISSING_ARGUMENT.throwException(this,
						"Preprocess " + name + " required variable Not Exists : " 
								+ variableName);
			}
			
			String var = v.getVariable();
			
			// 如果不符合条件式，预设为不执行！
			if (expect.equalsIgnoreCase("empty")) {
				if (var != null && !var.isEmpty()) {
					execute = false;
				}
			} else if (expect.equalsIgnoreCase("NotEmpty")) {
				if (var == null) {
					execute = false;
				} else if (var.isEmpty()) {
					execute = false;
				}
			} else {
				if (var == null) {
					execute = false;
				} else {
					if (!expect.equalsIgnoreCase(var)) {
						execute = false;
					}
				}
			}
		}
		
		// 条件不符时不执行
		if (!execute)
			return;

		if (sql.isEmpty()) {
			DBHelperError.PREPROCESS_MISSING_ARGUMENT.throwException(this,
					"Preprocess『 " + name + "』MISSING SQL.");
		}

		sql = _context.parseSQL(sql);

		try {
			Statement st = _context.getConnection().createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch (SQLException ex) {
			// Matching is case-insensitive, so "Ignore" and "SKIP" also end the step quietly.
			if (onError.equalsIgnoreCase("ignore")
					|| onError.equalsIgnoreCase("skip"))
				return;
			DBHelperError.PREPROCESS_EXCUTION_ERROR.throwException(this,
					"Preprocess『 " + name + "』occured a SQLException : " + sql,
					ex);
		}
	}
}
