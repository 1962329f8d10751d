/*
 * Declares everything a running service can reach through one object: its request and response,
 * client and user details, resources, batch state, a new default JDBC connection, its session
 * agent, logging, memory access, contract-based signing and encryption, service events, change
 * notifications and server mode. Only the signatures are fixed here, and each implementation
 * decides the behavior.
 */
package ischool.dsa.interfaces;

import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.dma.IDsaMemoryAccess;
import ischool.dsa.interfaces.dma.event.service.IServiceEvent;
import ischool.dsa.interfaces.dma.notify.Notification;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;

import java.sql.Connection;

/**
 * 服務執行時的環境，提供 Request、Response、使用者、資源與連線等資訊。
 */
public interface IServiceContext
{
	IClientInfo getClientInfo();

	DSRequest getDSRequest();

	DSResponse getDSResponse();

	IResourceProvider getResources();

	IUserInfo getUserInfo();

	IBatchProvider getBatchProvider();

	Object getContract();

	/**
	 * Returns a JDBC Connection, which holds database resources until it is closed; nothing in
	 * this interface says which side closes it.
	 */
	Connection newDefaultConnection();

	boolean allowUDS();

	boolean allowUDT();

	String getBatchID();

	int getBatchNumber();

	boolean isBatchProcess();

	boolean isDelayRequest();

	String getPublicURL();

	String getApplicationUrl();

	ISessionAgent getSessionAgent();

	void log(String message);

	void setLogEnabled(boolean enabled);

	IDsaMemoryAccess getMemoryAccess();

	String signByContract(String source);

	boolean varifyContractSignature(String source, String signature);

	String decryptByContract(String encrypted) throws Exception;

	String encryptByContract(String content) throws Exception;

	void raiseEvent(IServiceEvent event);

	Notification checkNotify(String key, String version);

	void notify(String key, String version, String info);

	Notification checkContractNotify(String key, String version);

	void notifyContract(String key, String version, String info);

	String getServerConnectionDriver();

	ServerMode getServerMode();
}
