package ischool.dsa.contract;

import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.security.session.ISessionManager;

import java.sql.Connection;

import org.w3c.dom.Element;

public interface IContract {

	/**
	 * Get the name of the contract.
	 * 
	 * @return the name of the contract
	 */
	String getName();

	/**
	 * Get the usage of the contract.
	 * 
	 * @return the usage of the contract
	 */
	String getUsage();

	/**
	 * Indicate whether this Contract has been updated.
	 * 
	 * @return the updated flag
	 */
	boolean hasUpdate();

	boolean enabled();

	/**
	 * Update the Contract.
	 */
	void update();

	/**
	 * Create a Connection of the application server.
	 * 
	 * @return the Connection of application server
	 */
	Connection newDefaultConnection();

	Connection newDefaultConnection(boolean throwException);

	IBatchProvider getBatchProvider();

	/**
	 * Get the ResourceProvider that hold resources of the contract.
	 * 
	 * @return the ResourceProvider of the Contract
	 * */
	IResourceProvider getResources();

	ISessionManager getSessionManager();

	/**
	 * Get the service from this Contract.
	 * 
	 * @param fullname
	 *            the fullname of the service
	 * @return the IService object of the service
	 */
	IService getService(String fullname);

	/**
	 * List the services in this Contract.
	 * 
	 * @return the IRecursivePackage that contains information of services
	 */
	IRecursivePackage listServices();

	/**
	 * Get the updated information of this Contract.
	 * 
	 * @return the information of UpdateInfo
	 */
	String getUpdateInfo();

	String getApplicationName();

	CertificateSetup getCertificateSetup();

	ICertificate authenticate(IServiceContext context) throws Exception;

	ICertificate authenticate(Element securityToken, String location) throws Exception;

	boolean allowUDT();

	String getParentContractName();
}
