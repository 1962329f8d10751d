/*
 * Holds a service's component handler settings. setServiceEntity stores the entity, and execute
 * reads the class name, method name, URL, file hash and signature from the service description's
 * Handler element into instance fields. The static class cache and block set are shared by all
 * instances, and renewComponents replaces them together.
 */
package ischool.dsa.service.handler;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * 具名能 Component 執行物件。
 * 從 ServiceDescription 的 Handler.Certificate 節點讀取類別、方法、URL 與雜湊資訊，
 * 簽章資訊則記載在 Handler.Signature 節點中。
 */
public class AuthenticatedComponentHandler implements IServiceHandler
{
    /** 快取具名能物件元件。 */
    private static HashMap<String, Class<?>> ClassTemp;

    /**
     * Shared across all instances like ClassTemp; renewComponents replaces it with an empty set.
     */
    private static HashSet<String> Blocked;

    /**
     * 該元件註冊的位置。
     */
    private String _urlString;
    /**
     * 方法名稱，要 Invoke 的方法名稱。
     */
    private String _methodName;
    /**
     * 類別名稱，要 Invoke 的類別名稱。
     */
    private String _className;
    /**
     * 雜湊驗證碼，用來驗證 URL 所取回的元件是否與期望的元件相同。
     */
    private String _fileHash;
    /**
     * Handler.Signature 節點中的簽章資料。
     */
    private String _signature;

    private ServiceEntity _serviceEntity;

    static
    {
        // Creates both static collections when the class is first initialized, so they are set
        // before any instance exists.
        renewComponents();
    }

    /**
     * 重置所有快取列表。
     */
    public synchronized static void renewComponents()
    {
        // 列表都是 Static，重新建立後才會清空。
        ClassTemp = new HashMap<String, Class<?>>();
        Blocked = new HashSet<String>();
    }


    @Override
    public void execute(IServiceContext context)
    {

        Element sd = _serviceEntity.getServiceDescription();

        Element handler = XmlUtil.selectElement(sd, "Handler");
        Element certElement = XmlUtil.selectElement(handler, "Certificate");

        // Only ClassName is trimmed; MethodName, URL, FileHash and Signature keep any surrounding
        // whitespace, and Signature is read from Handler itself rather than from Certificate.
        _className = XmlUtil.getElementText(certElement, "ClassName").trim();
        _methodName = XmlUtil.getElementText(certElement, "MethodName");
        _urlString = XmlUtil.getElementText(certElement, "URL");
        _fileHash = XmlUtil.getElementText(certElement, "FileHash");
        _signature = XmlUtil.getElementText(handler, "Signature");

    }


    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
        _serviceEntity = serviceEntity;

    }


}
