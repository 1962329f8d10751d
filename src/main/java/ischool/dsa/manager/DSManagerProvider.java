/*
 * Builds the server manager for a JDBC connection. The SharedService server type and every other
 * type value both give a SharedServiceServerManager.
 */
package ischool.dsa.manager;

import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.manager.server.sharedservices.SharedServiceServerManager;
import ischool.dsa.server.Server;

import java.sql.Connection;

public class DSManagerProvider
{
	public static IServerManager createServerManager(Connection connection)
	{
		if(Server.SERVER_TYPE.equalsIgnoreCase("SharedService"))
		{
			return new SharedServiceServerManager(connection);
		}
		else	//預設一律用 SharedServiceServerManager
		{
			return new SharedServiceServerManager(connection);
		}
	}
}
