package ischool.dsa.dbhelper3.invoker.action;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.utility.XmlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
				
				String tableName = null;
				
				for (String sql : _sqlList) 
				{
					// 將連續空白合併為單一空白.
					String text = sql.trim();
					while (text.indexOf("  ") > 0)
						text = text.replace("  ", " ");
					
					// Get insert table.
					if (tableName == null)
						tableName = text.split(" ")[2];	//insert into t values(...) 的 t 是放在第三個位置
					
					statement.addBatch(sql);
				}
				
				if (_sqlList.size() > 0)
				{
					// 讀取統計EffectRows 狀況.
					int[] batchResults = statement.executeBatch();
					int count = 0;
					for (int rows : batchResults)
						count += rows;
					
					resultElement.setAttribute("EffectRows", ""+count);
				}
				
				String autoNumberColumnName = _context.getRule().getFieldList().getAutoNumberColumnName();
				if (!autoNumberColumnName.equals("")) 
				{
				
					String cmdtxt = "select "+ autoNumberColumnName
							+" from "+ tableName+" order by "+autoNumberColumnName +" desc limit "+_sqlList.size();
					ResultSet result = statement.executeQuery(cmdtxt);
					while (result.next()) 
					{
						String newID = result.getString(1);
						XmlUtil.addElement(resultElement, "NewID", newID);
					}
					result.close();
				}
				
				statement.close();
			} 
			catch (SQLException error) {
				
				String errMsg = error.getMessage();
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
		
		XmlUtil.addElement(resultElement, "ExecuteCount",String.valueOf(_sqlList.size()));
		_context.getServiceContext().getDSResponse().setContent(resultElement);
	}
}
