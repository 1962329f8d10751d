package ischool.dsa.coreservices;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class DSConnectionManager extends DocumentService {
	public void report() {
		Element report = XmlUtil.createElement("Report");
		Element e = Server.getServerHandler().reportServerConnection();
		XmlUtil.appendElement(report, e);
		this.response.setContent(report);
	}

	public void release() {
		Server.getServerHandler().releaseServerConnection();
		this.response.setContent(XmlUtil.createElement("Succeed"));
	}
}
