/*
 * Accepts a service entity and an execute call but does nothing with either, so a service bound to
 * it runs no code in this handler.
 */
package ischool.dsa.service.handler;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;

/**
 * JavaScript 執行代理物件。
 */
public class JavaScriptHandler implements IServiceHandler
{

    public JavaScriptHandler()
    {
    }

    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
    }

    @Override
    public void execute(IServiceContext context)
    {
    }

}
