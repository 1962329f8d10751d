package ischool.dsa.dbhelper3.invoker.action;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.dbhelper3.invoker.action.select.SelectInvoker;

import java.util.List;

public class ActionInvokerFactory
{
	/**
	 * 建立一個 IInvoker 實體.
	 * @param action 要執行的 Action 型態.
	 * @param context 執行時所需要使用到的資訊.
	 * @param sqlList 要執行的 SQL 語法列表.
	 * @return 對應 Action 型態的 IInvoker,無法辨識時為 SelectInvoker.
	 */
	public static IInvoker createInstance(String action ,DBHelperContext context,List<String> sqlList){
		if (action.equalsIgnoreCase("Insert"))
			return new InsertInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("BatchInsert"))
			return new InsertInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("QuickBatchInsert"))
			return new InsertInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("Update"))
			return new UpdateInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("BatchUpdate"))
			return new UpdateInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("QuickBatchUpdate"))
			return new UpdateInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("Set"))
			return new UpdateInvoker(context,sqlList);
		else if(action.equalsIgnoreCase("Delete"))
			return new UpdateInvoker(context,sqlList);
		else
			return new SelectInvoker(context,sqlList);
	}
}
