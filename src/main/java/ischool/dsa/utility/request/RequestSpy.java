/*
 * Pairs a RequestHelper with its creation time, giving elapsed milliseconds beside the request's
 * names, client address and user name.
 */
package ischool.dsa.utility.request;

import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.interfaces.IUserInfo;

public class RequestSpy {

	private RequestHelper _request;
	
	private long _startTimeMillis;
	
	public RequestSpy( RequestHelper req ){
		_request = req;
		_startTimeMillis = System.currentTimeMillis();
	}
	
	public RequestHelper getRequest(){
		return _request;
	}
	
	public long getSpendTimeMillis(){
		return System.currentTimeMillis() - _startTimeMillis;
	}
	
	public String getApplicationName(){
		return _request.getApplicationName();
	}
	
	public String getContractName(){
		return _request.getContractName();
	}
	
	/**
	 * Reads the target service straight from the DSRequest instead of
	 * RequestHelper.getServiceName, so the result is empty when the request names none.
	 */
	public String getServiceName(){
		return _request.getDSRequest().getTargetService();
	}
	
	public String getIPAddress(){
		return _request.getIPAddress();
	}
	
	/**
	 * Returns an empty string when there is no context, no certificate or no user, or when any
	 * exception occurs along the way.
	 */
	public String getUserName(){
		IDSARuntimeContext ctx = _request.createServiceContext();
		
		try{
			if( ctx == null || ctx.getCertificate() == null )
				return "";
			IUserInfo user = ctx.getUserInfo();
			if( user == null )
				return "";
			return user.getUserName();
		}catch( Exception ex){
			return "";
		}
	}
}
