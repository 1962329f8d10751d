package ischool.dsa.sharedservices.cache;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceContract;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ContractCache
{
	private static List<SharedServiceContract> _contracts;

	public synchronized static void reload()
	{
		Connection connection = Server.getServerHandler().getServerConnection("ContractCache.reload");

		try
		{
			_contracts = ServerDAL.getContracts(connection);
		}
		catch (SQLException ex)
		{
			Server.getServerHandler().onServerConnectionError(connection);
			throw new DSAServerException(DSStatus.ApplicationUnavailable("取出 Contract 時發生資料庫執行錯誤"), ex);
		}
		finally
		{
			Server.getServerHandler().closeServerConnection(connection);
		}
		
		SharedServiceCache.reload();
	}

	public static List<SharedServiceContract> getContracts()
	{
		return _contracts;
	}

	public static IContract cloneContract(int appid, String contractName)
	{
		for(SharedServiceContract c:_contracts)
		{
			if(c.getName().equals(contractName))
				return c.clone(appid);
		}

		return null;
	}
}
