/*
 * Runs a list of INSERT statements on the context's connection and puts a Result XML element into
 * the service response. With an auto-number column, each statement runs singly so its generated
 * keys can be read; otherwise the statements are batched. The summed row counts become EffectRows,
 * followed by NewID elements and an ExecuteCount. SQL errors are rethrown as DBHelper errors, with
 * duplicate-key violations reported separately.
 */
package ischool.dsa.dbhelper3.invoker.action;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.utility.XmlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 執行 SqlAction = Insert 的 Invoker.
 */
public class InsertInvoker implements IInvoker
{
	private List<String> _sqlList;
	private DBHelperContext _context;
	
	public InsertInvoker(DBHelperContext context ,List<String> sqlList)
	{
		_sqlList = sqlList;
		_context = context;
	}
	
	@Override
	public void invoke()
	{
		Element resultElement = XmlUtil.createElement("Result");
		
		if (_sqlList.size() > 0) 
		{
			try 
			{
				Statement statement = _context.getConnection().createStatement();
				
				String autoNumberColumnName = _context.getRule().getFieldList().getAutoNumberColumnName();
				LinkedList<String> newIDs = new LinkedList<String>();
				int count = 0;
				
				for (String sql : _sqlList) 
				{
					// An empty auto-number column name means there are no keys to fetch, so the
					// statement is batched instead of run now.
					if (autoNumberColumnName.equals(""))
					{
						statement.addBatch(sql);
						continue;
					}
					// 逐筆新增並取回這一筆的鍵值，NewID 才不會是其他連線新增的資料 (新的在前)
					count += statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
					ResultSet result = statement.getGeneratedKeys();
					while (result.next())
						newIDs.addFirst(result.getString(autoNumberColumnName));
					result.close();
				}
				
				if (_sqlList.size() > 0)
				{
					// 讀取統計EffectRows 狀況.
					int[] batchResults = statement.executeBatch();
					for (int rows : batchResults)
						count += rows;
					
					resultElement.setAttribute("EffectRows", ""+count);
				}
				
				for (String newID : newIDs)
					XmlUtil.addElement(resultElement, "NewID", newID);
				
				statement.close();
			} 
			catch (SQLException error) {
				
				String errMsg = error.getMessage();
				// A message pointing to getNextException means the chained exception holds the
				// real cause, so its message is reported instead.
				if (errMsg.contains("getNextException")) {
					error = error.getNextException();
					errMsg = error.getMessage();
				}
				
				if(error.getSQLState().equals("23505"))// 判斷是否新增鍵值重複例外
				{
					DBHelperError.DB_DUPLICATE_KEY.throwException(this,error.getMessage(),error);
				}
				else
					DBHelperError.DB_UPDATE_ERROR.throwException(this,"Data insert error : "+ errMsg, error);
			}
		}
		
		// Counts the statements given, and is added even when the list is empty and nothing ran.
		XmlUtil.addElement(resultElement, "ExecuteCount",String.valueOf(_sqlList.size()));
		_context.getServiceContext().getDSResponse().setContent(resultElement);
	}
}
