/*
 * Lists the built-in services by their public service name and maps each one to a class name and a
 * method name. findService looks up an entry by name, and getService wraps its class and method
 * pair in a fresh DefaultService. Entries given only a service name and a method use the base
 * manager class set by the two-argument constructor. The message, event and notify entries name
 * their manager class explicitly.
 */
package ischool.dsa.service;

import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.service.handler.JavaMethodHandler;

/**
 * 存在於 DSP 啟動後就存在的 Service。
 */
public enum DefaultServiceEnum
{
    Connect("DS.Base.Connect", "connect"),
    
    GetPassportToken("DS.Base.GetPassportToken", "getPassportToken"),
    
    ListServices("DS.Base.ListServices", "listServices"),

    ListServices30("DS.Service.ListServices", "listService30"),

    Commit("DS.Base.Commit", "commit"),

    InvalidateSession("DS.Base.InvalidateSession", "invalidateSession"),

    SetSessionProperties("DS.Base.SetSessionProperties", "setSessionProperties"),

    GetSessionProperties("DS.Base.GetSessionProperties", "getSessionProperties"),

    RemoveSessionProperties("DS.Base.RemoveSessionProperties",
            "removeSessionProperties"),

    GetServiceDefinition("DS.Base.GetServiceDefinition", "getServiceDefinition"),

    CancelBatch("DS.Base.CancelBatch", "cancelBatch"),


    GetMessage("DS.Message.Get", "ischool.dsa.coreservices.DSMessageManager",
            "getMessage"),

    SendMessage("DS.Message.Send", "ischool.dsa.coreservices.DSMessageManager",
            "sendMessage"),

    GetStatusList("DS.Message.GetStatusList",
            "ischool.dsa.coreservices.DSMessageManager", "getStatusList"),

    SetOnlineStatus("DS.Message.SetOnlineStatus",
            "ischool.dsa.coreservices.DSMessageManager", "setOnlineStatus"),


    ListenEvent("DS.Event.ListenEvent",
            "ischool.dsa.coreservices.DSEventManager", "listenEvent"),

    CheckNotify("DS.Notify.CheckNotify",
            "ischool.dsa.coreservices.DSNotifyManager", "checkNotify"),

    AddNotification("DS.Notify.AddNotification",
            "ischool.dsa.coreservices.DSNotifyManager", "addNotification"),
            


    /**
     * 測試 Event 服務。
     */
    TestEvent("DS.Event.TestEvent",
            "ischool.dsa.coreservices.DSEventManager", "testEvent");

    private final String _serviceName;
    private final String _methodName;
    /**
     * Unlike the other two fields this one is not final, though only the constructors assign it.
     */
    private String _className;

    DefaultServiceEnum(String serviceName, String className, String methodName)
    {
        this._methodName = methodName;
        this._serviceName = serviceName;
        _className = className;
    }

    DefaultServiceEnum(String serviceName, String methodName)
    {
        this._methodName = methodName;
        this._serviceName = serviceName;
        _className = "ischool.dsa.coreservices.DSBaseManager";
    }

    /**
     * Compares names ignoring case, so "ds.base.connect" finds Connect; a null or unknown name
     * returns null.
     */
    public static synchronized DefaultServiceEnum findService(String name)
    {
        for (DefaultServiceEnum t : DefaultServiceEnum.values())
        {
            if (t.getServiceName().equalsIgnoreCase(name))
                return t;
        }
        return null;
    }

    public String getServiceName()
    {
        return _serviceName;
    }

    public IService getService()
    {
        // Each call builds a new JavaMethodHandler, which loads the class and creates a new
        // instance of it, so no handler object is shared between calls.
        IServiceHandler serviceHandler = new JavaMethodHandler(_className,
                _methodName);

        return new DefaultService(serviceHandler);
    }
}
