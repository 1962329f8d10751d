/*
 * Borrows its connection from the server handler, keyed by this class's name, and overrides
 * closeConnection to return it there rather than closing it through ConnectionUtil.
 */
package ischool.dsa.debug.log.manager;

import ischool.dsa.server.Server;

public class DBLogManager extends AbstractDBLogManager {	
	public DBLogManager()
	{
		super.setConnection(Server.getServerHandler().getServerConnection(this.getClass().getName()));
	}

	@Override
	public void closeConnection() {
		Server.getServerHandler().closeServerConnection(connection);		
	}
}
