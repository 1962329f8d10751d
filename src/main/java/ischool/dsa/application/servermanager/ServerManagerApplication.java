/*
 * Provides the built-in "manager" application. It holds a fixed list of two contracts, the server
 * manager contract and an info contract, and answers contract lookups from that list. Most other
 * members return fixed values. The DSNS name is kept in a field guarded by the instance lock.
 * getApplicationName loads it lazily from the application parameters read over a server
 * connection, and setApplicationName writes it back. Both close their connection in a finally
 * block.
 */
package ischool.dsa.application.servermanager;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.contract.info.InfoContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.manager.DSManagerProvider;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.IServerManager;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class ServerManagerApplication implements IApplication {
	
	/**
	 * ServerManagerContract is added first and reports itself as default, so an empty-name lookup
	 * returns it at the first step. In that branch each entry reached is cast to
	 * IPhysicalContract.
	 */
	private ArrayList<IContract> _contracts;
	/**
	 * Null means not yet loaded. After a successful load it holds the stored name, or "" when none
	 * is stored, so the database is read once. If the load fails it stays null and the next call
	 * tries again.
	 */
	private String _dsnsName;
	
	public ServerManagerApplication() {
		_contracts = new ArrayList<IContract>();
		_contracts.add(new ServerManagerContract());
		_contracts.add(new InfoContract(this.getName()));
	}

	@Override
	public IContract getContract(String contractName) {
		// Trimming makes a blank name such as "  " select the default contract. A null name throws
		// NullPointerException here.
		contractName = contractName.trim();
		if (contractName.equalsIgnoreCase("")) {
			for (IContract contract : _contracts) {
				IPhysicalContract pc = (IPhysicalContract) contract;
				if (pc.isDefaultContract()) {
					return contract;
				}
			}
			// Reached only when no contract reports itself as default. The list size is appended
			// to the message, for example "...default contract.2".
			throw new DSAServerException(DSStatus
					.InvalidConfigFile("Application isn't assigned a default contract."
							+ _contracts.size()));
		} else {
			for (IContract contract : _contracts) {
				// After trimming, the match on the name is case-sensitive: "sm" returns
				// ServerManagerContract, but "SM" returns null.
				if (contract.getName().equals(contractName))
					return contract;
			}
			return null;
		}
	}

	@Override
	public List<IContract> getContracts() {
		// The internal list itself is returned, so callers that change it change this
		// application's contracts.
		return _contracts;
	}

	@Override
	public String getName() {
		return "manager";
	}

	@Override
	public Element getResourceElement() {
		return null;
	}

	@Override
	public IResourceProvider getResources() {
		return null;
	}

	@Override
	public boolean hasUpdate() {
		return false;
	}

	@Override
	public Connection newDefaultConnection() {
		// The request is tagged with the class name plus ".newDefaultConnection" for the server
		// handler.
		return Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public void update() {

	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public String getUpdateInfo() {
		return "";
	}

	@Override
	public boolean allowUDS() {
		return false;
	}

	@Override
	public boolean allowUDT() {
		return false;
	}

	@Override
	public Connection newDefaultConnection(boolean throwException) {
		// The throwException flag is not used; this behaves like the no-argument overload.
		return Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".newDefaultConnection");
	}

	@Override
	public boolean expired() {
		return false;
	}

	@Override
	public Date getExpiredDate() {
		return null;
	}

	@Override
	public synchronized String getApplicationName() {
		if (_dsnsName == null) {
			Connection conn = Server.getServerHandler().getServerConnection(
					this.getClass().getName() + ".getApplicationName");
			try {
				_dsnsName = getDsnsNameFromDB(conn);
			} catch (Exception e) {
				// On failure the field stays null, so this call returns null. The connection is
				// still closed in finally.
				Server.getServerHandler().onServerConnectionError(conn);
			} finally {
				Server.getServerHandler().closeServerConnection(conn);
			}
		}
		return _dsnsName;
	}

	@Override
	public synchronized void setApplicationName(String dsns) {
		// The field changes before the write is attempted, so if persistence fails the new name is
		// still held in memory while the exception propagates.
		_dsnsName = dsns;
		Connection conn = Server.getServerHandler().getServerConnection(
				this.getClass().getName() + ".setApplicationName");
		try {
			IServerManager sm = DSManagerProvider.createServerManager(conn);
			// The current parameters are read first so that only the dsns_name entry is replaced
			// when they are saved back.
			AppParamMap apm = sm.getApplicationParams(this.getName());
			apm.put(IApplication.APP_DSNS_PARAM_NAME, _dsnsName);
			sm.setApplicationParams(this.getName(), apm);
		} catch (Exception e) {
			Server.getServerHandler().onServerConnectionError(conn);
			throw new DSAServerException(DSStatus
					.UnhandledException("Application DSNS Name setup error"), e);
		} finally {
			Server.getServerHandler().closeServerConnection(conn);
		}

	}
	
	/**
	 * 取得 Application 註解. 
	 */
	@Override
	public synchronized String getComment() {
		return "DSA Server Manager Application.";
	}
	
	private String getDsnsNameFromDB(Connection conn) {
		IServerManager sm = DSManagerProvider.createServerManager(conn);
		AppParamMap apm = sm.getApplicationParams(this.getName());
		// A missing map and a missing key both give "", which the caller caches.
		if (apm == null || !apm.containsKey(IApplication.APP_DSNS_PARAM_NAME))
			return "";
		return apm.get(IApplication.APP_DSNS_PARAM_NAME);
	}
}
