/*
 * Operations for creating, renaming, removing, enabling and defining contracts, packages and
 * services, looking them up, and invoking a service by contract, package and service name.
 * UDSFactory returns the implementation, bound to one Connection. No method declares a checked
 * exception, so failures surface as runtime exceptions.
 */
package ischool.uds;

import ischool.dsa.interfaces.IServiceContext;

import org.w3c.dom.Element;

/**
 * UDS 引擎：管理存放於資料庫中的 Contract、Package、Service（_uds_contract、_uds_package、_uds_service）。
 */
public interface IUDSEngine {

	void createContract(String name, Element definition);

	void createPackage(String contractName, String packageName);

	void createService(String contractName, String packageName, String serviceName, Element serviceDefinition);

	Element getContractDefinition(String name);

	ContractInfoCollection listContract();

	void removeContract(String name);

	void removePackage(String contractName, String packageName);

	void removeService(String contractName, String packageName, String serviceName);

	void renameContract(String oldName, String newName);

	void renamePackage(String contractName, String packageName, String newName);

	void renameService(String contractName, String packageName, String serviceName, String newServiceName);

	void setContractDefinition(String name, Element definition);

	void setContractEnabled(String contractName, boolean enabled);

	void setServiceDefinition(String contractName, String packageName, String serviceName, Element serviceDefinition);

	void setServiceEnabled(String contractName, String packageName, String serviceName, boolean enabled);

	/**
	 * The return type is ContractInformation, so a service lookup yields its enclosing contract
	 * object; its packages hold the services.
	 */
	ContractInformation getServiceInContract(String contractName, String packageName, String serviceName);

	void invoke(String contractName, String packageName, String serviceName, IServiceContext context);

	ContractInformation getContractInfo(String contractName);

	/**
	 * The flag's name says whether services are loaded into the returned packages.
	 */
	ContractInformation getContractInfo(String contractName, boolean containsServices);

	void setContract(Element contractElement);

	void setContractRecycle(String contractName, boolean dropping);
}
