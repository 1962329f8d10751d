package ischool.dsa.security.session.agent;

import ischool.dsa.interfaces.ISessionAgent;

import java.util.Properties;

/**
 * 代表不開啟 Session 支援，一般而言，在不使用 Session 機制時，將回傳此類別。此類別預設不作任
 * 何實際的動作。
 * 
 */
public class NoneSessionAgent implements ISessionAgent {	
	@Override
	public String getProperty(String _name) {
		return ""; // do nothing.
	}

	@Override
	public String getSessionID() {
		return ""; // do nothing.
	}

	@Override
	public void saveProperties() {
		// do nothing	
	}

	@Override
	public void setProperty(String _name, String _value) {
		// do nothing
	}
	
	@Override
	public void removeProperty(String name){
		// do nothing.
	}

	@Override
	public Properties getProperties() {
		// do nothing.
		return new Properties();
	}
}
