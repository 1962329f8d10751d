package ischool.dsa.security.session.agent;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.ISessionAgent;

import java.util.Properties;

/**
 * ISessionAgent 抽象類別，實作共用程式碼。
 * 
 */
public abstract class AbstractSessionAgent implements ISessionAgent {
	/**
	 * 代表目前 Session 的 ID
	 */
	protected String _sessionid;
	
	/**
	 * 目前 Session 所維護的屬性組
	 */
	protected Properties _properties;
	
	/**
	 * 連接的所屬 IContract
	 */
	protected IContract _contract;
	
	/**
	 * 初始化 session 資料
	 * 
	 * @param sessionid
	 * @param contract
	 */
	protected void initSession(String sessionid, IContract contract) {
		_sessionid = sessionid;
		_contract = contract;
	}
	
	/**
	 * 須由子類別實作，初始化 properties
	 */
	protected abstract void initProperties();
	
	@Override
	public String getProperty(String name) {
		if (_properties == null)
			initProperties();
		
		return _properties.getProperty(name, "");
	}

	@Override
	public String getSessionID() {
		return _sessionid;
	}

	@Override
	public abstract void saveProperties();

	@Override
	public void setProperty(String name, String value) {
		if (_properties == null)
			initProperties();
		
		_properties.put(name, value);
	}
	
	@Override
	public void removeProperty(String name){
		if (_properties == null)
			initProperties();
		
		_properties.remove(name);
	}

	@Override
	public Properties getProperties() {
		if (_properties == null)
			initProperties();
		
		return _properties;
	}
}
