/*
 * Delegates to a handler class that is loaded by name through the server, and forwards both
 * setServiceEntity and execute unchanged to that one instance.
 */
package ischool.dsa.service.handler;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

public class DBHelper3Handler implements IServiceHandler
{
    private static final String DBHELPER_CLASS_NAME = "ischool.dsa.dbhelper3.DBHelper3";
    
    private IServiceHandler _serviceHandler;

    public DBHelper3Handler()
    {
        try
        {
            // The class is resolved at construction, so each new instance creates its own
            // delegate. A missing or non-instantiable class surfaces as a DSAServerException with
            // a ServiceActivationError status that wraps the cause.
            Class<?> c = Server.classForName(DBHELPER_CLASS_NAME);
            // If the loaded class does not implement IServiceHandler, this cast throws
            // ClassCastException, which none of the catches below handle.
            _serviceHandler = (IServiceHandler) c.newInstance();
        } catch (ClassNotFoundException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("DBHelper initialization can not found class : " + DBHELPER_CLASS_NAME), e);
        } catch (InstantiationException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("DBHelper initialization occured an InstantiationException."), e);
        } catch (IllegalAccessException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("DBHelper initialization occured an IllegalAccessException."), e);
        }
    }
    
    @Override
    public void execute(IServiceContext serviceContext)
    {
        _serviceHandler.execute(serviceContext);
    }

    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
        _serviceHandler.setServiceEntity(serviceEntity);
    }

}
