/*
 * Serves a contract that extends a parent contract by pairing two session managers: the target
 * contract's manager, and a copy of the same kind bound to this contract. Adding a session stores
 * the original user with the target and the extended user in the copy under one shared id. Lookup
 * first queries the target so any exception it raises stops the call, then returns the user from
 * the copy only if it was authenticated on this server, application and contract. Invalidate,
 * clean and extend are forwarded to both managers.
 */
package ischool.dsa.security.session;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.IExtendUserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import org.w3c.dom.Element;

public class LocalExtendSessionManager implements ISessionManager
{
    private int _timeout;
    private IContract _contract;
    private ISessionManager _targetSession;
    private ISessionManager _mySession;
    
    public LocalExtendSessionManager(IContract contract,IContract targetContract,Element config)
    {
        _contract=contract;
        _targetSession=targetContract.getSessionManager();
        // The timeout is taken from the target, so both halves of the pair share it.
        _timeout=_targetSession.getTimeout();
        // copyInstance unwraps a LocalExtendSessionManager target to a copy of its parent's kind,
        // so this is never another wrapper.
        _mySession=SessionManagerFactory.copyInstance(contract,_targetSession);
    }

    public String addSession(IUserInfo user, Element securityToken)
    {
    	// The user must be an IExtendUserInfo; any other type fails this cast with
    	// ClassCastException.
    	IExtendUserInfo oex = (IExtendUserInfo)user;
    	IUserInfo originUser = oex.getOriginalUserInfo();
    	// Without an original user, one is built by extending against the parent contract, looked
    	// up by this contract's application and parent contract names.
    	if(originUser==null)
    	{
    		IContract pContract = Server.getApplication(_contract.getApplicationName()).getContract(_contract.getParentContractName());
    		originUser=oex.extend(pContract, securityToken);
    	}
    	
        // The target chooses the id, and the copy stores the extended user under that same id.
        String id=_targetSession.addSession(originUser, securityToken);        
        _mySession.addSession(user, securityToken,id);
        return id;           
    }

	public void addSession(IUserInfo user, Element securityToken,String sessionid)
    {
		IExtendUserInfo oex = (IExtendUserInfo)user;
        _targetSession.addSession(oex.getOriginalUserInfo(),securityToken,sessionid);
        _mySession.addSession(user, securityToken,sessionid);            
    }

    public IUserInfo getSession(String sessionid)
    {
    	// The result is discarded; the call runs so the target can throw when its session is
    	// missing or expired.
    	_targetSession.getSession(sessionid);
        IUserInfo user=_mySession.getSession(sessionid);
        
    	// Each of the three checks raises CredentialInvalid naming the value that did not match.
    	if(!user.getAuthServerName().equals(Server.SERVER_NAME))
        	throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Server : "+user.getAuthServerName()));
    	if(!user.getAuthAppName().equals(_contract.getApplicationName()))
        	throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Application  : "+user.getAuthAppName()));
        if(!user.getAuthContractName().equals(_contract.getName()))
        	throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Contract : "+user.getAuthContractName()));
        return user;
    }

    public int getTimeout()
    {
        return _timeout;
    }

    public void invalidateSession(String sessionid)
    {	
    	_targetSession.invalidateSession(sessionid);
    	_mySession.invalidateSession(sessionid);
    }
    
	public void cleanExpiredSession() {
		_targetSession.cleanExpiredSession();
		_mySession.cleanExpiredSession();
	}

	/**
	 * Read by SessionManagerFactory.copyInstance to unwrap this manager.
	 */
	public ISessionManager getParentSessionManager()
	{
		return _targetSession;
	}

	public void extendSessionExpired(String sessionid) {		
		_targetSession.extendSessionExpired(sessionid);
		_mySession.extendSessionExpired(sessionid);
	}
}
