package ischool.dsa.core;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.utility.DSRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public interface IDSARuntimeContext extends IServiceContext
{
	void setContract(IContract contract);
	void setServiceDefinition(Element service);
	void setCertificate(ICertificate cert);
	ICertificate getCertificate();

	void setApplication(IApplication app);
	void setLogger(Logger contract_logger);
	Logger getLogger();
	
	HttpServletRequest getHttpRequest();
	HttpServletResponse getHttpResponse();
	void setDSRequest(DSRequest request);	
	
	void onInvoked();
	void onServiceCompleted();
}
