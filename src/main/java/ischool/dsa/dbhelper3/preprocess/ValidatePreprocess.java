/*
 * Runs a query taken from the element text. The step fails with InvalidMessage, or a default
 * message, unless the first column of the first row counts as true. An empty result set is
 * invalid.
 */
package ischool.dsa.dbhelper3.preprocess;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ValidatePreprocess implements IPreprocess {
	private Element _preElement;
	private DBHelperContext _context;

	public ValidatePreprocess(DBHelperContext context, Element preElement) {
		_preElement = preElement;
		_context = context;
	}

	@Override
	public void doProcess() {
		String name = _preElement.getAttribute("Name");
		String sql = _preElement.getTextContent().trim();
		String invalidMessage = _preElement.getAttribute("InvalidMessage");

		if(invalidMessage.equals(""))
		{
			invalidMessage = "Preprocess Invalid.";
		}
		
		if (sql.equals("")) {
			DBHelperError.PREPROCESS_MISSING_ARGUMENT.throwException(this,
					"Preprocess『 " + name + "』is missing SQL.");
		}

		sql = _context.parseSQL(sql);
		
		boolean valid = false;
		
		try {
			Statement st = _context.getConnection().createStatement();
			ResultSet rs = st.executeQuery(sql);
			
			// Truth depends on the column type. Boolean and bit columns are read as booleans,
			// integer and bigint columns must be greater than zero, and any other type passes when
			// non-null. For example, 0 fails, while a text column holding "false" passes.
			if ( rs.next()) {
				int type = rs.getMetaData().getColumnType(1);
				if(type == java.sql.Types.BOOLEAN)
				{
					valid = rs.getBoolean(1);
				}else if(type == java.sql.Types.INTEGER)
				{
					valid = rs.getInt(1) > 0;
				}else if(type == java.sql.Types.BIGINT)
				{
					valid = rs.getInt(1) > 0;
				}else if(type == java.sql.Types.BIT)
				{
					valid = rs.getBoolean(1);
				}else
				{
					String value = rs.getString(1);
					valid = value != null;
				}
			}
			rs.close();	
			st.close();
		} catch (SQLException ex) {
			
			DBHelperError.PREPROCESS_EXCUTION_ERROR.throwException(this,
					"Preprocess『 " + name + "』occured a SQLException.", ex);
		}
		
		// A SQL error is thrown before this check, as an execution error rather than a validation
		// error.
		if(!valid)
		{
			DBHelperError.PREPROCESS_VALIDATION_ERROR.throwException(this,invalidMessage);
		}
	}
}
