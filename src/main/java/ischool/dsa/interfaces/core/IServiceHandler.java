/*
 * Declares a service runner that is given a ServiceEntity and executes it against a service
 * context.
 */
package ischool.dsa.interfaces.core;

import ischool.dsa.interfaces.IServiceContext;

/**
 * 依服務定義 (Handler@ExecType) 執行服務。
 */
public interface IServiceHandler
{
	void setServiceEntity(ServiceEntity serviceEntity);

	void execute(IServiceContext context);
}
