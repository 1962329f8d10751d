/*
 * Returns the SQL statements as the response content without running them. Each statement becomes
 * an SQL element holding a CDATA section under a new SQLResponse root, and that root replaces the
 * response content.
 */
package ischool.dsa.dbhelper3.invoker;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.utility.XmlUtil;

import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

/**
 * 僅回傳 SQL 指令
 */
public class SqlOnlyInvoker implements IInvoker
{
	private List<String> _sqlList;
	private DBHelperContext _context;

	public SqlOnlyInvoker(DBHelperContext context, List<String> sqlList)
	{
		_sqlList = sqlList;
		_context = context;
	}

	@Override
	public void invoke()
	{
		// Children are created from this element's owner document, because DOM nodes can only be
		// appended within the document that created them.
		Element sqlResponseElement = XmlUtil.createElement("SQLResponse");		
		
		for(String sql : _sqlList) {
			Element sqlElement = sqlResponseElement.getOwnerDocument().createElement("SQL");
			// CDATA keeps each statement verbatim, so < and & need no escaping; an empty list
			// yields an empty SQLResponse.
			CDATASection cdata = sqlElement.getOwnerDocument().createCDATASection(sql);							
			sqlElement.appendChild(cdata);
			sqlResponseElement.appendChild(sqlElement);
		}		
		_context.getServiceContext().getDSResponse().setContent(sqlResponseElement);
	}	
}
