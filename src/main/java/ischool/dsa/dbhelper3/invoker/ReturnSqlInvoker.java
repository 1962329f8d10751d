/*
 * Runs the SQL statements and then copies them into the response header. In a batch service
 * context it delegates to BatchInvoker, and otherwise to whatever invoker ActionInvokerFactory
 * returns for the action name. Once that call returns, each statement is trimmed, given a trailing
 * semicolon if it lacks one, and written one per line into an SQLResponse CDATA section.
 */
package ischool.dsa.dbhelper3.invoker;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.invoker.action.ActionInvokerFactory;
import ischool.dsa.utility.XmlUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 將 SQL 指令加入 DSResponse 的 Header 欄位
 */
public class ReturnSqlInvoker implements IInvoker {

	private List<String> _sqlList;
	private DBHelperContext _context;
	private String _action;
	
	public ReturnSqlInvoker(String action, DBHelperContext context, List<String> sqlList) {		
		_sqlList = sqlList;		
		_context = context;
		_action = action; 
	}

	@Override
	public void invoke() {

		IInvoker invoker = null;
			
		if(_context.getServiceContext().isBatchProcess()) {
			invoker = new BatchInvoker(_context, _sqlList);
		}
		else {			
			invoker = ActionInvokerFactory.createInstance(_action, _context, _sqlList);
		}

		// Execution comes before the header is written, so if it throws, no SQLResponse is added.
		invoker.invoke();
				
		Element header = _context.getServiceContext().getDSResponse().getHeader();
		StringBuilder sb = new StringBuilder();		
		for(String sql : _sqlList) {
			
			sql = sql.trim();
			
			// For example, "  SELECT 1 " becomes "SELECT 1;" and "DELETE x;" is kept as it is;
			// every line, the last included, ends with a newline.
			if(!sql.endsWith(";")) {
				sql = sql + ";";
			}
			
			sb.append(sql).append('\n');
		}
		
		XmlUtil.addCDATASection(header, "SQLResponse", sb.toString());		
	}
}
