package ischool.uds.executor;

import ischool.dsa.interfaces.IServiceContext;

import org.w3c.dom.Element;

/**
 * 所有 Uds 執行器的介面定義
 * 
 * 
 */
public interface IExecutor {

	/**
	 * 初始化執行器，於 Execute 之前使用
	 * 
	 * @param def
	 *            : 傳入的 Rule 設定
	 * @param serviceContext
	 *            : 傳入的目前的 Service Context
	 */
	void initialize(String serviceName, Element def,
			IServiceContext serviceContext);

	/**
	 * 執行定義的 Rule
	 */
	void execute();
}
