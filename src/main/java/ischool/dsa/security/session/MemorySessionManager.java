/*
 * Keeps sessions in the server's in-memory session store. A random ID is generated, and the
 * Base64-serialized user is stored under server name, application, contract and ID together with
 * the timeout; getSession reads it back through the same keys. A lookup that returns null counts
 * as expiry. Both expiry and lookup failures trigger a sweep of expired sessions before the
 * exception is thrown.
 */
package ischool.dsa.security.session;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.security.MessageDigest;
import java.util.UUID;

import org.w3c.dom.Element;

import java.util.Base64;

public class MemorySessionManager implements ISessionManager {
	private int _timeout; // 單位 : 分鐘
	private IContract _contract;
	/**
	 * Shared by all instances and created lazily; createSessionID is static synchronized, so only
	 * one thread resets, updates and digests it at a time.
	 */
	private static MessageDigest MD5;	

	public MemorySessionManager(IContract contract,Element config) {
	    _timeout=Converter.toInteger(XmlUtil.getElementText(config, "Timeout"),20); //預設20分鐘				
        _contract=contract;		
	}
	
	public MemorySessionManager(IContract contract,int timeout) {
	    _timeout=timeout;			
        _contract=contract;
	}	

	/**
	 * 建立一個新的 Session
	 * */
	public String addSession(IUserInfo user,Element securityToken) {
		String sessionid = createSessionID();
		addSession(user,securityToken,sessionid);
		return sessionid;
	}

	public void addSession(IUserInfo user,Element securityToken,String sessionid) {	    
        String userInfoString=serializeToString(user);
        
        Server.getServerHandler().getMemoryAccess().getSessionAccess().setSession(Server.SERVER_NAME,
                _contract.getApplicationName(),_contract.getName(),sessionid,
                _timeout,userInfoString,"");
	}	
	
	public IUserInfo getSession(String sessionId) {
		
	    IUserInfo userInfo=null;	    
	    
		try
		{
		    // Application and contract are part of the lookup, so an ID is only found through a
		    // manager for the same contract.
		    userInfo=Server.getServerHandler().getMemoryAccess().getSessionAccess().getUserInfo(Server.SERVER_NAME,
		            _contract.getApplicationName(),_contract.getName(),sessionId,_timeout);
		}
		catch(Exception ex){
			//清理已經過時的 Session.
      		cleanExpiredSession();
			throw new DSAServerException(DSStatus.CredentialInvalid("處理 IUserInfo 失敗(MemorySessionManager)"),ex);
		}
		
		//如果取不到元素, 則表示已過期.
		if(userInfo==null)
		{
		    //清理已經過時的 Session.
      		cleanExpiredSession();
      		throw new DSAServerException(DSStatus.SessionInvalid());		        
		}
		return userInfo;
	}
	
  
	public void invalidateSession(String sessionid) {
		// Removal is keyed by the session ID alone, unlike setSession and getUserInfo, which also
		// take server, application and contract.
		Server.getServerHandler().getMemoryAccess().getSessionAccess().invalidSession(sessionid);
	}

	public int getTimeout() {
		return _timeout;
	}
	

	
	private static synchronized String createSessionID()
	{
		String guid =UUID.randomUUID().toString();
		
		try
		{
			if (MD5 == null)
			{
				MD5 = MessageDigest.getInstance("MD5");
			}
			MD5.reset();
			MD5.update(guid.getBytes());
	        byte[] messageDigest = MD5.digest();
	        Base64.Encoder encoder = Base64.getEncoder();
	        
			guid = encoder.encodeToString(messageDigest);

			// Base64 of the 16-byte MD5 digest is 24 characters, and any '+' becomes 'x'. If
			// hashing fails, the plain UUID string is returned instead.
			if(guid.contains("+"))
				guid = guid.replace('+', 'x');			
		}
		catch(Exception ex){ /*ignore ex*/ }	
		
		return guid;		
	}


	private String serializeToString(IUserInfo user)
	{
		return Converter.toBase64String(user);
	}	
	
	public void cleanExpiredSession() {
		
		Server.getServerHandler().getMemoryAccess().getSessionAccess().clearExpiredSession();
	}

	public void extendSessionExpired(String sessionid) {
		//do nothing
	}
}
