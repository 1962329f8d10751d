/*
 * Declares the server-wide operations a handler exposes: a lifecycle opened by initialize with an
 * XML configuration element and closed by finished, and lookup of IApplication instances by name.
 * It also covers loading, replacing, saving and rereading that configuration, and named property
 * values held as text or elements. Further members cover deployment and component update endpoints
 * with their user and password pairs, per-application and per-contract parameters and key pairs,
 * and server database connections. The rest cover memory access, the thread pool and scheduled
 * executors. Only the contract is declared here, so call order and storage are left to
 * implementations.
 */
package ischool.dsa.server.handler;

import ischool.dsa.application.IApplication;
import ischool.dsa.debug.log.config.LogConfig;
import ischool.dsa.interfaces.dma.IDsaMemoryAccess;

import java.security.KeyPair;
import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Element;

public interface IServerHandler
{
    void initialize(Element configuration);

    void finished();

    IApplication getApplication(String applicationName);

    /**
     * 取得所有的 IApplication。
     */
    List<IApplication> listApplications();

    /**
     * 儲存目前的 ServerConfig。
     */
    void saveConfiguration();

    /**
     * 設定 ServerConfig，置換現有的 Configuration。
     * 
     * @param configuration
     */
    void setConfiguration(Element configuration);

    /**
     * 重新讀取 ServerConfig，並且重新設定相關參數。
     */
    void resetConfiguration();

    void loadConfiguration();

    Element getConfiguration();

    void update();

    /**
     * 傳回伺服器設定資訊的 Element。
     */
    Element getServerXML();

    List<String> listLoadBalance();

    /**
     * 取得 AppDeployURL。
     */
    String getUpdateAppDeployURL();

    void setUpdateAppDeployURL(String URL);

    String getUpdateAppDeployUser();

    void setUpdateAppDeployUser(String updateAppDeployUser);

    String getUpdateAppDeployPwd();

    void setUpdateAppDeployPwd(String updateAppDeployPwd);

    String getUpdateComponentUser();

    void setUpdateComponentUser(String updateComponentUser);

    String getUpdateComponentPwd();

    void setUpdateComponentPwd(String updateComponentPwd);

    String getUpdateComponentURL();

    void setUpdateComponentURL(String updateComponentURL);

    void setLogConfig(Element config);

    LogConfig getLogConfig();

    Element reportServerConnection();

    void releaseServerConnection();

    /**
     * 取得 ServerConnection 的 Provider。
     */
	String getServerConnectionDriver();

	Element getSMAuthSetup();

	void setSMAuthSetup(Element smAuthSetup);

	/**
	 * Each named property has an element form and a text form, with a matching setter for each.
	 */
	Element getPropertyElement(String propName);

	String getPropertyText(String propName);

	void setPropertyElement(String propName, Element propValue);

	void setPropertyText(String propName, String propValue);

	/**
	 * Contract parameters are addressed by three keys together: application name, contract name
	 * and parameter name; the getter below takes the same three.
	 */
	void setContractParam(String applicationName, String contractName, String paramName,
			String paramValue);

	String getContractParam(String applicationName, String contractName,
			String paramName);

	KeyPair getContractKeyPair(String applicationName, String contractName);

	KeyPair getApplicationKeyPair(String applicationName);

	String getServletMapping();

	/**
	 * 取得 Server Database 連線組態設定。
	 */
	Element getServerConnectionElement();

	void onServerConnectionError(Connection conn);

	/**
	 * Both overloads take the object asking for the connection; the second adds an int transaction
	 * level.
	 */
	Connection getServerConnection(Object requestor);

	Connection getServerConnection(Object requestor, int transactionLevel);

	void closeServerConnection(Connection conn);

	IDsaMemoryAccess getMemoryAccess();

	int getThreadPoolCount();

	void startScheduledExecutors();

	void stopScheduledExecutors();
}
