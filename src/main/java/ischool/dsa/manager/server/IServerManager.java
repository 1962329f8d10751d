/*
 * Declares administration of a server's applications, their contracts, and the packages and
 * services inside each contract, grouped into server, application, contract and service sections.
 * Most operations address their target by application name, then contract name, then package or
 * service name, and take configuration, resources or definitions as DOM Elements. Further members
 * deploy, export and clone applications, return server, application and contract info as Elements,
 * and read or set contract key pairs.
 */
package ischool.dsa.manager.server;

import ischool.dsa.interfaces.core.IRecursivePackage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public interface IServerManager
{
	//<editor-fold defaultstate="collapsed" desc="Server">
	void reloadServer();
	
	void renewServerUpdateInfo();
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Application">
	List<ApplicationEntity> listApplication();

	void createApplication(String appName, Element config, Element resource);
	
	void removeApplication(String appName);
	
	void renameApplication(String OriginalName,String NewName);

	void setApplicationConfig(String appName, Element config);
	
	void setApplicationResource(String appName, Element resource);
	
	void renewAppUpdateInfo(String appName);

	void setApplicationEnabled(String appName, boolean enabled);
	
	void setApplicationParams(String appName, AppParamMap paramMap);
	
	AppParamMap getApplicationParams(String appName);
	
	/**
	 * Unlike the overload above, this one takes no application name and returns AppParamMap values
	 * in a HashMap keyed by String.
	 */
	HashMap<String,AppParamMap> getApplicationParams();
	
	void syncApplicationSetup(String appName);
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Contract">
	void setContractEnabled(String appName, String contractName, boolean enabled);

	/**
	 * The defaultContract flag is set when the contract is created, while setDefaultContract
	 * chooses the default afterwards.
	 */
	void createContract(String appName, String contractName, Element config, Element resource, boolean defaultContract);

	void removeContract(String appName, String contractName);
	
	void renameContract(String appName,String ContractName,String NewName);

	void setContractConfig(String appName, String contractName, Element config);
	
	void setContractResource(String appName,String contractName, Element resource);

	void setDefaultContract(String appName, String contractName);

	void renewContractUpdateInfo(String appName, String contractName);

	List<ContractEntity> listContract(String appName);
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Services">
	void createPackage(String appName, String contractName, String packageName, Element definition);

	void createService(String appName, String contractName, String serviceName, Element definition);

	void setPackageDefinition(String appName, String contractName, String packageName, Element definitioin);

	void setServiceDefinition(String appName, String contractName, String serviceName, Element definition);

	void removePackage(String appName, String contractName, String packageName);

	void removeService(String appName, String contractName, String serviceName);
	
	void renameService(String appName,String contractName,String originalServiceName,String newServiceName);

	IRecursivePackage listServices(String appName, String contractName);
	//</editor-fold>

	public void setApplications(List<ApplicationEntity> appEntities);

	/**
	 * Takes a whole list of ContractEntity objects for one application, rather than one contract
	 * at a time.
	 */
	void setContracts(String appName, List<ContractEntity> contracts);

	void deployApplication(String appName, Element resource);

	/**
	 * This overload takes no application name; only the Element argument is passed.
	 */
	void deployApplication(Element element);

	Element exportApplication(String appName);

	Element getServerInfo();

	Element getApplicationInfo(String appName);

	Element getContractInfo(String appName, String contractName);

	/**
	 * Takes the source application name and the name for the copy.
	 */
	void cloneApplication(String appName, String newApplicationName);

	Element testDefaultConnections(String appName, String contractName);
	
	void setApplicationExpiredDate(String appName,Date expiredDate);
	
	/**
	 * Key pair information is exchanged as an Element; the getter returns the same type that
	 * setContractKeyPair takes.
	 */
	Element getContractKeyPair(String appName,String contractName);
	
	void setContractKeyPair(String appName,String contractName,Element keyPairInfo);
	
}
