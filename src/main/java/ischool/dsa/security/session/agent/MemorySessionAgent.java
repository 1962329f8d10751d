package ischool.dsa.security.session.agent;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.dma.IDsaMemoryAccess;
import ischool.dsa.server.Server;

import java.util.Properties;

/**
 * 以 Session 機制存取狀態屬性值，此類別代表以 Memory 機制存取資料。意味該 DSA 
 * 開啟 Session 支援，且開啟 Session 使用 Memory 機制。
 * 
 */
public class MemorySessionAgent extends AbstractSessionAgent {

	public MemorySessionAgent(String sessionid, IContract contract) {
		super.initSession(sessionid, contract);
	}

	@Override
	public void saveProperties(){
		IDsaMemoryAccess dma = Server.getServerHandler().getMemoryAccess();
		dma.getSessionAccess().setSessionProperties(Server.SERVER_NAME, 
				_contract.getApplicationName(), _contract.getName(), _sessionid,
				_contract.getSessionManager().getTimeout(), _properties);
	}

	@Override
	protected void initProperties() {
		IDsaMemoryAccess dma = Server.getServerHandler().getMemoryAccess();
		_properties = dma.getSessionAccess().getSessionProperties(
				Server.SERVER_NAME, _contract.getApplicationName(),
				_contract.getName(), _sessionid, _contract.getSessionManager()
						.getTimeout());
		if (_properties == null)
			_properties = new Properties();
	}	
}
