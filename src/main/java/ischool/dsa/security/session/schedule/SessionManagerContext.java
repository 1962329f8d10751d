package ischool.dsa.security.session.schedule;

import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.session.ISessionManager;

/**
 * 封裝 ISessionManager 與其所屬的 IUserInfo 資訊的物件
 * 
 * 
 */
public class SessionManagerContext {
	private ISessionManager _sessionManager;
	private IUserInfo _userInfo;
	
	public SessionManagerContext(IUserInfo userinfo, ISessionManager sessionManager){
		_sessionManager = sessionManager;
		_userInfo = userinfo;
	}
	
	public ISessionManager getSessionManager(){
		return _sessionManager;
	}
	
	public IUserInfo getUserInfo(){
		return _userInfo;
	}
}
