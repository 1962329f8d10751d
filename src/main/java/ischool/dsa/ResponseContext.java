/*
 * Carries the three results of DSARunnable.generateResponse back to executeSync: the response to
 * send, which may be encrypted, the XML captured before encryption for logging, and the handler
 * that writes the response.
 */
package ischool.dsa;

import ischool.dsa.service.response.IResponseHandler;
import ischool.dsa.utility.DSResponse;

public class ResponseContext {
	private DSResponse _response;
	private IResponseHandler _responseHandler;
	private String _oriResponse;
	
	public ResponseContext(DSResponse response, String oriResponse, IResponseHandler responseHandler){
		this._responseHandler = responseHandler;
		this._response = response;
		this._oriResponse = oriResponse;
	}
	
	public DSResponse getResponse(){
		return this._response;
	}
	
	public IResponseHandler getResponseHandler(){
		return this._responseHandler;
	}
	
	public String getOriginalResponse(){
		return this._oriResponse;
	}
}
