package ischool.dsa.contract.dad;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Services of the DAD contract.
 */
public class DadServices extends DocumentService {

	public void setApplicationName() {
		Element req = request.getContent();
		String name = XmlUtil.getElementText(req, "ApplicationName");
		IContract c = (IContract) contract;
		String appName = c.getApplicationName();

		IApplication app = Server.getApplication(appName);
		app.setApplicationName(name);

		Element rsp = XmlUtil.createElement("Succeed");
		response.setContent(rsp);
	}

}
