package ischool.dsa.security.session.agent;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.security.session.DBSessionManager;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.MemorySessionManager;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class SessionAgentFactory {
	public static ISessionAgent createInstance(IContract contract, Element securityToken){
		ISessionAgent sessionAgent = new NoneSessionAgent();
		
		if (securityToken == null)
			return sessionAgent;
		
		String tokenType = securityToken.getAttribute("Type");
		
		ISessionManager sm = contract.getSessionManager();
		
		if(tokenType.equalsIgnoreCase("Session")){
			String sessionid = XmlUtil.getElementText(securityToken, "SessionID");
			if (sm instanceof DBSessionManager)
			{
				sessionAgent = new DBSessionAgent(sessionid, contract);
			}
			else if(sm instanceof MemorySessionManager)
			{
				sessionAgent = new MemorySessionAgent(sessionid, contract);
			}
		}
		
		return sessionAgent;
	}
}
