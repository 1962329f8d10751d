/*
 * Manages applications, contracts, packages and services of a shared-service server that are
 * stored in a database, all through the one JDBC connection given at construction. A write
 * resolves database ids through ServerDAL, then either hands the change to ApplicationDAL or
 * ContractDAL or runs SQL itself. Many writes then commit through DBConnectionProvider and call
 * renewAppUpdateInfo or renewContractUpdateInfo, which stamp the database and reload the matching
 * in-memory object. Reads mostly build XML reports from the loaded Server and cache objects.
 * deployApplication and exportApplication use the same XML layout: Property elements for Config
 * and Resource, Contract children, and nested Package and Service trees.
 */
package ischool.dsa.manager.server.sharedservices;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.core.cache.ParamCache;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.ApplicationEntity;
import ischool.dsa.manager.server.ContractEntity;
import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceApplication;
import ischool.dsa.sharedservices.SharedServiceContract;
import ischool.dsa.sharedservices.cache.ApplicationCache;
import ischool.dsa.sharedservices.cache.ContractCache;
import ischool.dsa.sharedservices.cache.SharedServiceCache;
import ischool.dsa.sharedservices.dal.ApplicationDAL;
import ischool.dsa.sharedservices.dal.ContractDAL;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.dsa.utility.Path;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Owns no connection lifecycle: it never opens or closes the connection it receives. Several
 * methods commit on it, so the caller supplies the connection and disposes of it.
 */
public class SharedServiceServerManager implements IServerManager
{	
	/**
	 * Shared by every method and never reassigned after construction, so all statements here run
	 * on this one connection.
	 */
	private Connection _connection = null;
	/**
	 * Read once from Server.SERVER_NAME in the constructor. It scopes the id lookups that take a
	 * server name, so this instance keeps working against the server name it started with.
	 */
	private String _serverName = null;

	public SharedServiceServerManager(Connection connection)
	{
		_connection = connection;
		_serverName = Server.SERVER_NAME;
	}
	
	/**
	 * Delegates directly to ServerDAL. Unlike createContract, this method does no commit, no name
	 * check and no cache refresh.
	 */
	public void createApplication(String appName, Element config, Element resource)
	{
		ServerDAL.createApplication(_serverName, appName, config, resource, _connection);
	}

	public void createContract(String appName, String contractName, Element config, Element resource, boolean isDefaultContract)
	{
		// Several methods repeat this guard: only an application named exactly "shared"
		// (case-sensitive) gets past it. A null appName fails with NullPointerException before the
		// service error can be thrown.
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int appID = ServerDAL.getApplicationID(_serverName, appName, _connection);
	
		ApplicationDAL dal = new ApplicationDAL(appID);
		// The final true goes in the same argument position where deployApplication passes the
		// parsed Enabled flag.
		dal.createContract(_connection, contractName, config, resource, isDefaultContract, true);
		// The contract list belongs to the application, so the application as a whole is
		// re-stamped and reloaded rather than just the new contract.
		renewAppUpdateInfo(appName);
	}

	public void createPackage(String appName, String contractName, String packageFullname, Element packageDefinition)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int contractID = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		ContractDAL dal = new ContractDAL(contractID);
		dal.addPackage(_connection, packageFullname, packageDefinition);
		
		// Adding a package changes only one contract, so only that contract's update info is
		// renewed and only that contract is reloaded.
		renewContractUpdateInfo(appName, contractName);
	}

	public void createService(String appName, String contractName, String serviceFullname, Element serviceDefinition)
	{		
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int contractID = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		ContractDAL dal = new ContractDAL(contractID);
		dal.addService(_connection, serviceFullname, serviceDefinition);
		
		renewContractUpdateInfo(appName, contractName);
	}

	/**
	 * Builds the list from the database map returned by ServerDAL, not from the in-memory cache.
	 * Entries come out in HashMap value order, so their order is unspecified.
	 */
	public List<ApplicationEntity> listApplication()
	{
		ArrayList<ApplicationEntity> list = new ArrayList<ApplicationEntity>();
		HashMap<String, SharedServiceApplication> map = null;
		try
		{
			map = ServerDAL.getApplications(_connection);
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this, "", "List Application occured a SQLException.", ex);
		}
		
		for(SharedServiceApplication app : map.values())
		{
			String name = app.getName();
			String config = app.getOriginalConfigString();
			// A null update info is turned into an empty string for the entity. listContract
			// passes its update info through unchanged.
			String updateInfo = (app.getUpdateInfo() == null) ? "" : app.getUpdateInfo();
			String resource = app.getOriginalResourceString();
			boolean enabled = app.enabled();
			Date expiredDate = app.getExpiredDate();
			
			ApplicationEntity entity = new ApplicationEntity(name, resource, config, updateInfo, enabled, expiredDate);
			list.add(entity);
		}
		return list;
	}

	/**
	 * Reads contracts from the database through ApplicationDAL. Each contract is cast to
	 * IPhysicalContract, so a value of any other type throws ClassCastException instead of being
	 * skipped.
	 */
	public List<ContractEntity> listContract(String appName)
	{
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appid);
		ArrayList<ContractEntity> list = new ArrayList<ContractEntity>();
		
		HashMap<String, IContract> contracts = null;
		try
		{
			contracts = dal.getContracts(_connection);
			for(IContract c : contracts.values())
			{
				IPhysicalContract contract = (IPhysicalContract) c;
				
				String name = contract.getName();
				String resource = contract.getResourceString();
				String config = contract.getConfigString();
				String updateInfo = contract.getUpdateInfo();
				boolean defaultContract = contract.isDefaultContract();
				boolean enabled = contract.enabled();
				
				ContractEntity entity = new ContractEntity(name, resource, config, updateInfo, defaultContract, enabled);
				list.add(entity);
			}
			
			return list;
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this, "", "List Contract occured a SQLException.", ex);
		}
	}

	/**
	 * Works on the in-memory ApplicationCache, so the tree shows the state after the last reload,
	 * not any uncommitted database rows.
	 */
	public IRecursivePackage listServices(String appName, String contractName)
	{
		IApplication app = ApplicationCache.getApplication(appName);
		if (app == null)
			throw new DSAServiceException(this, "", "Application doesn't exists:" + appName);
		
		IContract contract = app.getContract(contractName);
		if (contract == null)
			throw new DSAServiceException(this, "", "Contract doesn't exists:" + contractName);

		return contract.listServices();
	}

	public void removeApplication(String appName)
	{
		ServerDAL.removeApplication(_serverName, appName, _connection);
	}
	
	/**
	 * This method has no "shared" guard and no explicit commit. It renews the application
	 * afterwards because the application's contract set has changed.
	 */
	public void removeContract(String appName, String contractName)
	{
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.removeContract(contractName, _connection);
		
		renewAppUpdateInfo(appName);
	}

	/**
	 * Checks that the package exists in the cached tree before deleting database rows by full
	 * name. Service rows are deleted first, then the target package and its child packages. Both
	 * batches must succeed before the commit.
	 */
	public void removePackage(String appName, String contractName, String packageFullname)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		// Looks the contract up on the cached shared application rather than by appName. The guard
		// above has already forced appName to "shared", so the two lookups agree.
		IContract contract = ApplicationCache.getSharedApplication().getContract(contractName);
		if(contract == null)
			throw new DSAServiceException(this, "", "Contract doesn't exists : " + contractName);

		IRecursivePackage rp = contract.listServices();
		IRecursivePackage targetPackage = rp.selectPackage(packageFullname);
		
		if(targetPackage == null)
			throw new DSAServiceException(this, "", "Package doesn't exists : " + packageFullname);

		// The contract id is read from the database only after the cached tree has confirmed the
		// package.
		int contractid = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		try 
		{
			String sql = "delete from service where full_name=? and ref_contract_id=?";
			PreparedStatement ps = _connection.prepareStatement(sql);
			// Queues one delete per service that getChildServices(true) returns under the target.
			// All of them run in a single executeBatch.
			for(ServiceEntity entity : targetPackage.getChildServices(true))
			{
				ps.setString(1, entity.getFullName());
				ps.setInt(2, contractid);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
			
			sql = "delete from package where full_name=? and ref_contract_id=?";
			ps = _connection.prepareStatement(sql);
			// Queues the target package's own row first, then every package that
			// getChildPackages(true) returns, all sharing the same prepared statement.
			ps.setString(1, targetPackage.getPackageEntity().getFullName());
			ps.setInt(2, contractid);
			ps.addBatch();
			for(PackageEntity entity : targetPackage.getChildPackages(true))
			{
				ps.setString(1, entity.getFullName());
				ps.setInt(2, contractid);
				ps.addBatch();			
			}
			ps.executeBatch();
			ps.close();
		} 
		catch (SQLException ex) 
		{
			throw new DSAServiceException(this, "", "removePackage occured a SQLException.", ex);
		}	
		
		// Reached only when both batches succeed. A SQLException is rethrown as
		// DSAServiceException before the commit and before the contract refresh.
		DBConnectionProvider.commit(_connection);
		renewContractUpdateInfo(appName, contractName);
	}

	public void removeService(String appName, String contractName, String serviceFullname)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int contractid = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		ContractDAL dal = new ContractDAL(contractid);
		dal.removeService(serviceFullname, _connection);
		
		DBConnectionProvider.commit(_connection);

		renewContractUpdateInfo(appName, contractName);
	}

	/**
	 * This method passes no server name, unlike the id lookups elsewhere. It also does no commit
	 * or reload here.
	 */
	public void renameApplication(String oldName, String newName)
	{
		ServerDAL.renameApplication(oldName, newName, _connection);
	}

	/**
	 * No "shared" guard. After the rename is committed, the application is renewed because the
	 * contract belongs to it.
	 */
	public void renameContract(String appName, String oldName, String newName)
	{
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.renameContract(_connection, oldName, newName);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}

	/**
	 * Public, and called by most writes in this class. It stamps the application's update info in
	 * the database, then calls update() if the application is loaded in Server. If the application
	 * is not loaded, only the database stamp changes.
	 */
	public void renewAppUpdateInfo(String appName)
	{
		ServerDAL.renewAppUpdateInfo(appName, _connection);

		IApplication app = Server.getApplication(appName);
		if(app != null)
			app.update();
	}

	/**
	 * Stamps the contract in the database, then returns quietly if either the application or the
	 * contract is not loaded. Only a loaded contract gets update().
	 */
	public void renewContractUpdateInfo(String appName, String contractName)
	{
		ServerDAL.renewContractUpdateInfo(appName, contractName, _connection);

		IApplication app = Server.getApplication(appName);
		if(app == null) return;
		
		IContract contract = app.getContract(contractName);
		if(contract != null)
			contract.update();
	}

	/**
	 * Has no null check on config, unlike setApplicationResource. It commits before renewing so
	 * the reload reads committed data.
	 */
	public void setApplicationConfig(String appName, Element config)
	{
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.setApplicationConfig(config, _connection);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}

	public void setApplicationResource(String appName, Element resource)
	{
		// A null resource is rejected before any database id lookup.
		if(resource == null)
			throw new DSAServiceException(this, "001",  "Application Resource 不可空白,");
		
		int appID = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appID);
		dal.setApplicationResource(resource, _connection);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}

	/**
	 * Replaces every application of this server except "shared" with the given entities. An empty
	 * list therefore leaves only "shared". This method does no commit and no reload.
	 */
	public void setApplications(List<ApplicationEntity> apps)
	{
		int serverid = ServerDAL.getServerID(_serverName, _connection);
		
		try 
		{
			// The name != "shared" condition keeps the shared application's row while all other
			// rows of this server are deleted.
			String sql = "delete from application where name!=? and ref_server_id=?";
			PreparedStatement ps = _connection.prepareStatement(sql);
			ps.setString(1, "shared");
			ps.setInt(2, serverid);
			ps.executeUpdate();
			ps.close();
			
			// update_info is set by the database's current_timestamp. Only name, config and
			// resource come from each entity; its enabled flag and expiry date are not written.
			sql = "insert into application (name,config,resource,ref_server_id,update_info) values (?,?,?,?,current_timestamp);";
			
			ps = _connection.prepareStatement(sql);
			for(ApplicationEntity app : apps)
			{
				ps.setString(1, app.getName());
				ps.setString(2, app.getConfig());
				ps.setString(3, app.getResource());
				ps.setInt(4, serverid);
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.close();
		} 
		catch (SQLException ex) 
		{
			throw new DSAServiceException(this, "000", "setApplications occured a SQLException.", ex);
		}
	}

	/**
	 * Checks run in this order: the "shared" guard, the null check, then rewriting by the
	 * application's AppParamMap. The element returned by modify replaces the argument before it is
	 * saved. The whole application is renewed, not only the contract.
	 */
	public void setContractConfig(String appName, String contractName, Element config)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		if(config == null)
			throw new DSAServiceException(this, "001",  "Contract Config 不可空白,");
		
		AppParamMap map = ServerDAL.getAppParams(appName, _connection);
		config = map.modify(config);
		
		int appID = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appID);
		dal.setContractConfig(_connection, contractName, config);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}

	public void setContractResource(String appName, String contractName, Element resource)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		if(resource == null)
			throw new DSAServiceException(this, "001",  "Contract Resource 不可空白,");
		
		// The same rewrite as setContractConfig, through the application's AppParamMap: the
		// resource that modify returns is the one stored.
		AppParamMap map = ServerDAL.getAppParams(appName, _connection);
		resource = map.modify(resource);
		
		int appID = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appID);
		dal.setContractResource(_connection, contractName, resource);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}

	/**
	 * Unlike the other package and service writers, this method has no "shared" guard.
	 */
	public void setPackageDefinition(String appName, String contractName, String packageFullname, Element packageDefinition)
	{
		int contractID = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		ContractDAL dal = new ContractDAL(contractID);
		try
		{
			dal.setPackageDefinition(_connection, packageFullname, packageDefinition);
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this, "000", "SetPackageDefinition occured a SQLException.", ex);
		}
		
		DBConnectionProvider.commit(_connection);
		renewContractUpdateInfo(appName, contractName);
	}

	public void setServiceDefinition(String appName, String contractName, String serviceFullname, Element serviceDefinition)
	{		
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		// The contract id is resolved before the null check, so an unknown contract fails in the
		// lookup even when the definition is also null.
		int contractID = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		if(serviceDefinition == null)
			throw new DSAServiceException(this, "001", "Service Definition 不可為空值");
		
		ContractDAL dal = new ContractDAL(contractID);
		try
		{
			dal.setServiceDefinition(_connection, serviceFullname, serviceDefinition);
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this, "", "Create Service occured a SQLException.", ex);
		}
	
		DBConnectionProvider.commit(_connection);
		
		renewContractUpdateInfo(appName, contractName);
	}

	/**
	 * Changing which contract is the default affects the application, so the application is
	 * renewed rather than one contract.
	 */
	public void setDefaultContract(String appName, String contractName)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.setDefaultContract(contractName, _connection);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}
	
	/**
	 * Stamps the server-level update info, then reloads the whole server through Server.update().
	 */
	public void renewServerUpdateInfo()
	{
		ServerDAL.renewUpdateInfo(_connection);
		Server.update();
	}

	public void renameService(String appName, String contractName, String originalServiceName, String newServiceName)
	{
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int contractID = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		
		ContractDAL dal = new ContractDAL(contractID);
		try
		{
			dal.renameService(_connection, originalServiceName, newServiceName);
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this, "", "Rename Service occured a SQLException.", ex);
		}	
	
		DBConnectionProvider.commit(_connection);
		renewContractUpdateInfo(appName, contractName);
	}

	/**
	 * Hands the whole contract list to ApplicationDAL.setContracts, commits, then renews the
	 * application once.
	 */
	public void setContracts(String appName, List<ContractEntity> contracts)
	{	
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.setContracts(contracts, _connection);
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}	
	
	/**
	 * Deploys under this instance's server name. The overload below accepts any server name.
	 */
	public void deployApplication(Element appElement)
	{
		deployApplication(_serverName, appElement);
	}
	
	/**
	 * Rebuilds an application from XML. It gets or creates the application id, deletes every
	 * service, package and contract under it, rewrites config, resource and deploy version, then
	 * recreates each Contract with its package tree. A null element returns without doing
	 * anything. The commit happens only after the whole sequence, including renewAppUpdateInfo,
	 * has finished without a SQLException.
	 */
	public void deployApplication(String serverName, Element appElement)
	{
		if(appElement == null) return;

		String appName = appElement.getAttribute("Name");
		if (appName.equals("shared") == false)
			throw new DSAServiceException(this, "001", "此服務必須在特定 Application 才能執行.");
		
		String version = appElement.getAttribute("Version");
		int appid = -1;
				
		try
		{				
			// 取得application
			try
			{
				// Any exception from the lookup is treated as "not found". The application is then
				// created with null config and resource, and its id is read again. A failure
				// during creation propagates.
				appid = ServerDAL.getApplicationID(serverName, appName, _connection);		
			}
			catch(Exception ex)
			{
				// Application 不存在, 則新增application
				ServerDAL.createApplication(serverName, appName, null, null, _connection);		
				appid = ServerDAL.getApplicationID(serverName, appName, _connection);
			}
			
			// 取得Application 底下所有的Contract id
			ArrayList<Integer> cids = new ArrayList<Integer>();
			String sql = "select id from contract where ref_application_id=?";
			PreparedStatement ps = _connection.prepareStatement(sql);
			ps.setInt(1, appid);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
				cids.add(rs.getInt("id"));
			rs.close();
			ps.close();
			
			// 組合 Contract id 的參數清單
			StringBuilder sb = new StringBuilder("-1");
			for(int i=0; i<cids.size(); i++)
				sb.append(",?");
			
			// 刪除所有Service
			sql = "delete from service where ref_contract_id in (@@param)";
			// Only the placeholder text goes into the SQL string. The contract ids themselves are
			// bound as parameters below.
			sql = sql.replace("@@param", sb.toString());
			ps = _connection.prepareStatement(sql);
			for(int i=0; i<cids.size(); i++)
				ps.setInt(i+1, cids.get(i));
			ps.executeUpdate();
			ps.close();
			
			// 刪除所有Package
			sql = "delete from package where ref_contract_id in (@@param)";
			sql = sql.replace("@@param", sb.toString());
			ps = _connection.prepareStatement(sql);
			for(int i=0; i<cids.size(); i++)
				ps.setInt(i+1, cids.get(i));
			ps.executeUpdate();
			ps.close();
			
			// 刪除所有Contract
			sql = "delete from contract where ref_application_id=?";
			ps = _connection.prepareStatement(sql);
			ps.setInt(1, appid);
			ps.executeUpdate();
			ps.close();
			
			ApplicationDAL dal = new ApplicationDAL(appid);
			
			// 更新Application Config
			Element appConfig = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Config");
			appConfig = XmlUtil.selectFirstElement(appConfig);
			dal.setApplicationConfig(appConfig, _connection);
			
			// 更新Application Resource
			Element resConfig = XmlUtil.selectElementByAttribute(appElement, "Property", "Name", "Resource");
			resConfig = XmlUtil.selectFirstElement(resConfig);
			dal.setApplicationResource(resConfig, _connection);
			
			dal.setDeployVersion(version, _connection);			
			
			// Contracts are created in document order. Each one is created before its id is read
			// back, so its packages attach to the new row.
			for(Element contractElement : XmlUtil.selectElements(appElement, "Contract"))
			{
				String contractName = contractElement.getAttribute("Name");
				
				Element configProperty = XmlUtil.selectElementByAttribute(contractElement, "Property", "Name", "Config");
				Element config = XmlUtil.selectFirstElement(configProperty);
				
				Element resourceProperty = XmlUtil.selectElementByAttribute(contractElement, "Property", "Name", "Resource");
				Element resource = XmlUtil.selectFirstElement(resourceProperty);
				
				// DefaultContract and Enabled default to false when their Property is missing. The
				// text is compared to "true" ignoring case, so "TRUE" counts and "1" does not.
				Element defProperty = XmlUtil.selectElementByAttribute(contractElement, "Property", "Name", "DefaultContract");
				boolean isDefaultContract = false;
				if(defProperty != null)				
					isDefaultContract = (defProperty.getTextContent().equalsIgnoreCase("true"));
				
				Element enabledProperty = XmlUtil.selectElementByAttribute(contractElement, "Property", "Name", "Enabled");
				boolean enabled = false;
				if(enabledProperty != null)
					enabled = (enabledProperty.getTextContent().equalsIgnoreCase("true"));
				
				dal.createContract(_connection, contractName, config, resource, isDefaultContract, enabled);
				
				int contractid = ServerDAL.getContractID(serverName, appName, contractName, _connection);
				
				ContractDAL cdal = new ContractDAL(contractid);
				// The package tree of a contract starts at the Package named "." directly under
				// it. A contract without one gets no packages or services.
				Element rootElement = XmlUtil.selectElementByAttribute(contractElement, "Package", "Name", ".");
				if(rootElement == null) continue; // 沒有Package Element
				
				addSubPackage(cdal, rootElement, ".");
			}
						
			renewAppUpdateInfo(appName);
		}
		catch (SQLException ex)
		{
			// Prints the stack trace and rethrows, so the commit below is skipped for a failed
			// deploy.
			ex.printStackTrace();
			throw new DSAServiceException("ServerDAL.deployApplication", "", "Deploy Application occured a SQLException.", ex);
		}
		DBConnectionProvider.commit(_connection);
	}
	
	/**
	 * Walks the tree depth-first: each child Package is added and recursed into before the current
	 * level's Services are added. Names under the root are used unchanged; deeper names are
	 * prefixed with the parent's full name and a dot. Example: the root "." holds Package "a",
	 * which holds Package "b" and Service "s". This adds "a", then "a.b", then service "a.s".
	 */
	private void addSubPackage(ContractDAL dal, Element packageElement, String parentPackageName)
	{
		for(Element spElement : XmlUtil.selectElements(packageElement, "Package"))
		{
			String packageName = spElement.getAttribute("Name");
			
			if (parentPackageName != ".")
				packageName = parentPackageName + "." + packageName;
			
			// Packages are stored with a null definition. Only services carry a Definition
			// property.
			dal.addPackage(_connection, packageName, null);
			addSubPackage(dal, spElement, packageName);
		}
		
		for(Element ssElement : XmlUtil.selectElements(packageElement, "Service"))
		{
			String serviceName = ssElement.getAttribute("Name");
			if (parentPackageName != ".")
				serviceName = parentPackageName + "." + serviceName;
			
			Element property = XmlUtil.selectElementByAttribute(ssElement, "Property", "Name", "Definition");
			Element definition = XmlUtil.selectFirstElement(property);
			dal.addService(_connection, serviceName, definition);
		}
	}

	/**
	 * Produces the XML that deployApplication reads, from the loaded application rather than the
	 * database. Contracts that are not IPhysicalContract are left out. No Version attribute is
	 * written, while deployApplication reads one.
	 */
	public Element exportApplication(String appName)
	{
		IApplication app = Server.getApplication(appName);
		if(app == null)
			throw new DSAServiceException("exportApplication", "", "Application doesn't Exist : " + appName);
		
		// The cast assumes every loaded application is a SharedServiceApplication. Any other type
		// throws ClassCastException.
		SharedServiceApplication ssa = (SharedServiceApplication) app;

		Element root = XmlUtil.createElement("Application");
		root.setAttribute("Name", ssa.getName());
		Element propElement = XmlUtil.addElement(root, "Property");
		propElement.setAttribute("Name", "Config");
		XmlUtil.appendElement(propElement, ssa.getOriginalConfig());
		propElement = XmlUtil.addElement(root, "Property");
		propElement.setAttribute("Name", "Resource");
		XmlUtil.appendElement(propElement, ssa.getOriginalResource());
		
		for(IContract contract : app.getContracts())
		{
			if((contract instanceof IPhysicalContract) == false)
				continue;
			
			IPhysicalContract pc = (IPhysicalContract) contract; 
			Element contractElement = XmlUtil.addElement(root, "Contract");
			contractElement.setAttribute("Name", pc.getName());
			
			propElement = XmlUtil.addElement(contractElement, "Property");
			propElement.setAttribute("Name", "Config");
			XmlUtil.appendElement(propElement, pc.getConfigElement());
			
			propElement = XmlUtil.addElement(contractElement, "Property");
			propElement.setAttribute("Name", "Resource");
			XmlUtil.appendElement(propElement, pc.getResourceElement());
			
			propElement = XmlUtil.addElement(contractElement, "Property");
			propElement.setAttribute("Name", "Enabled");
			propElement.setTextContent(String.valueOf(pc.enabled()));
			
			propElement = XmlUtil.addElement(contractElement, "Property");
			propElement.setAttribute("Name", "DefaultContract");
			propElement.setTextContent(String.valueOf(pc.isDefaultContract()));
			
			IRecursivePackage rp = pc.listServices();
			// Passes the contract's name so the recursion keeps only packages and services that
			// belong to this contract.
			addRecursivePackage(contract.getName(), contractElement, rp);
		}
		return root;
	}
	
	/**
	 * Writes a Package element only when the package belongs to contractName, compared ignoring
	 * case. A package that belongs elsewhere is skipped together with its whole subtree. Services
	 * are filtered with a case-sensitive equals, so the two checks can disagree on case.
	 */
	private void addRecursivePackage(String contractName, Element element, IRecursivePackage rp)
	{
		PackageEntity pe = rp.getPackageEntity();

		if(contractName.equalsIgnoreCase(pe.getBelongContractName()) == false)
			return;
				
		Element packageElement = XmlUtil.addElement(element, "Package");
		packageElement.setAttribute("Name", pe.getName());
		
		for(IRecursivePackage sub : rp.getChildPackages())
			addRecursivePackage(contractName, packageElement, sub);
		
		for(ServiceEntity se : rp.getChildServices())
		{
			if(contractName.equals(se.getBelongContractName()) == false)
				continue;

			Element serviceElement = XmlUtil.addElement(packageElement, "Service");
			serviceElement.setAttribute("Name", se.getName()); 
			
			Element propElement = XmlUtil.addElement(serviceElement, "Property");
			propElement.setAttribute("Name", "Definition");
			XmlUtil.appendElement(propElement, se.getDefinition());
		}
	}
	
	/**
	 * Only the database flag is set here: no commit and no reload.
	 */
	public void setApplicationEnabled(String appName, boolean enabled)
	{
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.setApplicationEnabled(_connection, enabled);
	}
	
	/**
	 * Unlike setApplicationEnabled, this commits and then renews the whole application.
	 */
	public void setContractEnabled(String appName, String contractName, boolean enabled)
	{
		int contractid = ServerDAL.getContractID(_serverName, appName, contractName, _connection);
		ContractDAL dal = new ContractDAL(contractid);
		dal.setContractEnabled(_connection, enabled);
		
		DBConnectionProvider.commit(_connection);
		renewAppUpdateInfo(appName);
	}
	
	/**
	 * Combines loaded state with the deploy version that ApplicationDAL reads through the loaded
	 * application's id. Counts are summed over every contract without filtering by type. Example:
	 * contracts with 3 and 2 packages give a PackageCount of 5.
	 */
	public Element getApplicationInfo(String appName)
	{
		IApplication app = Server.getApplication(appName);
		if(app == null)
			throw new DSAServiceException("getApplicationInfo", "", "Application doesn't Exist : " + appName);
		
		SharedServiceApplication ssa = (SharedServiceApplication) app;
		int appid = ssa.getID();
		ApplicationDAL appDAL = new ApplicationDAL(appid);
		String version = appDAL.getDeployVersion();
		
		Element content = XmlUtil.createElement("Application");				
		XmlUtil.addElement(content, "Name", app.getName());
		XmlUtil.addElement(content, "Type", Server.SERVER_TYPE);
		XmlUtil.addElement(content, "UpdateInfo", app.getUpdateInfo());
		XmlUtil.addElement(content, "Available", String.valueOf(app.enabled()));
		XmlUtil.addElement(content, "DeployVersion", version);
		
		int packageCount = 0;
		int serviceCount = 0;
		int contractCount = 0;
		
		for(IContract contract : app.getContracts())
		{
			contractCount++;
			
			IRecursivePackage rp = contract.listServices();		
			packageCount += rp.getChildPackages(true).size();
			serviceCount += rp.getChildServices(true).size();
		}

		XmlUtil.addElement(content, "ContractCount", String.valueOf(contractCount));
		XmlUtil.addElement(content, "PackageCount", String.valueOf(packageCount));
		XmlUtil.addElement(content, "ServiceCount", String.valueOf(serviceCount));
		XmlUtil.addElement(content, "HasUpdate", String.valueOf(app.hasUpdate()));
		
		// A new formatter is made on each call. The timestamp uses the JVM default time zone and
		// keeps milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");		
		XmlUtil.addElement(content, "DateTime", sdf.format(Calendar.getInstance().getTime()));
		
		return content;
	}
	
	/**
	 * Counts come only from this contract's service tree, using the same recursive
	 * getChildPackages(true) and getChildServices(true) calls as getApplicationInfo.
	 */
	public Element getContractInfo(String appName, String contractName)
	{
		IApplication app = Server.getApplication(appName);
		if(app == null)
			throw new DSAServiceException("getContractInfo", "", "Application doesn't Exist : " + appName);
		
		IContract contract = app.getContract(contractName);
		if(contract == null)
			throw new DSAServiceException("getContractInfo", "", "Contract doesn't Exist : " + contractName);
		
		Element content = XmlUtil.createElement("Contract");		
		XmlUtil.addElement(content, "Name", contract.getName());
		XmlUtil.addElement(content, "Type", Server.SERVER_TYPE);
		XmlUtil.addElement(content, "UpdateInfo", contract.getUpdateInfo());
		XmlUtil.addElement(content, "Available", String.valueOf(contract.enabled()));
		
		IRecursivePackage rp = contract.listServices();		
		int packageCount = rp.getChildPackages(true).size();
		int serviceCount = rp.getChildServices(true).size();
		
		XmlUtil.addElement(content, "PackageCount", String.valueOf(packageCount));
		XmlUtil.addElement(content, "ServiceCount", String.valueOf(serviceCount));
		XmlUtil.addElement(content, "HasUpdate", String.valueOf(contract.hasUpdate()));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");		
		XmlUtil.addElement(content, "DateTime", sdf.format(Calendar.getInstance().getTime()));
		
		return content;
	}
	
	/**
	 * Application, contract, package and service counts come from the in-memory caches, not the
	 * database. Only the Database element queries the connection.
	 */
	public Element getServerInfo()
	{
		Element content = XmlUtil.createElement("Server");
		XmlUtil.addElement(content, "Name", Server.SERVER_NAME);
		XmlUtil.addElement(content, "Type", Server.SERVER_TYPE);
		XmlUtil.addElement(content, "Available", String.valueOf(Server.isAvailable()));
		XmlUtil.addElement(content, "ApplicationCount", String.valueOf(ApplicationCache.getApplications().size()));		
		XmlUtil.addElement(content, "ContractCount", String.valueOf(ContractCache.getContracts().size()));
		XmlUtil.addElement(content, "PackageCount", String.valueOf(SharedServiceCache.getPackageCount()));
		XmlUtil.addElement(content, "ServiceCount", String.valueOf(SharedServiceCache.getServiceCount()));
		XmlUtil.addElement(content, "DefaultEncoding", Charset.defaultCharset().displayName());
		
		Element dbElement = XmlUtil.addElement(content, "Database");
		
		try
		{
			Statement st = _connection.createStatement();
			ResultSet rs = st.executeQuery("select version() as v,current_timestamp as n");
			if(rs.next())
			{
				dbElement.setAttribute("Version", rs.getString("v"));
				
				Timestamp ts = rs.getTimestamp("n");
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(ts.getTime());
				
				dbElement.setAttribute("Time", Converter.toDateString(c.getTime()));				
			}
		}
		catch (SQLException ex)
		{
			// A query failure is written as the Database element's text instead of failing the
			// whole report.
			dbElement.setTextContent(ex.getMessage());
		}
		
		String svnDate = getSVNVersion(9);
		String svnVer = getSVNVersion(10);
		Element svnElement = XmlUtil.addElement(content, "SVN");
		svnElement.setAttribute("DateTime", svnDate);
		svnElement.setAttribute("Version", svnVer);
		
		XmlUtil.addElement(content, "DateTime", Converter.toDateString(Calendar.getInstance().getTime()));
		
		Element serverXmlElement = XmlUtil.addElement(content, "Property");
		serverXmlElement.setAttribute("Name", "ServerXml");
		Element sx = Server.getServerHandler().getServerXML(); 
		XmlUtil.appendElement(serverXmlElement, sx);
		
		return content;
	}
	
	/**
	 * Returns the line at zero-based index lineNumber, so 9 gives the tenth line. If the file is
	 * shorter it returns an empty string. It returns a message string instead of throwing when the
	 * folder or the entries file is missing or reading fails, and that message lands in the same
	 * attribute as a real value.
	 */
	private String getSVNVersion(int lineNumber)
	{
		String path = Path.combine(Server.SERVER_ROOT, ".svn");
		File dir = new File(path);
		if(dir.exists() == false)
			return "資料夾不存在 : " + dir.getAbsolutePath();
		
		File entityFile = null;
		
		// Scans the folder listing for a file named exactly "entries"; if none matches, entityFile
		// stays null.
		for(File file : dir.listFiles())
			if(file.getName().equals("entries"))
				entityFile = file;
		
		if(entityFile == null)
			return "查無 entries 檔" ;
		
		String ver = "";
		try
		{
			FileReader fr = new FileReader(entityFile);
			BufferedReader buf = new BufferedReader(fr);
			
			String s;
			int i=0;
			while ((s = buf.readLine()) != null)
			{
				if(i == lineNumber)
				{
					ver = s;
					break;
				}
				i++;
			}
			
			buf.close();
			fr.close();
		}
		catch(Exception ex)
		{
			return ex.getMessage();
		}
		
		return ver;
	}
	
	/**
	 * Both overloads read parameters straight through ServerDAL: one application's map, or all of
	 * them keyed by name.
	 */
	public AppParamMap getApplicationParams(String appName)
	{
		return ServerDAL.getAppParams(appName, _connection);
	}
	
	public HashMap<String, AppParamMap> getApplicationParams()
	{
		return ServerDAL.getAppParams(_connection);
	}

	/**
	 * Reloads ParamCache after saving, so later ParamCache.modify calls, such as those in
	 * testDefaultConnections, see the new values.
	 */
	public void setApplicationParams(String appName, AppParamMap params)
	{
		ServerDAL.setAppParams(appName, params, _connection);
		ParamCache.reload();
	}
	
	/**
	 * An empty source defaults to "shared". The target must be non-empty and not already loaded in
	 * Server. The existence check looks only at loaded applications, and this instance's
	 * connection is not passed to ServerDAL.
	 */
	public void cloneApplication(String from, String to)
	{
		if(from.isEmpty())
			from = "shared";
		
		if(to.isEmpty())
			throw new DSAServiceException(this, "000", "To 不可空白");

		IApplication app = Server.getApplication(to); 
		if(app != null)
			throw new DSAServiceException(this, "000", "Application 已存在 : " + to);
		
		ServerDAL.cloneApplication(from, to);
	}
	
	/**
	 * An empty source defaults to "shared", as in cloneApplication.
	 */
	public void syncApplicationSetup(String from)
	{
		if(from.isEmpty())
			from = "shared";
		
		ServerDAL.syncApplicationSetup(from);
	}
	
	public void reloadServer()
	{
		Server.update();
	}
	
	/**
	 * Builds one Application element per loaded application, keeping only appName when it is
	 * non-empty. Each element holds status properties for the application and for each contract,
	 * which is filtered the same way by contractName. Status "0" means the connection opened;
	 * "001" means the application has no DefaultConnection; "002" means a connection attempt
	 * failed. "003" and "004" are set without any connection attempt.
	 */
	public Element testDefaultConnections(String appName, String contractName)
	{
		Element rsp = XmlUtil.createElement("Response");

		
		for(IApplication app : Server.getServerHandler().listApplications())
		{			
			if(appName != null && appName.isEmpty() == false)
				if(app.getName().equals(appName) == false)
					continue;
			
			Element appElement = XmlUtil.addElement(rsp, "Application");
			appElement.setAttribute("Name", app.getName());
			
			SharedServiceApplication ssa = (SharedServiceApplication) app;
			
			String configString = ssa.getConfigString();
			// The raw config string is passed through ParamCache.modify with the application id
			// before it is parsed, so the DefaultConnection tested is the rewritten one.
			configString = ParamCache.modify(ssa.getID(), configString);			
			Element config = XmlHelper.parseXml(configString);
			Element appDefaultConnectionInfo = XmlUtil.selectElement(config, "DefaultConnection");
			if(appDefaultConnectionInfo == null)
				setResult(appElement, "001", "未設定DefaultConnection", null);
			else
				testConnection(appDefaultConnectionInfo, appElement);

			for(IContract contract : ssa.getContracts())
			{
				if(contractName != null && contractName.isEmpty() == false)
					if(contract.getName().equals(contractName) == false)
						continue;
				
				Element contractElement = XmlUtil.addElement(appElement, "Contract");
				contractElement.setAttribute("Name", contract.getName());
				
				SharedServiceContract c = (SharedServiceContract) contract;
				Element contractConfig = c.getConfigElement();
				Element contractDefConInfo = XmlUtil.selectElement(contractConfig, "DefaultConnection");
				// Decision per contract: if neither level has a DefaultConnection the result is
				// 003. If only the application has one, the result is 004 and nothing more is
				// tested. If the contract has its own, it is rewritten and tested.
				if(appDefaultConnectionInfo == null && contractDefConInfo == null)
				{
					setResult(contractElement, "003", "Application 與 Contract 皆未指定 DefaultConnection", null);
				}
				else if(appDefaultConnectionInfo != null && contractDefConInfo == null)
				{
					setResult(contractElement, "004", "Contract 繼承 Application DefaultConnection", null);
				}
				else if(contractDefConInfo != null)
				{
					// The contract's element is rewritten here. The application's connection info
					// was already rewritten as a string before parsing.
					contractDefConInfo = ParamCache.modify(ssa.getID(), contractDefConInfo);
					testConnection(contractDefConInfo, contractElement);
				}
			}
		}
		return rsp;
	}
	
	/**
	 * Opens a connection from the info and closes it right away. Only DSAServerException is
	 * caught, so any other runtime exception aborts the whole report. The ConnectionInfo property
	 * is added in both outcomes.
	 */
	private void testConnection(Element conInfo, Element targetElement)
	{
		try
		{
			Connection connection = ConnectionUtil.createConnection(conInfo, "dsa.user@mail.example");
			setResult(targetElement, "0", "DefaultConnection OK", null);
			ConnectionUtil.closeConnection(connection);
		}
		catch(DSAServerException ex)
		{
			setResult(targetElement, "002", "DefaultConnection設定無效", ex);
		}
		
		addProperty(targetElement, "ConnectionInfo", conInfo);
	}
	
	/**
	 * Status and Message are added as plain text. An exception's status message goes into a CDATA
	 * section.
	 */
	private void setResult(Element targetElement, String status, String message, DSAServerException ex)
	{
		addProperty(targetElement, "Status", status, false);
		addProperty(targetElement, "Message", message, false);
		
		if(ex != null)
		{
			String exception = ex.getStatusMessage();
			addProperty(targetElement, "Exception", exception, true);
		}
	}
	
	/**
	 * Appends a Property child whose Name attribute is propertyName. The value is held as CDATA or
	 * as plain text depending on the flag.
	 */
	private Element addProperty(Element targetElement, String propertyName, String value, boolean cdata)
	{
		Element e;
		if(cdata)
			e = XmlUtil.addCDATASection(targetElement, "Property", value);
		else
			e = XmlUtil.addElement(targetElement, "Property", value);
		
		e.setAttribute("Name", propertyName);
		
		return e;
	}
	
	/**
	 * Appends the given element under a new Property child instead of text.
	 */
	private Element addProperty(Element targetElement, String propertyName, Element innerXml)
	{
		Element e = XmlUtil.addElement(targetElement, "Property");
		XmlUtil.appendElement(e, innerXml);
		e.setAttribute("Name", propertyName);
		
		return e;		
	}

	/**
	 * Like setApplicationEnabled, this only writes through ApplicationDAL: no commit and no reload
	 * here.
	 */
	@Override
	public void setApplicationExpiredDate(String appName, Date expiredDate)
	{
		int appid = ServerDAL.getApplicationID(_serverName, appName, _connection);
		ApplicationDAL dal = new ApplicationDAL(appid);
		dal.setApplicationExpiredDate(_connection, expiredDate);		
	}

	/**
	 * Fetches the pair from the server handler and returns the element that
	 * KeyPairUtil.genPrivKeyElement builds from it.
	 */
	@Override
	public Element getContractKeyPair(String appName, String contractName)
	{
		// 取得Contract的公鑰與私鑰
		KeyPair keys = Server.getServerHandler().getContractKeyPair(appName, contractName);

		// 產生公鑰與私鑰的XML
		return KeyPairUtil.genPrivKeyElement(keys);
	}
	
	/**
	 * The parameter name under which setContractKeyPair stores the serialized key-pair XML for a
	 * contract.
	 */
	final String KEY_PARAM_NAME = "RSAKeyPair";
	
	/**
	 * Serializes the element to a string and stores it as a contract parameter through the server
	 * handler. The element is not checked here.
	 */
	@Override
	public void setContractKeyPair(String appName, String contractName, Element keyPairElement)
	{
		String context = XmlHelper.convertToString(keyPairElement);		
		Server.getServerHandler().setContractParam(appName, contractName, KEY_PARAM_NAME, context);
	}	
}
