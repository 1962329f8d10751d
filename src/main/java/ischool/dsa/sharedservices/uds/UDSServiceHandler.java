package ischool.dsa.sharedservices.uds;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.uds.ServiceInformation;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.UDSExecutorProvider;

import org.w3c.dom.Element;

/**
 * 將 UDS 服務包裝成 DSA 能接受的 IServiceHandler 型態
 */
public class UDSServiceHandler implements IServiceHandler {

	private ServiceInformation _serviceInfo;

	public UDSServiceHandler(ServiceInformation serviceInfo) {
		_serviceInfo = serviceInfo;
	}

	@Override
	public void execute(IServiceContext context) {
		// 將 UDS 服務包裝成 模組 並執行
		Element definition = _serviceInfo.getDefinition();
		String type = definition.getAttribute("Type");
		IExecutor exe = UDSExecutorProvider.createInstance(type);
		exe.initialize(_serviceInfo.getName(), definition, context);
		exe.execute();
	}

	@Override
	public void setServiceEntity(ServiceEntity serviceEntity) {
		// Do nothing
	}
}
