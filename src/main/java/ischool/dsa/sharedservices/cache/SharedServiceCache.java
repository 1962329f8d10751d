package ischool.dsa.sharedservices.cache;

import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SharedServiceCache
{
	private static ArrayList<SharedServicePackageEntity> _packages;
	private static ArrayList<SharedServiceEntity> _services;
	
	public synchronized static void reload()
	{
		Connection connection = Server.getServerHandler().getServerConnection("SharedServiceCache.reload");

		_packages = new ArrayList<SharedServicePackageEntity>();
		_services = new ArrayList<SharedServiceEntity>();
		
		try
		{
			String sql = "select package.* from package inner join contract on package.ref_contract_id=contract.id inner join application on contract.ref_application_id=application.id inner join server on application.ref_server_id=server.id where server.name=? and application.name=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, Server.SERVER_NAME);
			ps.setString(2, "shared");
						
			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				int contractID = rs.getInt("ref_contract_id");
				String name = rs.getString("name");
				String fullName = rs.getString("full_name");
				String definition = rs.getString("definition");

				SharedServicePackageEntity pe = new SharedServicePackageEntity(contractID, name, fullName, definition);
				_packages.add(pe);
			}

			ps.close();

			sql = "select service.* from service inner join contract on service.ref_contract_id=contract.id inner join application on contract.ref_application_id=application.id inner join server on application.ref_server_id=server.id where server.name=? and application.name=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, Server.SERVER_NAME);
			ps.setString(2, "shared");
			rs = ps.executeQuery();

			while (rs.next())
			{
				int contractID = rs.getInt("ref_contract_id");
				String name = rs.getString("name");
				String fullName = rs.getString("full_name");
				String definition = rs.getString("definition");

				SharedServiceEntity se = new SharedServiceEntity(contractID, name, fullName, definition);
				_services.add(se);
			}

			ps.close();
		}
		catch (SQLException ex)
		{
			Server.getServerHandler().onServerConnectionError(connection);
			throw new DSAServerException(DSStatus.ApplicationUnavailable("Cache Service時發生資料庫執行錯誤"), ex);
		}
		finally
		{
			Server.getServerHandler().closeServerConnection(connection);
		}
	}

	public synchronized static IRecursivePackage getRecursivePackage(int contractID)
	{
		PackageHandler ph = new PackageHandler();

		for (SharedServicePackageEntity entity : _packages)
			if (entity.getContractID() == contractID)
				ph.addPackage(entity.getPackageEntity());
		
		for(SharedServiceEntity entity:_services)
			if(entity.getContractID()==contractID)
				ph.addService(entity.getServiceEntity());
		
		return ph.createRecursivePackage();
	}

	public synchronized static List<PackageEntity> getPackages(int contractid)
	{
		List<PackageEntity> ps = new ArrayList<PackageEntity>();
		for (SharedServicePackageEntity entity : _packages)
			if (entity.getContractID() == contractid)
				ps.add(entity.getPackageEntity());
		return ps;
	}

	public synchronized static List<ServiceEntity> getServices(int contractid)
	{
		List<ServiceEntity> ss = new ArrayList<ServiceEntity>();
		
		for (SharedServiceEntity entity : _services)
			if (entity.getContractID() == contractid)
				ss.add(entity.getServiceEntity());
		
		return ss;
	}
	
	public synchronized static ServiceEntity getServiceEntity(int contractid, String fullname)
	{
		for(SharedServiceEntity entity: _services)
			if(entity.getContractID() ==contractid && entity.getServiceEntity().getFullName().equals(fullname))
				return entity.getServiceEntity();
		
		return null;
	}

	public synchronized static int getServiceCount()
	{
		return _services.size();
	}
	
	public synchronized static int getPackageCount()
	{
		return _packages.size();
	}
}
