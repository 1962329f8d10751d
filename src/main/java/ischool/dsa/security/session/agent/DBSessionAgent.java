package ischool.dsa.security.session.agent;

import ischool.dsa.contract.IContract;
import ischool.dsa.server.Server;
import ischool.dsa.utility.Converter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 以 Session 機制存取狀態屬性值，此類別代表以 DB 機制存取資料。意味該 DSA 
 * 開啟 Session 支援，且開啟 Session 使用 DB 機制。
 * 
 */
public class DBSessionAgent extends AbstractSessionAgent {
	
	public DBSessionAgent(String sessionid, IContract contract){
		super.initSession(sessionid, contract);
	}
	
	@Override
	protected void initProperties() {
		String sql = "SELECT properties FROM session WHERE session_id=?";
		
		Connection connection = Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".initProperties");
		
		String propString = null;
	
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, this.getSessionID());
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {
				propString = rs.getString("properties");
			}
			
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			Server.getServerHandler().onServerConnectionError(connection);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
		
		if (propString == null)
			_properties = new Properties();
		else
			_properties = Converter.fromBase64String(propString, Properties.class);
	}

	@Override
	public void saveProperties() {
		if (_properties == null)
			_properties = new Properties();
		
		String sql = "UPDATE session SET properties=? WHERE session_id=?";
		
		Connection connection = Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".saveProperties");
		
		String propString = Converter.toBase64String(_properties);
		
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, propString);
			ps.setString(2, _sessionid);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException ex) {
			Server.getServerHandler().onServerConnectionError(connection);
		} finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
	}
}
