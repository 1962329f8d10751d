package ischool.dsa.sharedservices.cache;

import ischool.dsa.application.IApplication;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceApplication;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class ApplicationCache
{
	private static HashMap<String, SharedServiceApplication> _apps;

	public synchronized static void reload()
	{
		Connection connection = Server.getServerHandler().getServerConnection("ApplicationDAL.reload");

		try
		{
			_apps = ServerDAL.getApplications(connection);
		}
		catch (SQLException ex)
		{
			Server.getServerHandler().onServerConnectionError(connection);
			throw new DSAServerException(DSStatus.ApplicationUnavailable("取出 Application 時發生資料庫執行錯誤"), ex);
		}
		finally
		{
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public synchronized static HashMap<String, SharedServiceApplication> getApplications()
	{
		return _apps;
	}

	public synchronized static SharedServiceApplication getSharedApplication()
	{
		if (_apps.containsKey("shared") == false)
			throw new DSAServerException(DSStatus.ApplicationUnavailable("缺少必要的 Application :shared"));

		return _apps.get("shared");
	}

	public static IApplication getApplication(String appName)
	{
		SharedServiceApplication app = _apps.get(appName);

		// 將 Shared Service Server 本身的 Resource Server List 直接套到 App 上.
		SharedServiceApplication shared = getSharedApplication();
		app.setResource(shared.getResourceString());
		
		return app;
	}
	
	public static boolean contains(String appName)
	{
		return _apps.containsKey(appName);
	}

	
	public static IApplication getApplication(int appID)
	{
		for(SharedServiceApplication app:_apps.values())
			if(app.getID()==appID)
				return app;
		return null;
	}
}
