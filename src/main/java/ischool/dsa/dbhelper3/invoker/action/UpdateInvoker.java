package ischool.dsa.dbhelper3.invoker.action;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.utility.XmlUtil;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.w3c.dom.Element;

public class UpdateInvoker implements IInvoker
{
	private List<String> _sqlList;
	private DBHelperContext _context;
	
	public UpdateInvoker(DBHelperContext context,List<String> sqlList)
	{
		_sqlList = sqlList;
		_context = context;		
	}
	
	@Override
	public void invoke()
	{
		int effectRows = -1;
		if (_sqlList.size() > 0) 
		{
			try 
			{
				Statement statement = _context.getConnection().createStatement();
				
				for (String sql : _sqlList)
					statement.addBatch(sql);
				
				if (_sqlList.size() > 0)
				{
					int[] batchResults = statement.executeBatch();
					effectRows = 0;
					for (int rows : batchResults)
						effectRows += rows;
				}
				
				statement.close();
			} catch (SQLException error) {
				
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
		
		Element resultElement = XmlUtil.createElement("Result");
		resultElement.setAttribute("EffectRows",""+effectRows);
		XmlUtil.addElement(resultElement, "ExecuteCount",String.valueOf(_sqlList.size()));
		
		_context.getServiceContext().getDSResponse().setContent(resultElement);
	}
}
