/*
 * Runs a service by reflection on a plain Java object. setServiceEntity reads ClassName and
 * MethodName from the Handler element of the service description, and init loads that class
 * through Server.classForName and creates one instance, which every later execute call reuses.
 * execute first calls the object's setUp with the service context, then calls the named method
 * with no arguments. Failures become DSAServerException, except a DSAServiceException thrown by
 * the service method, which passes through unchanged.
 */
package ischool.dsa.service.handler;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Element;

public class JavaMethodHandler implements IServiceHandler
{
    /**
     * Instance created by init; stays null when the no-argument constructor is used and
     * setServiceEntity has not been called, which execute checks first.
     */
    private Object _obj;

    private String _methodName;

    private String _className;


    public JavaMethodHandler(String className, String methodName)
    {
        init(className, methodName);
    }

    public JavaMethodHandler()
    {
    }

    private void init(String className, String methodName)
    {
        this._className = className;
        this._methodName = methodName;
        Class<?> cls = null;


        // 試圖產生類別
        try
        {
            cls = Server.classForName(className);
        } catch (Exception ex)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("無法載入類別：" + _className));
        }

        // 試圖產生類別實體
        try
        {
            _obj = cls.newInstance();
        } catch (Exception ex)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("建立類別實體失敗：" + _className));
        }
    }

    @Override
    public void execute(IServiceContext serviceContext)
            throws DSAServerException
    {
        if (_obj == null)
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("無法載入類別：" + _className));

        // 執行 setUp 方法
        try
        {
            Method setupMethod = null;

            // getMethods returns only public methods, inherited ones included, and the first one
            // named setUp is taken whatever its parameters; it must accept a single argument the
            // service context can be passed as, or invoke throws and the error is wrapped below.
            for (Method m : _obj.getClass().getMethods())
                if (m.getName().equals("setUp"))
                {
                    setupMethod = m;
                    break;
                }

            if (setupMethod == null)
                throw new DSAServerException(
                        DSStatus.ServiceActivationError("類別『" + _className
                                + "』中找不到 setUp 方法"));

            setupMethod.invoke(_obj, serviceContext);
        } catch (Exception ex)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("類別『" + _className
                            + "』執行 setUp 時發生錯誤"), ex);
        }

        serviceContext.log("開始執行 service");
        try
        {
            // Only a public method with no parameters matches, so a service method that takes
            // arguments ends up as the not-found error.
            Method invokeMethod = _obj.getClass().getMethod(_methodName);
            invokeMethod.invoke(_obj);
        } catch (NoSuchMethodException ex)
        {
            throw new DSAServerException(
                    DSStatus.ServiceActivationError("找不到指定的方法。(" + _methodName
                            + ")"));
        } catch (InvocationTargetException ex)
        {
            Throwable t = ex.getCause();

            // Exceptions the service raises on purpose keep their own status for the caller;
            // anything else becomes an unhandled-exception status carrying only the cause's
            // message.
            if (t instanceof DSAServiceException)
            {
                DSAServiceException serviceException = (DSAServiceException) t;

                throw serviceException;
            } else
                throw new DSAServerException(DSStatus.UnhandledException(t
                        .getMessage()), t);
        } catch (Exception ex)
        {
            // Reached by reflection errors such as IllegalAccessException; the status text is the
            // stack as built by GetStackTrace, a header line followed by one frame per line.
            throw new DSAServerException(DSStatus.UnhandledException(GetStackTrace(ex
                    .getStackTrace())), ex);
        }
    }

    private String GetStackTrace(StackTraceElement[] stack)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Call stack：\n");
        for (int i = 0; i < stack.length; i++)
            buffer.append(stack[i].toString() + "\n");
        return buffer.toString();
    }

    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
        Element sd = serviceEntity.getServiceDescription();

        Element handler = XmlUtil.selectElement(sd, "Handler");
        String className = XmlUtil.getElementText(handler, "ClassName").trim();
        String methodName = XmlUtil.getElementText(handler, "MethodName").trim();

        init(className, methodName);
    }
}
