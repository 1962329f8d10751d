/*
 * Runs another service of the same contract in place of this one: the ServiceName text under the
 * Handler element names the target, which is looked up on the context's contract.
 */
package ischool.dsa.service.handler;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 服務導引物件，將請求轉交給同一 Contract 中的另一個 Service 執行。
 */
public class ServiceRedirectHandler implements IServiceHandler
{
    private ServiceEntity _serviceEntity;

    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
        _serviceEntity = serviceEntity;
    }

    @Override
    public void execute(IServiceContext serviceContext)
            throws DSAServerException
    {
        Element sd = _serviceEntity.getServiceDescription();
        Element handler = XmlUtil.selectElement(sd, "Handler");
        String redirect_service_name = XmlUtil.getElementText(handler,
                "ServiceName");

        IContract contract = (IContract) serviceContext.getContract();

        IService service = contract.getService(redirect_service_name);

        // The target's handler receives this very context object, so whatever state the context
        // carries is shared with the redirected service.
        service.getServiceHandler().execute(serviceContext);
    }
}
