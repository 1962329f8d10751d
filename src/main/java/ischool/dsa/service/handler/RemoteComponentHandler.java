/*
 * Runs a service whose class is fetched from a URL named in the service description.
 * setServiceEntity only stores the entity; each execute rereads ClassName, MethodName and URL from
 * its Handler element, builds a fresh URLClassLoader and creates a new instance. That instance
 * must implement IDocumentService; setUp is called with the context, then the named public
 * no-argument method. Nothing is cached between calls, so every execute builds a new loader and
 * instance.
 */
package ischool.dsa.service.handler;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IDocumentService;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.w3c.dom.Element;

public class RemoteComponentHandler implements IServiceHandler
{
    /**
     * Set by setServiceEntity and read on every execute, which therefore must come after it.
     */
    private ServiceEntity _serviceEntity;

    /**
     * Runs renewComponents once, when the class is first initialized, for example on the first
     * RemoteComponentHandler the factory creates.
     */
    static
    {
        RemoteComponentHandler.renewComponents();
    }

    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
        _serviceEntity = serviceEntity;
    }

    @Override
    public void execute(IServiceContext context)
    {
        Element sd = _serviceEntity.getServiceDescription();

        Element handler = XmlUtil.selectElement(sd, "Handler");
        String className = XmlUtil.getElementText(handler, "ClassName").trim();
        // Only ClassName is trimmed; surrounding whitespace in MethodName or URL stays and can
        // make the method lookup or URL parsing fail.
        String methodName = XmlUtil.getElementText(handler, "MethodName");
        String urlString = XmlUtil.getElementText(handler, "URL");


        // load class for developer
        Class<?> cls = loadClass(urlString, className);

        Object obj = newInstance(cls, className);


        if (!(obj instanceof IDocumentService))
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("Class must implement IDocumentService interface : " + className));

        IDocumentService service = (IDocumentService) obj;

        service.setUp(context);


        Method m;
        try
        {
            m = cls.getMethod(methodName);
        } catch (NoSuchMethodException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("No such method : " + methodName), e);
        } catch (SecurityException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("Method has security issue : " + methodName), e);
        }

        try
        {
            m.invoke(service);
        } catch (Exception e)
        {
            // A DSAServiceException thrown inside the service method is unwrapped and rethrown as
            // is; every other failure, including argument and access errors, is wrapped with the
            // original exception as cause.
            if (e instanceof InvocationTargetException && e.getCause() instanceof DSAServiceException)
                throw (DSAServiceException) e.getCause();
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("Service invoke occured an exception."), e);
        }

    }

    private Class<?> loadClass(String urlString, String className)
    {
        // 取得類別檔案。
        URL url;
        try
        {
            url = new URL(urlString);
        } catch (MalformedURLException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("Malformed URL Exception : " + urlString), e);
        }

        // The parent is this class's own loader, and URLClassLoader asks its parent first, so a
        // class of the same name already visible to the server is used instead of the one at the
        // URL.
        URLClassLoader loader = URLClassLoader.newInstance(new URL[] { url }, RemoteComponentHandler.class.getClassLoader());
        try
        {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("Class not found : " + className), e);
        }

    }

    private Object newInstance(Class<?> cls, String className)
    {
        // create instance
        Object obj;
        try
        {
            obj = cls.newInstance();
        } catch (InstantiationException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("Instantiation Exception : " + className), e);
        } catch (IllegalAccessException e)
        {
            throw new DSAServerException(
                    DSStatus.ServiceExecutionError("IllegalAccess Exception : " + className), e);
        }

        return obj;
    }

    public static void renewComponents()
    {
    }
}
