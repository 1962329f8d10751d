package ischool.dsa.sharedservices.uds;

import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.uds.ServiceInformation;

import org.w3c.dom.Element;

/**
 * 將 UDS ServiceInformation 映射成 IService 的類別。
 */
public class UDSService implements IService {

	private ServiceInformation _serviceInfo;

	public UDSService(ServiceInformation serviceInfo) {
		_serviceInfo = serviceInfo;
	}

	@Override
	public String getMandatoryResponseType() {
		return _serviceInfo.getDefinition().getAttribute("MandatoryResponseType");
	}

	@Override
	public String getDefaultResponseType() {
		return _serviceInfo.getDefinition().getAttribute("DefaultResponseType");
	}

	@Override
	public IServiceHandler getServiceHandler() {
		return new UDSServiceHandler(_serviceInfo);
	}

	@Override
	public Element getDefinition() {
		return _serviceInfo.getDefinition();
	}
}
