/*
 * Reads and updates the application row and its contract rows for one application id, which is
 * fixed at construction. Almost every method works on a Connection passed in by the caller and
 * never opens or closes it. getDeployVersion is the exception: it borrows a connection from the
 * server handler and hands it back in a finally block. Contract lookups by name go through
 * getContractID, which throws when no row matches. Deletes remove service and package rows before
 * the contract rows they point to, and most write methods wrap SQLException in
 * DSAServiceException.
 */
package ischool.dsa.sharedservices.dal;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.manager.server.ContractEntity;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceApplication;
import ischool.dsa.sharedservices.SharedServiceContract;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.database.DBOperatorFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class ApplicationDAL {
	/**
	 * Every query filters on this id, through application.id or contract.ref_application_id.
	 */
	private int _appID;

	public ApplicationDAL(int applicationID) {
		_appID = applicationID;
	}

	/**
	 * Returns an empty map when the application has no contracts; the map is keyed by contract
	 * name, so a later row with the same name replaces an earlier one. SQLException is thrown to
	 * the caller unwrapped.
	 */
	public HashMap<String, IContract> getContracts(Connection connection) throws SQLException {
		String sql = "select * from contract where ref_application_id=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, _appID);
		ResultSet rs = ps.executeQuery();

		HashMap<String, IContract> list = new HashMap<String, IContract>();
		while (rs.next()) {
			int id = rs.getInt("id");
			String name = rs.getString("name");
			String updateInfo = rs.getString("update_info");
			String config = rs.getString("config");
			String resource = rs.getString("resource");
			boolean defaultContract = rs.getBoolean("app_default");
			boolean enabled = rs.getBoolean("enabled");
			SharedServiceContract contract = new SharedServiceContract(id, name, updateInfo, config, resource, defaultContract, enabled);
			list.put(contract.getName(), contract);
		}
		rs.close();
		ps.close();
		return list;
	}

	/**
	 * The insert itself is done by DBOperatorFactory, with _appID as the owning application; its
	 * SQLException is rethrown as DSAServiceException.
	 */
	public void createContract(Connection connection, String contractName, String config, String resource, boolean isDefaultContract, boolean enabled) {
		try {
			DBOperatorFactory.newInstance().createContract(connection, _appID, contractName, config, resource, isDefaultContract, enabled);
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException(this, "", "Create Application occured a SQLException.", ex);
		}
	}

	/** 建立Contract
	 */
	public void createContract(Connection connection, String contractName, Element config, Element resource, boolean isDefaultContract, boolean enabled) {
		// A null element is replaced by an empty root element, so the String overload always
		// receives non-null XML text from this path.
		String configStr = "<Config />";
		String resourceStr = "<Resources/>";
		if (config != null) {
			configStr = XmlHelper.convertToString(config);
		}
		if (resource != null) {
			resourceStr = XmlHelper.convertToString(resource);
		}
		createContract(connection, contractName, configStr, resourceStr, isDefaultContract, enabled);
	}

	/**
	 * Returns null when no application row has this id; otherwise the first matching row supplies
	 * the fields.
	 */
	public SharedServiceApplication buildNewApplication(Connection connection) throws SQLException {
		String sql = "select * from application where id=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, _appID);
		ResultSet rs = ps.executeQuery();
		SharedServiceApplication app = null;
		if (rs.next()) {
			String updateInfo = rs.getString("update_info");
			String name = rs.getString("name");
			String config = rs.getString("config");
			String resource = rs.getString("resource");
			boolean enabled = rs.getBoolean("enabled");

			// The JDBC date is passed through Converter before it reaches the
			// SharedServiceApplication constructor.
			Date d = rs.getDate("expired_date");
			java.util.Date expiredDate = Converter.toSqlDate(d);
			app = new SharedServiceApplication(_appID, name, config, resource, updateInfo, enabled, expiredDate);
		}
		rs.close();
		ps.close();
		return app;
	}

	public int getContractID(String contractName, Connection connection) {
		int id = -1;
		try {
			// The join limits the match to contracts of this application, so two applications may
			// each own a contract with the same name.
			String sql = "select contract.id from contract inner join application on contract.ref_application_id=application.id where contract.name=? and application.id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, contractName);
			ps.setInt(2, _appID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				id = rs.getInt("id");
			}
			rs.close();
			ps.close();
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.getContractID", "", "Get Application ID occured a SQLException.", ex);
		}
		// -1 stays only when no row matched; for example, asking for "X" when this application has
		// no contract "X" throws "Contract Not Exist :X", so callers never receive -1.
		if (id == -1) {
			throw new DSAServiceException("ApplicationDAL.getContractID", "", "Contract Not Exist :" + contractName);
		}
		return id;
	}

	public void removeContract(String contractName, Connection connection) {
		try {
			// A missing name throws DSAServiceException from getContractID before any delete runs;
			// it is not a SQLException, so the catch below passes it through unchanged.
			int contractid = getContractID(contractName, connection);
			// 移除Contract中的Service
			String sql = "delete from service where ref_contract_id=?";
			// Services go first, then packages, and the contract row last, so no deleted contract
			// id is left referenced through ref_contract_id.
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, contractid);
			ps.executeUpdate();
			ps.close();
			// 移除Contract中的Package
			sql = "delete from package where ref_contract_id=?";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, contractid);
			ps.executeUpdate();
			ps.close();
			// 移除Contract
			sql = "delete from contract where id=?";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, contractid);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.removeContract", "", "Remove Contract occured a SQLException.", ex);
		}
	}

	public void setContractConfig(Connection connection, String contractName, Element config) {
		try {
			// Matches by name rather than through getContractID, so an unknown name updates zero
			// rows and raises no error.
			String configStr = "<Config/>";
			if (config != null) {
				configStr = XmlHelper.convertToString(config);
			}
			// 設定Config
			String sql = "update contract set config=? where name=? and ref_application_id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, configStr);
			ps.setString(2, contractName);
			ps.setInt(3, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setContractConfig", "", "Set Contract Config occured a SQLException.", ex);
		}
	}

	public void setApplicationEnabled(Connection connection, boolean enabled) {
		try {
			// 設定Enabled
			String sql = "update application set enabled=? where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setBoolean(1, enabled);
			ps.setInt(2, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setApplicationEnabled", "", "Set Application Enabled occured a SQLException.", ex);
		}
	}

	public void renameContract(Connection connection, String oldName, String newName) {
		try {
			// Throws before the update if oldName is not a contract of this application.
			int contractid = getContractID(oldName, connection);
			// 設定Name
			String sql = "update contract set name=? where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, newName);
			ps.setInt(2, contractid);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setContractConfig", "", "Set Contract Config occured a SQLException.", ex);
		}
	}

	/**
	 * 修改Config資訊
	 */
	public void setApplicationConfig(Element config, Connection connection) {
		try {
			String configStr = "<Config/>";
			if (config != null) {
				configStr = XmlHelper.convertToString(config);
			}

			// 設定Config
			String sql = "update application set config=? where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, configStr);
			ps.setInt(2, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setApplicationConfig", "", "Set Application Config occured a SQLException.", ex);
		}
	}

	/**
	 * 設定Default Contract
	 */
	public void setDefaultContract(String contractName, Connection connection) {
		// getContractID throws when the name is unknown, so both updates below run only for an
		// existing contract.
		int contractid = getContractID(contractName, connection);
		if (contractid == -1) {
			throw new DSAServerException(DSStatus.ServiceNotFound("Can't find Contract : " + contractName));
		}
		try {
			// 關閉原本的Default Contract
			String sql = "update contract set app_default=false where ref_application_id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, _appID);
			ps.executeUpdate();
			ps.close();
			// 設定新的Default Contract
			sql = "update contract set app_default=true where id=?";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, contractid);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setDefaultContract", "", "Set Default Contract occured a SQLException.", ex);
		}
	}

	/**
	 * 修改Contract Resource資訊
	 */
	public void setContractResource(Connection connection, String contractName, Element resource) {
		try {
			// Like setContractConfig, an unknown contract name changes no rows and is not
			// reported.
			String resourceStr = "<Resources/>";
			if (resource != null) {
				resourceStr = XmlHelper.convertToString(resource);
			}
			// 設定Resource
			String sql = "update contract set resource=? where name=? and ref_application_id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, resourceStr);
			ps.setString(2, contractName);
			ps.setInt(3, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setContractResource", "", "Set Contract Resource occured a SQLException.", ex);
		}
	}

	public void setApplicationResource(Element resource, Connection connection) {
		try {
			// A null element stores an empty Resources root instead of SQL NULL.
			String resourceStr = "<Resources/>";
			if (resource != null) {
				resourceStr = XmlHelper.convertToString(resource);
			}
			// 設定Resource
			String sql = "update application set resource=? where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, resourceStr);
			ps.setInt(2, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setApplicationConfig", "", "Set Application Resource occured a SQLException.", ex);
		}
	}

	/**
	 * 設定Application All Contacts
	 */
	public void setContracts(List<ContractEntity> contracts, Connection connection) {
		try {
			// Clear Service
			String sql = "delete from service where ref_contract_id in (select id from contract where ref_application_id=?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, _appID);
			ps.executeUpdate();
			ps.close();
			// Clear Packages
			sql = "delete from package where ref_contract_id in (select id from contract where ref_application_id=?)";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, _appID);
			ps.executeUpdate();
			ps.close();
			// Clear Contracts
			sql = "delete from contract where ref_application_id=?";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, _appID);
			ps.executeUpdate();
			ps.close();
			// Insert Contracts
			for (ContractEntity entity : contracts) {
				String contractName = entity.getName();
				String config = entity.getConfig();
				String resource = entity.getResource();
				boolean isDefaultContract = entity.isDefaultContract();
				boolean enabled = entity.enabled();
				// Uses the String overload, so the entity's config and resource text are passed
				// through without the null defaults of the Element overload.
				createContract(connection, contractName, config, resource, isDefaultContract, enabled);
			}
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setContracts", "", "Set Contracts occured a SQLException.", ex);
		}
	}

	public void setDeployVersion(String version, Connection connection) {
		try {
			// 設定Application over DS的Version
			String sql = "update application set deploy_version=? where ref_server_id=(select ref_server_id from application where id=?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, version);
			ps.setInt(2, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setDeployVersion", "", "Set Deploy Version occured a SQLException.", ex);
		}
	}

	public String getDeployVersion() {
		String version = "";
		// The label of class name plus method name identifies this borrower to the server handler.
		Connection connection = Server.getServerHandler().getServerConnection(this.getClass().getName() + ".getDeployVersion");
		try {
			String sql = "select deploy_version from application where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, _appID);
			ResultSet rs = ps.executeQuery();
			// Returns "" when no row exists; a SQL NULL column makes getString return null, which
			// is returned as is.
			if (rs.next()) {
				version = rs.getString("deploy_version");
			}
			rs.close();
			ps.close();
		}
		catch (SQLException ex) {
			// The connection error is reported and "" returned; the finally block still closes the
			// connection.
			Server.getServerHandler().onServerConnectionError(connection);
			return "";
		}
		finally {
			Server.getServerHandler().closeServerConnection(connection);
		}
		return version;
	}

	public void setApplicationExpiredDate(Connection connection, java.util.Date expiredDate) {
		try {
			// 設定Expired Date
			String sql = "update application set expired_date=? where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			// A null date clears the column by writing SQL NULL of type DATE.
			if (expiredDate == null) {
				ps.setNull(1, java.sql.Types.DATE);
			}
			else {
				// The Calendar round trip keeps the same instant in milliseconds, and
				// java.sql.Date carries it to the DATE column.
				Calendar c = Calendar.getInstance();
				c.setTime(expiredDate);
				Date d = new Date(c.getTimeInMillis());
				ps.setDate(1, d);
			}

			ps.setInt(2, _appID);
			ps.executeUpdate();
			ps.close();
			return;
		}
		catch (SQLException ex) {
			throw new DSAServiceException("ApplicationDAL.setApplicationEnabled", "", "Set Application Enabled occured a SQLException.", ex);
		}
	}

}
