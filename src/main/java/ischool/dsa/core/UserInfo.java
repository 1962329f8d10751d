/*
 * Holds one authenticated user's identity (name, authentication level, roles, properties, public
 * key element) together with the session it was issued under: server, application and contract
 * names, timeout in minutes, expiry date, authentication method and whether expiry may be
 * auto-extended. Every constructor works out the session values and then calls init, which resets
 * the identity fields to an empty name, the Normal level and empty property and role collections.
 * Callers fill in the identity afterwards through the setters. extend derives a copy bound to
 * another contract that keeps the same expiry and links back to this instance.
 */
package ischool.dsa.core;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.AuthenticLevel;
import ischool.dsa.server.Server;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

public class UserInfo implements IExtendUserInfo,Serializable 
{
	static final long serialVersionUID = 1L;
	private String authenticLevel;
	private String userName;
	private Properties properties;
	private Element publicKeyInfo;
	private String _authServerName;
	private String _authAppName;
	private String _authContract;
	private Set<String> roles;
	private Date _expired;
	private int _timeout;
	private IUserInfo _originalUserInfo;	
	private String _authMethod;
	private boolean _autoExtendable;
			
	public UserInfo(IContract authContract)
	{
		// With no session manager, timeout stays -1 and expiry is the current moment. Otherwise
		// expiry is now plus the timeout, so a timeout of 20 gives an expiry 20 minutes from now.
		int timeout=-1;
		Date expired=Calendar.getInstance().getTime();
		if (authContract.getSessionManager()!=null)
		{
			timeout = authContract.getSessionManager().getTimeout();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, timeout);
			expired = cal.getTime();	
		}		
		init(Server.SERVER_NAME,authContract.getApplicationName(),authContract.getName(),timeout,expired,"Basic",true);			
	}
	
	public UserInfo(IContract authContract,String authMethod)
	{
		int timeout=-1;
		Date expired=Calendar.getInstance().getTime();
		if (authContract.getSessionManager()!=null)
		{
			timeout = authContract.getSessionManager().getTimeout();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, timeout);
			expired = cal.getTime();	
		}
		init(Server.SERVER_NAME,authContract.getApplicationName(),authContract.getName(),timeout,expired,authMethod,true);			
	}
	
	public UserInfo(IContract authContract,DSAPassport passport)
	{		
		int timeout=-1;
		Date expired=passport.getValidTo();
		Date from=passport.getIssueInstant();
			// Timeout is the passport's validity span truncated to whole minutes, so a 90-second
			// span gives 1. Auto-extension is switched off for passport logins.
			long ms = expired.getTime()-from.getTime();				
			timeout = (int)(ms/(60*1000));
		     init(Server.SERVER_NAME,authContract.getApplicationName(),authContract.getName(),timeout,expired,"Passport",false);
	}
	
	public UserInfo(String serverName, String appName,String contractName,int timeout,Date expired,IUserInfo originalUserInfo,Element securityToken)
	{
		// Both securityToken and originalUserInfo are dereferenced, so neither may be null. The
		// auto-extend flag is inherited from the original.
		String authMethod = securityToken.getAttribute("Type");
		_originalUserInfo = originalUserInfo;
		init(serverName,appName,contractName,timeout,expired,authMethod,originalUserInfo.allowExtendExpired());
	}
	
	public UserInfo(String serverName, String appName,String contractName,int timeout,Date expired,Element securityToken,boolean autoExtendable)
	{
		String authMethod = securityToken.getAttribute("Type");		
		init(serverName,appName,contractName,timeout,expired,authMethod,autoExtendable);
	}
	
	public UserInfo(String serverName, String appName,String contractName,int timeout,Date expired,String authMethod,boolean autoExtendable)
	{
		init(serverName,appName,contractName,timeout,expired,authMethod,autoExtendable);
	}
	
	/**
	 * Overwrites the name, level, properties, roles and key info, so identity data must be set
	 * after construction, never before this runs.
	 */
	private void init(String serverName, String appName,String authContract,int timeout,Date expired,String authMethod,boolean autoExtendable)
	{
		this.authenticLevel = AuthenticLevel.Normal;
		this.userName="";
		this.publicKeyInfo=null;
		properties = new Properties();
		roles = new HashSet<String>();		
		_authAppName=appName;
		_authServerName=serverName;
		_authContract=authContract;
		_timeout = timeout;
		_expired = expired;
		_authMethod=authMethod;
		_autoExtendable = autoExtendable;				
	}
	
	public String getAuthenticLevel() {
		return this.authenticLevel;
	}

	public void setAuthenticLevel(String leve) {		
		this.authenticLevel = leve;
	}

	/**
	 * Returns the live Properties object, so changes made through it alter this user.
	 */
	public Properties getProperties() {
		return this.properties;
	}

	public void setProperty(String name, String value) {
		this.properties.setProperty(name, value);
	}
	
	/**
	 * Merges into the existing properties rather than replacing them; keys already present take
	 * the incoming values.
	 */
	public void setProperties(Properties pts){
		this.properties.putAll(pts);		
	}
	
	public Element getPublicKeyInfo(){
		return this.publicKeyInfo;
	}
	
	public void setPublicKeyInfo(Element info){
		this.publicKeyInfo = info;
	}

	/**
	 * Returns the live set; adding to it changes this user's roles.
	 */
	public Set<String> getRoles() {
		return this.roles;
	}

	public void addRole(String roleName) {		
		this.roles.add(roleName);
	}
	
	/**
	 * Because roles is a HashSet, names already present are ignored.
	 */
	public void addRoles(Collection<String> roles){
		this.roles.addAll(roles);
	}

	public String getUserName() {
		return this.userName;
	}
	
	public void setUserName(String name){
		this.userName = name;
	}

	@Override
	public String getAuthAppName() {		
		return this._authAppName;
	}

	@Override
	public String getAuthContractName() {
		return this._authContract;
	}

	@Override
	public String getAuthServerName() {
		return this._authServerName;
	}
	
	@Override
	public Date getExpired(){
		return this._expired;
	}

	@Override
	public int getTimeout(){
		return this._timeout;
	}

	@Override
	public String getAuthMethod(){
		return this._authMethod;
	}

	@Override
	public IExtendUserInfo extend(IContract newContract,Element securityToken){
		// Timeout and expiry are carried over unchanged, so the derived user expires together with
		// this one.
		if (newContract==null)
			throw new RuntimeException("Contract is null");
		
		UserInfo u = new UserInfo(Server.SERVER_NAME,newContract.getApplicationName(),newContract.getName(),getTimeout(),getExpired(),this,securityToken);		
		u.setUserName(getUserName());
		u.setAuthenticLevel(getAuthenticLevel());
		// Copies entries into the new object's own Properties and role set, so later edits on
		// either user are not seen by the other.
		u.setProperties(getProperties());
		u.addRoles(getRoles());
		return u;
	}

	public IUserInfo getOriginalUserInfo() {		
		return this._originalUserInfo;
	}		
	
	@Override
	public boolean allowExtendExpired() {
		return this._autoExtendable;
	}
	
	public void setAutoExtendable(boolean autoExtendable){
		this._autoExtendable = autoExtendable;
	}
}
