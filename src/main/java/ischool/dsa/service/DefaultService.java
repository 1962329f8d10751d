/*
 * Wraps an IServiceHandler as an IService with a fixed default response type. Static factories
 * build either a reflection-based handler from a class and method name, or a shared service bound
 * to a contract.
 */
package ischool.dsa.service;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.service.handler.JavaMethodHandler;
import ischool.dsa.sharedservices.SharedServiceService;

import org.w3c.dom.Element;

public class DefaultService implements IService
{
    private IServiceHandler _serviceHandler = null;

    private String _responseType = null;

    public DefaultService(IServiceHandler serviceHandler)
    {
        _serviceHandler = serviceHandler;
        // Every instance reports this default response type, while getMandatoryResponseType
        // returns an empty string and getDefinition returns null.
        _responseType = "DSResponse";
    }

    public static IService createDefaultService(String className,
            String methodName)
    {
        // The JavaMethodHandler constructor loads and instantiates the class at once, so a bad
        // class name fails here rather than at execute.
        IServiceHandler sh = new JavaMethodHandler(className, methodName);

        return new DefaultService(sh);
    }

    public static IService createDefaultService(IContract sharecontract,
            ServiceEntity sharedservice)
    {
        return new SharedServiceService(sharecontract, sharedservice);
    }

    @Override
    public Element getDefinition()
    {
        return null;
    }

    @Override
    public String getMandatoryResponseType()
    {
        return "";
    }

    @Override
    public String getDefaultResponseType()
    {

        return _responseType;
    }

    @Override
    public IServiceHandler getServiceHandler()
    {

        return _serviceHandler;
    }

}
