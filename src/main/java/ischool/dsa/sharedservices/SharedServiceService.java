package ischool.dsa.sharedservices;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.service.handler.ServiceHandlerFactory;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class SharedServiceService implements IService {

	private ServiceEntity _serviceEntity;
	private IContract _contract;

	public SharedServiceService(IContract contract, ServiceEntity serviceEntity) {
		_serviceEntity = serviceEntity;
		_contract = contract;
	}

	@Override
	public String getMandatoryResponseType() {
		if (_serviceEntity.getServiceDescription() == null) {
			return "";
		}

		Element handler = XmlUtil.selectElement(_serviceEntity.getServiceDescription(), "Handler");

		return handler.getAttribute("MandatoryResponseType");
	}

	@Override
	public String getDefaultResponseType() {
		if (_serviceEntity.getServiceDescription() == null) {
			return "";
		}

		Element handler = XmlUtil.selectElement(_serviceEntity.getServiceDescription(), "Handler");

		return handler.getAttribute("DefaultResponseType");
	}

	@Override
	public IServiceHandler getServiceHandler() {
		return ServiceHandlerFactory.getServiceHandler(_serviceEntity);
	}

	@Override
	public Element getDefinition() {
		return _serviceEntity.getDefinition();
	}

	public IContract getContract() {
		return _contract;
	}

}
