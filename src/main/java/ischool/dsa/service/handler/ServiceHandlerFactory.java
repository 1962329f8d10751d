/*
 * Picks the handler for a service from the ExecType attribute of the Handler element in its
 * service description, and binds the service to it through setServiceEntity before returning it.
 * Known types are matched without regard to case; any other value is taken as the name of an
 * IServiceHandler class and instantiated through Server.classForName.
 */
package ischool.dsa.service.handler;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.server.Server;
import ischool.dsa.service.handler.delay.DelayServiceHandler;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * ServiceHandler 工廠
 */
public class ServiceHandlerFactory
{
    public static IServiceHandler getServiceHandler(ServiceEntity service)
    {
        if (service.getServiceDescription() == null)
            throw new DSAServerException(DSStatus.InvalidConfigFile("SD 是 NULL"));

        Element handler = XmlUtil.selectElement(
                service.getServiceDescription(), "Handler");
        String execType = handler.getAttribute("ExecType");

        IServiceHandler serviceHandler = null;

        if (execType.equalsIgnoreCase("JAVA.METHOD"))
            serviceHandler = new JavaMethodHandler();
        else if (execType.equalsIgnoreCase("SERVICE.REDIRECT"))
            serviceHandler = new ServiceRedirectHandler();
        else if (execType.equalsIgnoreCase("UTIL.DBHELPER3"))
            serviceHandler = new DBHelper3Handler();
        else if (execType.equalsIgnoreCase("UTIL.DBHELPER2"))
            serviceHandler = new DBHelper3Handler();
        else if (execType.equalsIgnoreCase("Util.DBHelper"))
            serviceHandler = new DBHelper3Handler();
        else if (execType.equalsIgnoreCase("SERVICE.TRANSACTION"))
            serviceHandler = new DBHelper3Handler();
        else if (execType.equalsIgnoreCase("RemoteComponent"))
            serviceHandler = new RemoteComponentHandler();
        else
            try
            {
                // 其他類型視為 IServiceHandler 的類別名稱。
                Class<?> c = Server.classForName(execType);
                // A load or instantiation failure, or a class that is not an IServiceHandler and
                // so fails this cast, leaves serviceHandler null and is reported by the exception
                // after the branch.
                serviceHandler = (IServiceHandler) c.newInstance();
            } catch (Exception e)
            {
                // ignore; reported as ExecuteType Not Found below
            }

        if (serviceHandler != null)
        {
            // JavaMethodHandler loads and instantiates its target class during this call, so its
            // loading errors surface here.
            serviceHandler.setServiceEntity(service);
            return serviceHandler;
        }
         
        throw new DSAServerException(DSStatus.ServiceActivationError("ExecuteType Not Found : " + execType));
    }

    public static synchronized void renew()
    {
        RemoteComponentHandler.renewComponents();
    }

    /**
     * 建立延遲服務的 ServiceHandler。
     * 
     * @param serviceName
     * @return
     */
    public static IServiceHandler createDelayServiceHandler(String serviceName)
    {
        // setServiceEntity is not called on this handler; it is built from the service name alone.
        return new DelayServiceHandler(serviceName);
    }
}
