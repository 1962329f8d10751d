package ischool.uds.executor;

import ischool.uds.exception.UDSException;
import ischool.uds.executor.component.ComponentExecutor;
import ischool.uds.executor.dbhelper.DBHelperExecuter;
import ischool.uds.executor.javascript.JavaScriptExecutor;
import ischool.uds.executor.remote.RemoteComponentExecutor;
import ischool.uds.executor.udt.UDTExecutor;

/**
 * 依據指定的參數，建立對應的執行器物件
 * 
 * 
 */
public class UDSExecutorProvider {

	/**
	 * 依據指定的參數，建立對應的執行器物件
	 * 
	 * @param type
	 *            : Executor 的類型，目前可用的有 : DBHelper,UDT,Component,RemoteComponent,JavaScript
	 * @return : 指定的執行器物件
	 */
	public static synchronized IExecutor createInstance(final String type) {

		if (type.equalsIgnoreCase("dbhelper"))
			return new DBHelperExecuter();

		if (type.equalsIgnoreCase("udt"))
			return new UDTExecutor();

		if (type.equalsIgnoreCase("component"))
			return new ComponentExecutor();

		if (type.equalsIgnoreCase("RemoteComponent"))
			return new RemoteComponentExecutor();

		if (type.equalsIgnoreCase("JavaScript"))
			return new JavaScriptExecutor();

		throw new UDSException("不合法的執行形態:" + type);
	}
}
