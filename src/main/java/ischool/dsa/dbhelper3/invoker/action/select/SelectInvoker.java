package ischool.dsa.dbhelper3.invoker.action.select;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.BasicElementGenerator;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.ElementGenerator;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.IElementGenerator;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.Result;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.ResultParser;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupRule;
import ischool.dsa.exception.DSAServiceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * 執行 Select 動作的 Invoker.
 */
public class SelectInvoker implements IInvoker
{
	private List<String> _sqlList;
	private DBHelperContext _context;
	
	public SelectInvoker(DBHelperContext context,List<String> sqlList)
	{
		_sqlList = sqlList;
		_context = context;
	}
	
	@Override
	public void invoke()
	{
		ResultSet rs = null;
		String sql = _sqlList.get(0);

		try 
		{	
			Statement statement = _context.getConnection().createStatement();
			rs = statement.executeQuery(sql);		

		} catch (SQLException e) {
			
			DBHelperError.DB_QUERY_ERROR.throwException(this,e);
		}
		
		_context.getServiceContext().log("SQL 查詢完成");

		// 取出查詢的結果
		Result result = ResultParser.parse(
				rs,
				_context.getRule().getFieldList(),
				_context);
		
		_context.getServiceContext().log("ResultParser.parse 已經完成");

		GroupRule groupRule = _context.getRule().getGroupRule();		
		String responseRecordElement = _context.getRule().getResponseRecordElement();	
		
		IElementGenerator generator;
		if(groupRule != null)
		{		
			_context.getServiceContext().log("使用 ExportStyle");
			generator = new ElementGenerator(groupRule, result, responseRecordElement);
		}
		else
		{
			_context.getServiceContext().log("不使用 ExportStyle");
			generator = new BasicElementGenerator(_context,result,responseRecordElement);
		}
		
		// 產生要回應的XML 內容.
		try
		{
			generator.generate(_context.getServiceContext().getDSResponse());
		}
		catch(DSAServiceException ex) { 
			throw ex;
		}catch(Exception ex)
		{			
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(ex.getMessage(), ex);		
		}
		
		_context.getServiceContext().log("產生 XML 完成");
	}	
}
