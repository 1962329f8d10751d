package ischool.dsa.application;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IResourceProvider;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 每一個應用程式可以擁有多種服務合約介面,或稱合約. <br />
 * 每一個 Server 可以擁有多個應用程式. <br />
 * 應用程式使用獨立的身這驗證方式,有不同的帳號. <br />
 * 各應用程式包含在不同的資料庫裡面. <br />
 */
public interface IApplication {

	public final static String APP_DSNS_PARAM_NAME = "dsns_name";
	public final static String APP_COMMENT_PARAM_NAME = "app_comment";

	/**
	 * 取得 Application Key Name.
	 */
	String getName();

	/**
	 * 取得 Application 的綽號. <br />
	 * 
	 * 相同的應用程式可能會有多份,使用不同的 DSNS ApplicationName CName.
	 */
	String getApplicationName();

	/**
	 * 設定 Application 的綽號.
	 */
	void setApplicationName(String dsname);

	/**
	 * 由 contract name 取得 contract. <br />
	 * 
	 * 如果找不到就會回傳 Null. <br />
	 * 如果傳入 "" 就會回傳 Default Contract.
	 */
	IContract getContract(String contractName);

	/**
	 * 取得 IApplication 的所有 Contract.
	 */
	List<IContract> getContracts();

	/**
	 * 取得 Application Configuration XmlElement.
	 */
	Element getResourceElement();

	/**
	 * 建立一個預設連接
	 */
	Connection newDefaultConnection();

	/**
	 * 建立一個預設連接
	 */
	Connection newDefaultConnection(boolean throwException);

	/**
	 * 資源提供者
	 */
	IResourceProvider getResources();

	/**
	 * 取得最新版本資訊
	 */
	String getUpdateInfo();

	/**
	 * 是否有更新版本
	 */
	boolean hasUpdate();

	/**
	 * 執行更新.
	 */
	void update();

	/**
	 * 是否已經啟動.
	 */
	boolean enabled();

	/**
	 * 是否已經過期.
	 */
	boolean expired();

	/**
	 * 取得到期日.
	 */
	Date getExpiredDate();

	/**
	 * User defined schema , leave empty if using default auto map schema.
	 */
	boolean allowUDS();

	/**
	 * User defined table structure.
	 */
	boolean allowUDT();

	/**
	 * 取得 Application 註解.
	 */
	String getComment();

}
