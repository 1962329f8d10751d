/*
 * Runs one service request on a worker thread against the service URL it was given, connecting
 * with an internal token. Failures are stored rather than thrown. The caller reads getResponse or
 * getException once run has finished, and the response stays null when the call failed.
 */
package ischool.dsa.coreservices.runnable;

import ischool.dsa.client.ContractConnection;
import ischool.dsa.client.token.ITokenProvider;
import ischool.dsa.client.token.InternalTokenProvider;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;

public class SendRequestRunnable implements Runnable {

	private String _serviceName;
	private DSRequest _request;
	private DSResponse _response;
	private String _smURL;
	private Exception _ex;

	public SendRequestRunnable(String serviceName, DSRequest req, String smURL) {
		this._serviceName = serviceName;
		// Keeps a separate DSRequest rebuilt from the XML of req rather than holding the caller's
		// object.
		this._request = new DSRequest(req.getXML());
		this._smURL = smURL;
	}

	@Override
	public void run() {
		try {
			ContractConnection cc = new ContractConnection(_smURL, "");
			ITokenProvider itp = new InternalTokenProvider();

			cc.connect(itp, false);

			_response = cc.sendRequest(_serviceName, _request);

		} catch (Exception ex) {
			// Any failure from connecting or sending ends up here, and _response is left unset.
			_ex = ex;
		}
	}

	public DSResponse getResponse() {
		return _response;
	}

	public String getURL() {
		return _smURL;
	}

	public Exception getException() {
		return _ex;
	}
}
