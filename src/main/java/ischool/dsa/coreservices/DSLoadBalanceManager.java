/*
 * Fans management requests out to every load-balanced server and gathers their replies into one
 * Response. Most public methods hand a service name to call, which refreshes the server list,
 * sends the request on one thread per server and records one Result per server. Methods that
 * change the configuration or manager accounts then call restartServers, so each server runs
 * Server.ReloadServer and those results become the response. updateLBServices instead deploys to
 * the servers one at a time, rewriting the request's URL for each.
 */
package ischool.dsa.coreservices;

import ischool.dsa.application.servermanager.ServerManagerContract;
import ischool.dsa.application.servermanager.account.IAccountManager;
import ischool.dsa.coreservices.runnable.SendRequestRunnable;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.loadbalance.ILBServerManager;
import ischool.dsa.server.Server;
import ischool.dsa.server.handler.IServerHandler;
import ischool.dsa.sharedservices.SharedServiceServerHandler;
import ischool.dsa.utility.DSConnection;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.ExceptionUtil;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

public class DSLoadBalanceManager extends DocumentService {

    /**
     * 在所有 server 佈署 Component，並在第一台成功的 server 佈署 Application.
     */
    public void updateLBServices() {
	Element content = XmlUtil.createElement("Response");
	
	boolean first = true;
	this.reloadLoadBalanceServerList();
	for (String smUrl : Server.listLoadBalance()) {
	    try {
		// Update URL
		Element c = request.getContent();
		Element urlElement = XmlUtil.selectElement(c, "URL");
		if (urlElement == null) {
		    XmlUtil.addElement(c, "URL", smUrl);
		} else {
		    urlElement.setTextContent(smUrl);
		}
		request.setContent(c);
		
		DSConnection dscon = DSConnection.createInternalConnection(smUrl);
		// DeployApp goes to the first server only. first is cleared only after that call returns,
		// so if it throws, the next server is tried. DeployComponent goes to every server.
		if (first) {
		    DSResponse rsp = dscon.sendRequest("Server.DeployApp", request);
		    Element result = rsp.getContent();
		    first = false;
		    XmlUtil.appendElement(content, result);
		}
		DSResponse rsp = dscon.sendRequest("Server.DeployComponent", request);
		Element result = rsp.getContent();
		XmlUtil.appendElement(content, result);
	    } catch (Exception ex) {
		// A failing server is recorded as ExceptionOccured with its URL and message, and the loop
		// goes on to the remaining servers.
		Element x = XmlUtil.addElement(content, "ExceptionOccured");
		x.setAttribute("Server", smUrl);
		XmlUtil.addCDATASection(x, "Message", ExceptionUtil.getErrorMessage(ex));
	    }
	}
	response.setContent(content);
    }
    
    public void reloadLBServer() {
	this.restartServers();
    }
    
    public void resetConfiguration() {
	Server.getServerHandler().resetConfiguration();
	this.restartServers();
    }
    
    public void updateServerConfiguration() {
	Element req = request.getContent();
	Server.getServerHandler().setConfiguration(req);
	this.restartServers();
    }
    
    public void evalEnviroment() {
	Element content = this.call("Server.EvalEnviroment", request);
	response.setContent(content);
    }
    
    public void GetDiagnosticData() {
	Element content = this.call("Diagnostics.GetDiagnosticData", request);
	response.setContent(content);
    }
    
    public void GetThreadsStatus() {
	Element content = this.call("Diagnostics.GetThreadsStatus", request);
	response.setContent(content);
    }
    
    public void addManagerUser() {
	Element req = request.getContent();
	String username = XmlUtil.getElementText(req, "UserName");
	String password = XmlUtil.getElementText(req, "Password");
	
	if (username.isEmpty()) {
	    throw new DSAServiceException("addManagerUser", "001", "缺少必要節點 UserName.");
	}
	if (password.isEmpty()) {
	    throw new DSAServiceException("addManagerUser", "002", "缺少必要節點 Password.");
	}
	
	// Account changes go through the contract's account manager. Every server is then sent
	// Server.ReloadServer, whose results form the response.
	ServerManagerContract smc = (ServerManagerContract) contract;
	IAccountManager am = smc.getAccountManager();
	am.addUser(username, password);
	this.restartServers();
    }
    
    public void removeManagerUser() {
	Element req = request.getContent();
	String username = XmlUtil.getElementText(req, "UserName");
	
	if (username.isEmpty()) {
	    throw new DSAServiceException("addManagerUser", "001", "缺少必要節點 UserName.");
	}
	
	ServerManagerContract smc = (ServerManagerContract) contract;
	IAccountManager am = smc.getAccountManager();
	am.removeUser(username);
	this.restartServers();
    }
    
    public void changeManagerPassword() {
	Element req = request.getContent();
	String username = XmlUtil.getElementText(req, "UserName");
	String password = XmlUtil.getElementText(req, "Password");
	
	// 若沒有給定 UserName 節點，就用登入時的 UserName.
	if (username.isEmpty()) {
	    username = userInfo.getUserName();
	}
	
	if (password.isEmpty()) {
	    throw new DSAServiceException("addManagerUser", "002", "缺少必要節點 Password.");
	}
	
	ServerManagerContract smc = (ServerManagerContract) contract;
	IAccountManager am = smc.getAccountManager();
	am.changePassword(username, password);
	
	this.restartServers();
    }
    
    public void listServerInfo() {
	Element content = this.call("Server.GetServerInfo", request);
	response.setContent(content);
    }
    
    private void restartServers() {
	Element content = this.call("Server.ReloadServer", request);
	response.setContent(content);
    }
    
    private Element call(String serviceName, DSRequest req) {
	Element content = XmlUtil.createElement("Response");
	
	// Each server gets its own thread and runnable, and all are started before any join, so the
	// requests run in parallel. Results are added in HashMap key order, which need not match the
	// order of the server list.
	HashMap<Thread, SendRequestRunnable> ts = new HashMap<Thread, SendRequestRunnable>();
	this.reloadLoadBalanceServerList();
	for (String smUrl : Server.listLoadBalance()) {
	    SendRequestRunnable r = new SendRequestRunnable(serviceName, req, smUrl);
	    Thread t = new Thread(r);
	    ts.put(t, r);
	    t.start();
	}
	
	for (Thread ta : ts.keySet()) {
	    SendRequestRunnable r = ts.get(ta);
	    try {
		ta.join();
		// A clean reply becomes a Result with Status 0 and the reply's child elements copied in. A
		// failure inside the runnable becomes Status 1 with the full error text.
		if (r.getException() == null) {
		    DSResponse rsp = r.getResponse();
		    Element result = XmlUtil.createElement("Result");
		    result.setAttribute("URL", r.getURL());
		    result.setAttribute("Status", "0");
		    for (Element spend : XmlUtil.selectElements(rsp.getContent())) {
			XmlUtil.appendElement(result, spend);
		    }
		    XmlUtil.appendElement(content, result);
		} else {
		    Element e = XmlUtil.addElement(content, "Result", this.getErrorMessage(r.getException()));
		    e.setAttribute("URL", r.getURL());
		    e.setAttribute("Status", "1");
		}
	    } catch (Exception ex) {
		// Reached if join is interrupted or handling the reply throws; the server is recorded as
		// Status 1 with the exception message.
		Element result = XmlUtil.addElement(content, "Result");
		result.setAttribute("URL", r.getURL());
		result.setAttribute("Status", "1");
		result.setTextContent(ex.getMessage());
	    }
	}
	
	return content;
    }
    
    /**
     * Builds the message, then one stack frame per line and a blank line, then repeats recursively
     * for each cause down the chain.
     */
    public String getErrorMessage(Throwable ex) {
	StringBuilder sb = new StringBuilder();
	sb.append(ex.getMessage()).append("\n");
	for (StackTraceElement st : ex.getStackTrace()) {
	    sb.append(st.toString()).append("\n");
	}
	sb.append("\n");
	if (ex.getCause() != null) {
	    String inner = this.getErrorMessage(ex.getCause());
	    sb.append(inner);
	}
	return sb.toString();
    }
    
    private void reloadLoadBalanceServerList() {
	// LoadBalance server 列表重新整理
	IServerHandler sh = Server.getServerHandler();
	// The list is reloaded only under a SharedServiceServerHandler that has a load-balance
	// manager; otherwise Server.listLoadBalance is read as it stands.
	if (sh instanceof SharedServiceServerHandler) {
	    SharedServiceServerHandler sssh = (SharedServiceServerHandler) sh;
	    ILBServerManager lbsm = sssh.getLBServerManager();
	    if (lbsm != null) {
		lbsm.reload();
	    }
	}
	}
}
