/*
 * Exposes one incoming request's application, contract and service names, parsed DSRequest,
 * security token, client IP and runtime context.
 */
package ischool.dsa.utility.request;

import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.utility.DSRequest;

import org.w3c.dom.Element;

public interface IRequestHelper {
	String getApplicationName();

	String getContractName();

	String getServiceName(DSRequest request);

	DSRequest getDSRequest();

	Element getSecurityToken();

	String getIPAddress();

	IDSARuntimeContext createServiceContext();
}
