/*
 * Runs a query taken from the element text and stores each column of the first row as a context
 * variable named after the column. Any later rows are ignored, and an empty result sets no
 * variables.
 */
package ischool.dsa.dbhelper3.preprocess;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.variable.Variable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class VariablePreprocess implements IPreprocess {
	private Element _preElement;
	private DBHelperContext _context;

	public VariablePreprocess(DBHelperContext context, Element preElement) {
		_preElement = preElement;
		_context = context;
	}

	@Override
	public void doProcess() {
		String name = _preElement.getAttribute("Name");
		String sql = _preElement.getTextContent().trim();

		if (sql.isEmpty()) {
			DBHelperError.PREPROCESS_MISSING_ARGUMENT.throwException(this,
					"Preprocess『 " + name + "』is missing SQL.");
		}

		sql = _context.parseSQL(sql);

		try {
			Statement st = _context.getConnection().createStatement();
			ResultSet rs = st.executeQuery(sql);

			// 給予變數值
			if (rs.next()) {
				// Column indexes are 1-based. Variable names come from getColumnName, and an SQL
				// NULL is stored as a null value.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					String key = rs.getMetaData().getColumnName(i);
					String value = rs.getString(i);
					Variable mv = new Variable(key, value);

					_context.setVariable(mv);
				}
			}
			rs.close();
			st.close();
		} catch (SQLException ex) {
			DBHelperError.PREPROCESS_EXCUTION_ERROR.throwException(this,
					"Preprocess『 " + name + "』occured a SQLException.", ex);
		}

	}
}
