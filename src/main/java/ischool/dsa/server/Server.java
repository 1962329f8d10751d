package ischool.dsa.server;

import ischool.dsa.application.DefaultApplication;
import ischool.dsa.application.IApplication;
import ischool.dsa.core.ServerInfo;
import ischool.dsa.core.cache.ParamCache;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.server.handler.IServerHandler;
import ischool.dsa.sharedservices.SharedServiceServerHandler;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.Path;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 
 * 此類別提供 DSA 系統生命週期管理的能力，定義則 DSA 系統的啟動流程、更新流程。
 * 
 */
public class Server {
	
	// DSNS server 的預設 URL
	public static final String DEFAULT_DSNS_URL = "http://dsa.vendor.example/dsns/dsns";
	
	/** 	 
	 * 此 DSA 註冊的伺服器名稱
	 */
	public static String SERVER_NAME ;
	
	/**
	 * 目前此 DSA 的伺服器類型
	 */
	public static String SERVER_TYPE ="";
	
	/**
	 * Context root 路徑
	 */
	public static String SERVER_ROOT ="";
	
	/** 
	 * 目前開啟的服務模式
	 */
	public static ServerMode SERVER_MODE = ServerMode.Online;

	/**
	 * DSA 版本號
	 */
	public final static String Version = "4.7.1.8"; 

	/**
	 * 若為 true，則表示該 Server 已完成組態與設定，外界可以進行連接。反之，表示尚未完成註冊。
	 */
	private static boolean _available = false;
	
	/**
	 * 代表該 DSA 可自行支援的 IServerHandler
	 */
	private static IServerHandler _serverHandler;
	
	/**
	 * 實作 JavaClassManager，管理當前 classpath 與自訂的佈署檔(.jar) 
	 */
	private static JavaClassManager _classManager;
	
	/**
	 * DSNS URL
	 */
	private static String DSNS_URL = "";
	
	/**
	 * 同步化物件
	 */
	private static Object _syncRoot = new Object();
	
	/**
	 * 取得 DSA Sync root， Sync root 主要用於讓同步化對物件進行同步操作，如取得
	 * 此值後，可對其進行 lock 動作。
	 * 
	 * @return
	 * 		同步化物件
	 */
	public static Object getSyncRoot(){
		return _syncRoot;
	}
	
	/**
	 * 取得 DSA Server 目前狀態是否可進行服務.
	 * 
	 * @return
	 */ 
	public static boolean isAvailable(){
		return _available;
	}
		
	/**
	 * 此方法主要為 Server 生命週期流程，負責 Server 的啟動。啟動流程包含以下幾項：
	 * 
	 * <p>一、驗證 JAR 佈署目錄的寫入權限
	 * <p>二、解析伺服器設定檔 server.xml
	 * <p>三、建立並初始化 IServerHandler 與 JavaClassManager
	 * <p>四、載入組態、清除快取並更新 IServerHandler
	 * <p>五、重設主機資訊並初始化 manager application
	 * 
	 * @param serverRoot	
	 */	
	public static synchronized void startup(String serverRoot){
		//測試需要的目錄權限.		
		testDirectoryPermission( 
				Path.combine(serverRoot, "WEB-INF/deploy") 
				);
		
		ensureServerSchemaComplete();			

		Element serverXml = readServerConfigurationXml(serverRoot);			

		//準備註冊資訊
		SERVER_NAME = serverXml.getAttribute("Name");
		SERVER_TYPE = serverXml.getAttribute("Type");
		DSNS_URL = XmlUtil.getElementText(serverXml, "DsnsURL");
		
		//記錄 Context root 路徑與服務模式
		SERVER_ROOT = serverRoot;			
		SERVER_MODE = ServerMode.parse(serverXml.getAttribute("Mode"));

		//停止前一個 IServerHandler 的排程並關閉其連接池
		if (_serverHandler != null) {
			_serverHandler.stopScheduledExecutors();
			_serverHandler.releaseServerConnection();
		}

		//建立 IServerHandler
		_serverHandler = new SharedServiceServerHandler();

		_serverHandler.initialize(serverXml);

		//準備 ClassManager 與 ServerConfiguration.
		_classManager = new JavaClassManager();

		try {
			_serverHandler.loadConfiguration();
		} catch (Exception ex) {	
			throw new DSAServerException(
					DSStatus.InvalidConfigFile("Parsing Server Configuration Error."), ex);
		}
		
		//清除快取資料
       	ParamCache.clear();
    	
		_serverHandler.update();	
		
		//重設主機資訊
		ServerInfo.resetHostInfo();
		
		//啟動時即初始化 manager application
		getApplication("manager");
		
		_available = true;
	}

	/**
	 * 目前不做任何檢查。
	 */
	private static void ensureServerSchemaComplete() {
		
	}

	/**
	 * 讀取伺服器端設定的組態檔案，伺服器端組態設定是決定不同伺服器類型的初始化
	 * 核心依據。
	 * 
	 * @param serverRoot
	 * @return 解析完成的 xml Element 物件。
	 */
	private static Element readServerConfigurationXml(String serverRoot) {
		String configFile = Path.combine(serverRoot, "WEB-INF/conf/server.xml");
		
		File serverXmlFile = new File(configFile);
		
		if (!serverXmlFile.exists())
			throw new DSAServerException(DSStatus.InvalidConfigFile("Could not find the file :" 
					+ configFile));
		
		try {
			return XmlHelper.parseXml(serverXmlFile);
		} catch(Exception ex){
			throw new DSAServerException(DSStatus.InvalidConfigFile("解析 server.xml 錯誤，請確認檔案格式與內容是否正確。"));
		}
	}
	
	private static void testDirectoryPermission(String path){	
		
		try {
			File file = new File(path);
			
			if(!file.exists())
				file.mkdirs();
			
			file = new File(Path.combine(path, "empty.file"));
			
			if(file.exists())
				file.delete();
			
			file.createNewFile();

			file.delete();
			
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.ServerUnavailable(), 
					"目錄「" + path + "」寫入測試失敗！");
		}		
	}
	
	/**
	 * 根據既有的內容更新 DSA 初始化狀態，如 ServerConfiguration、Contract.
	 */
	public static synchronized void update(){	
		if(_available)
		{
			startup(SERVER_ROOT);
		}	
		else
		{
			throw new DSAServerException(DSStatus.ServerUnavailable());
		}	
	}
	
	public static synchronized IApplication getApplication(String appName){
		
		IApplication app = DefaultApplication.findApplication(appName);
		
		if(app != null)
			return app;
		
		return _serverHandler.getApplication(appName);	       
	}
	
	public final static IServerHandler getServerHandler(){
		return _serverHandler;
	}
	
	public final static JavaClassManager getClassManager(){
		return _classManager;
	}
	
	public final static Class<?> classForName(String className) throws ClassNotFoundException{
		return Server.getClassManager().forName(className);
	}

	public final static List<String> listLoadBalance() {
		return _serverHandler.listLoadBalance();
	}
	
	public final static String getUpdateAppDeployURL() {
		return _serverHandler.getUpdateAppDeployURL();
	}

	public final static String getUpdateComponentURL() {
		return _serverHandler.getUpdateComponentURL();
	}
	
	public final static Element getSMAuthSetup(){
		return _serverHandler.getSMAuthSetup();
	}

	/**
	 * 通知 IServerHandler 目前的 request 已結束。
	 * 
	 */	
	public static final void finishRequest(){
		if(_serverHandler != null)
			_serverHandler.finished();
	}
	
	/**
	 * 取得此 DSA 所指定的 DSNS URL，未設定時回傳預設值。
	 * 
	 * @return	DSNS URL.
	 */
	public static final String getDsnsURL(){
		if(DSNS_URL.isEmpty())
			return DEFAULT_DSNS_URL;
		
		return DSNS_URL;
	}
	
	/**
	 * 取得此 DsaServer 的引數，目前一律回傳 null。
	 * 
	 * @param propertyName	要取得的參數值. 
	 * 
	 */
	public static final Object getArgument(String propertyName) {
		return null;
	}
}
