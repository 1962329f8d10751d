package ischool.dsa.sharedservices.dal;

import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.PackageNameParser;
import ischool.dsa.utility.ServiceNameParser;
import ischool.dsa.utility.SqlHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dawn System Contract Data Access Layer.
 * 
 */
public class ContractDAL {
	private int _contractID;
	private String _serverName;

	public ContractDAL(int contractID) {
		_contractID = contractID;
		_serverName = Server.SERVER_NAME;
	}

	public ContractDAL(String serverName, int contractID) {
		_contractID = contractID;
		_serverName = serverName;
	}

	/**
	 * Get the <code>PackageEntity</code> object of the specified package.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * @param packageName
	 *            Package full name.
	 * @return PackageEntity object, or null if not found.
	 */
	public PackageEntity getPackageEntity(Connection connection, String packageName) throws SQLException {
		PackageEntity entity = null;
		String sql = "select * from package where ref_contract_id=? and full_name=?";

		PreparedStatement st = connection.prepareStatement(sql);
		st.setInt(1, this._contractID);
		st.setString(2, packageName);

		ResultSet rs = st.executeQuery();
		if (rs.next())
			entity = new PackageEntity(rs.getString("name"), rs.getString("full_name"), rs.getString("definition"));
		st.close();
		return entity;
	}

	/**
	 * Get the <code>ServiceEntity</code> object of the specified service.
	 * 
	 * @param connection
	 *            SQL Connection.
	 * @param serviceName
	 *            Service full name.
	 * @return ServiceEntity object, or null if not found.
	 */
	public ServiceEntity getServiceEntity(Connection connection, String serviceName) throws SQLException {
		ServiceEntity entity = null;
		ServiceNameParser parser = new ServiceNameParser(serviceName);

		String sql = "select * from service where ref_contract_id=? and full_name=?";

		PreparedStatement st = connection.prepareStatement(sql);
		st.setInt(1, this._contractID);
		st.setString(2, parser.getFullname());

		ResultSet rs = st.executeQuery();
		if (rs.next())
			entity = new ServiceEntity(rs.getString("name"), rs.getString("full_name"), rs.getString("definition"));
		st.close();
		return entity;
	}

	/**
	 * Get all package and service definitions, return as a RecursivePackage instance.
	 * 
	 * @param connection
	 *            A SQL Connection.
	 * @param packageName
	 *            The name of package.
	 * @return RecursivePackage instance.
	 */
	public IRecursivePackage getRecursivePackage(Connection connection, String packageName) throws SQLException {
		PackageHandler handler = new PackageHandler();

		// Package
		String packageSQL = "select * from package where ref_contract_id=? and (full_name=? or full_name like ?)";
		// Service
		String serviceSQL = "select * from service where ref_contract_id=? and full_name like ? ";

		// The package itself and all its descendants
		PreparedStatement ps = connection.prepareStatement(packageSQL);
		ps.setInt(1, this._contractID);
		ps.setString(2, packageName);
		ps.setString(3, packageName + ".%");

		ResultSet packageRs = ps.executeQuery();

		while (packageRs.next()) {
			String name = packageRs.getString("name");
			String fullName = packageRs.getString("full_name");
			String definition = packageRs.getString("definition");
			PackageEntity packageEntity = new PackageEntity(name, fullName, definition);
			handler.addPackage(packageEntity);
		}
		ps.close();

		PreparedStatement st = connection.prepareStatement(serviceSQL);
		st.setInt(1, this._contractID);
		st.setString(2, packageName + ".%");

		ResultSet serviceRs = st.executeQuery();

		while (serviceRs.next()) {
			String name = serviceRs.getString("name");
			String fullName = serviceRs.getString("full_name");
			String file = serviceRs.getString("file");
			ServiceEntity serviceEntity = new ServiceEntity(name, fullName, file);
			handler.addService(serviceEntity);
		}
		st.close();
		// Create a new recursive package
		return handler.createRecursivePackage(packageName);
	}

	/**
	 * Set whether the specific contract is enabled.
	 * 
	 * @param connection
	 *            SQL Connection.
	 * @param enabled
	 *            New enabled state.
	 */
	public void setContractEnabled(Connection connection, boolean enabled) {

		try {
			String sql = "update contract set enabled=? where id=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setBoolean(1, enabled);
			ps.setInt(2, this._contractID);

			ps.executeUpdate();
			ps.close();

		}
		catch (SQLException ex) {
			throw new DSAServiceException("ContractDAL.setContractEnabled", "", "Set Contract Enabled occured a SQLException.", ex);
		}
	}

	/**
	 * Get all package and service definitions, return as a RecursivePackage instance.
	 * 
	 * @param connection
	 *            A SQL Connection.
	 * @return RecursivePackage instance.
	 */
	public IRecursivePackage getRecursivePackage(Connection connection) throws SQLException {
		PackageHandler handler = new PackageHandler();

		// Package
		String packageSQL = "select * from package where ref_contract_id=?";
		// Service
		String serviceSQL = "select * from service where ref_contract_id=?";

		PreparedStatement packageStatement = connection.prepareStatement(packageSQL);
		packageStatement.setInt(1, this._contractID);

		ResultSet packageRs = packageStatement.executeQuery();

		while (packageRs.next()) {
			String name = packageRs.getString("name");
			String fullName = packageRs.getString("full_name");
			String definition = packageRs.getString("definition");
			PackageEntity packageEntity = new PackageEntity(name, fullName, definition);
			handler.addPackage(packageEntity);
		}
		packageStatement.close();

		PreparedStatement serviceStatement = connection.prepareStatement(serviceSQL);
		serviceStatement.setInt(1, this._contractID);

		ResultSet serviceRs = serviceStatement.executeQuery();

		while (serviceRs.next()) {
			String name = serviceRs.getString("name");
			String fullName = serviceRs.getString("full_name");
			String file = serviceRs.getString("file");
			ServiceEntity serviceEntity = new ServiceEntity(name, fullName, file);
			handler.addService(serviceEntity);
		}
		serviceStatement.close();
		return handler.createRecursivePackage();
	}

	/**
	 * Get the ID of specified package.
	 * 
	 * @param connection
	 *            SQL connection.
	 * @param packageName
	 *            Full package name.
	 * @return Package ID, or -1 if not found.
	 */
	public int getPackageID(Connection connection, String packageName) throws SQLException {
		if (packageName.equals(""))
			packageName = ".";
		int id = -1;

		String sql = "select id from package where ref_contract_id=? and full_name=?";

		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);
		ps.setString(2, packageName);

		ResultSet rs = ps.executeQuery();
		if (rs.next())
			id = rs.getInt("id");
		ps.close();

		return id;
	}

	/**
	 * Determine if the current contract contains the specified package.
	 * 
	 * @param connection
	 *            SQL connection.
	 * @param packageName
	 *            Full package name.
	 * @return True if present.
	 */
	public boolean containsPackage(Connection connection, String packageName) throws SQLException {
		if (getPackageID(connection, packageName) != -1)
			return true;
		return false;
	}

	/**
	 * Add a package to the current contract.
	 * 
	 * @param connection
	 *            SQL connection.
	 * @param packageName
	 *            Full package name, including the name.
	 * @param definition
	 *            Package definition element, can be null.
	 */
	public void addPackage(Connection connection, String packageName, Element definition) {
		PackageNameParser pnp = new PackageNameParser(packageName);

		try {
			String sql = "insert into package(name,full_name,ref_contract_id,definition) values(?,?,?,?)";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, pnp.getName());
			ps.setString(2, pnp.getFullname());
			ps.setInt(3, this._contractID);
			if (definition == null)
				ps.setNull(4, Types.VARCHAR);
			else
				ps.setString(4, XmlHelper.convertToString(definition));

			ps.executeUpdate();
			ps.close();

		}
		catch (SQLException ex) {
			throw new DSAServerException(DSStatus.UnhandledException("ContractDAL.addPackage occured a SQLException"), ex);
		}
	}

	/**
	 * Get the ID of specified service.
	 * 
	 * @param connection
	 *            An SQL Connection.
	 * @param serviceName
	 *            Full service name.
	 * @return Service ID, or -1 if not found.
	 */
	public int getServiceID(Connection connection, String serviceName) throws SQLException {
		int id = -1;

		String sql = "select id from service where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);
		ps.setString(2, serviceName);

		ResultSet rs = ps.executeQuery();
		if (rs.next())
			id = rs.getInt("id");
		ps.close();

		return id;
	}

	/**
	 * Determine if the specified service exists.
	 * 
	 * @param connection
	 *            SQL connection.
	 * @param serviceName
	 *            Full service name.
	 * @return True if present.
	 */
	public boolean containsService(Connection connection, String serviceName) throws SQLException {
		if (getServiceID(connection, serviceName) != -1)
			return true;
		return false;
	}

	/**
	 * Add a service to the current contract.
	 * 
	 * @param connection
	 *            SQL Connection.
	 * @param serviceName
	 *            Full service name, including the name.
	 * @param definition
	 *            Service definition element, can be null.
	 */
	public void addService(Connection connection, String serviceName, Element definition) {
		ServiceNameParser pnp = new ServiceNameParser(serviceName);
		try {
			String defStr = "<Definition/>";

			if (definition != null)
				defStr = XmlHelper.convertToString(definition);

			String sql = "insert into service(name,full_name,definition,ref_contract_id) values (?,?,?,?);";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, pnp.getName());
			ps.setString(2, pnp.getFullname());
			ps.setString(3, defStr);
			ps.setInt(4, this._contractID);
			ps.executeUpdate();
			ps.close();

		}
		catch (SQLException ex) {
			throw new DSAServerException(DSStatus.UnhandledException("ContractDAL.addService occured a SQLException."), ex);
		}
	}

	/**
	 * Copy a recursive package with all its services and sub packages into the target package.
	 * 
	 * @param connection
	 *            SQL Connection
	 * @param rp
	 *            Package to copy.
	 * @param targetPackageName
	 *            Target package full name, empty or "." for the root.
	 * @param overwrite
	 *            Indicate whether to overwrite the same service.
	 */
	public void copySinglePackage(Connection connection, IRecursivePackage rp, String targetPackageName, boolean overwrite) throws SQLException {

		Boolean isRoot = targetPackageName.equals("") || targetPackageName.equals(".");
		PackageEntity targetPackge = this.getPackageEntity(connection, targetPackageName);

		if (targetPackge == null && !isRoot) {
			// Create a new package
			this.addPackage(connection, targetPackageName, null);
			targetPackge = this.getPackageEntity(connection, targetPackageName);
		}

		PreparedStatement updateStatement = connection.prepareStatement(
				"update service set definition=? where server_name=? and ref_contract_id=? and full_name=?");
		PreparedStatement insertStatement = connection.prepareStatement(
				"insert into service (name,full_name,file,ref_contract_id) values (?,?,?,?)");
		// Copy all child service to new package
		for (ServiceEntity childService : rp.getChildServices()) {
			String newServiceFullname = isRoot ? childService.getName() : targetPackageName + "." + childService.getName();
			String file = XmlHelper.convertToString(childService.getDefinition(), true);
			ServiceEntity service = this.getServiceEntity(connection, newServiceFullname);

			// Determine if need to override same
			if (service == null || overwrite) {

				// Overwrite same service
				if (service != null && overwrite) {
					updateStatement.setString(1, file);
					updateStatement.setString(2, this._serverName);
					updateStatement.setInt(3, this._contractID);
					updateStatement.setString(4, service.getFullName());
					updateStatement.addBatch();
				}
				else
				{
					insertStatement.setString(1, childService.getName());
					insertStatement.setString(2, newServiceFullname);
					insertStatement.setString(3, file);
					insertStatement.setInt(4, this._contractID);
					insertStatement.addBatch();
				}
			}
		}

		// Copy all child packages to new package
		for (IRecursivePackage subPackage : rp.getChildPackages()) {

			String newPackageName = subPackage.getPackageEntity().getName();
			String newPackageFullName = "";

			if (isRoot)
				newPackageFullName = newPackageName;
			else
				newPackageFullName = targetPackageName + "." + newPackageName;
			copySinglePackage(connection, subPackage, newPackageFullName, overwrite);
		}
		updateStatement.executeBatch();
		insertStatement.executeBatch();
		updateStatement.close();
		insertStatement.close();
	}

	/**
	 * Copy a single service to the target service name, and determined whether to overwrite the existing service.
	 * 
	 * @param connection
	 *            SQL connection.
	 * @param fromServiceName
	 *            Copy from service name.
	 * @param toServiceName
	 *            Copy to service name.
	 * @param overwrite
	 *            Indicate whether to overwrite the same service.
	 */
	public void copyService(Connection connection, String fromServiceName, String toServiceName, boolean overwrite) throws SQLException {

		ServiceEntity fromService = this.getServiceEntity(connection, fromServiceName);
		ServiceEntity toService = this.getServiceEntity(connection, toServiceName);

		if (fromService == null)
			throw new DSAServiceException(this, "1", "Service doesn't exist.");

		// Overwrite the same service
		if (overwrite && toService != null) {

			String sql = "update service set definition=? where full_name=? and ref_contract_id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, fromService.getDefinitionString());
			ps.setString(2, toService.getFullName());
			ps.setInt(3, this._contractID);
			ps.executeUpdate();
			ps.close();

		}
		else {

			ServiceNameParser nameParser = new ServiceNameParser(toServiceName);
			String packageName = nameParser.getPackageFullname();

			// Insert the target package.
			if (!this.containsPackage(connection, packageName))
				this.addPackage(connection, packageName, null);

			String sql = "insert into service (name,full_name,definition,ref_contract_id) values (?,?,?,?);";

			PreparedStatement st = connection.prepareStatement(sql);
			st.setString(1, nameParser.getName());
			st.setString(2, nameParser.getFullname());
			st.setString(3, fromService.getDefinitionString());
			st.setInt(4, this._contractID);

			st.executeUpdate();
			st.close();
		}
	}

	/**
	 * Delete a specific package and all its services.
	 * 
	 * @param connection
	 *            SQL Connection.
	 * @param packageName
	 *            Name of package to remove.
	 */
	public void deletePackage(Connection connection, String packageName) {
		String sql = "";

		try {
			IRecursivePackage rp = this.getRecursivePackage(connection, packageName);

			PreparedStatement serviceStatement = connection.prepareStatement("delete from service where ref_contract_id=? and full_name=?");
			// Get all child services
			for (ServiceEntity service : rp.getChildServices(true)) {

				sql = "delete from service where ref_contract_id=? and full_name=?";

				serviceStatement.setInt(1, this._contractID);
				serviceStatement.setString(2, service.getFullName());
				serviceStatement.addBatch();
			}

			PreparedStatement packageStatement = connection.prepareStatement("delete from package where ref_contract_id=? and full_name=?");
			// Get all child packages
			for (PackageEntity packageEntity : rp.getChildPackages(true)) {

				packageStatement.setInt(1, this._contractID);
				packageStatement.setString(2, packageEntity.getFullName());
				packageStatement.addBatch();
			}

			serviceStatement.executeBatch();
			packageStatement.executeBatch();

		}
		catch (SQLException ex) {
			throw new DSAServiceException(this, "1", "Remove package occured  an SQL error:" + sql, ex);
		}
	}

	/**
	 * Delete the service.
	 * 
	 * @param connection
	 *            Contract SQL Connection.
	 * @param serviceName
	 *            Service full name.
	 */
	public void deleteService(Connection connection, String serviceName) throws SQLException {
		String sql = "delete from service where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);
		ps.setString(2, serviceName);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Get the global resource settings in contract.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * 
	 * @return Resource element.
	 */
	public Element getGlobalResource(Connection connection) throws SQLException {
		Element resource = null;

		String sql = "select resource from contract where id=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			resource = XmlHelper.parseXml(rs.getString("resource"));
		}
		ps.close();
		return resource;
	}

	/**
	 * Get package definition from Package table.
	 * 
	 * @param connection
	 *            Sql connection.
	 * @param packageName
	 *            Package full name.
	 * @return Definition element.
	 */
	public Element getPackagePermission(Connection connection, String packageName) throws SQLException {
		Element definition = null;

		String sql = "select definition from package where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);
		ps.setString(2, packageName);

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			definition = XmlHelper.parseXml(rs.getString("definition"));
		}
		ps.close();
		return definition;
	}

	/**
	 * Get service description from the specified service file.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * @param serviceName
	 *            Service full name.
	 * @return Description element.
	 */
	public Element getServiceDescription(Connection connection, String serviceName) throws SQLException {
		return getServiceFilePart(connection, serviceName, "ServiceDescription");
	}

	/**
	 * Get service help from the specified service file.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * @param serviceName
	 *            Service full name.
	 * @return Service help element.
	 */
	public Element getServiceHelp(Connection connection, String serviceName) throws SQLException {
		return getServiceFilePart(connection, serviceName, "ServiceHelp");
	}

	/**
	 * Get service permission from the specified service file.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * @param serviceName
	 *            Service full name.
	 * @return Servie permission element.
	 */
	public Element getServicePermission(Connection connection, String serviceName) throws SQLException {
		return getServiceFilePart(connection, serviceName, "AccessControl");
	}

	/**
	 * Set global resource definition settings in contract.
	 * 
	 * @param connection
	 *            Sql connection.
	 * @param resource
	 *            Resoure definition element.
	 */
	public void setGlobalResource(Connection connection, Element resource) throws SQLException {
		this.setContractPart(connection, resource, "resource");
		this.newLastUpdate(connection);
	}

	/**
	 * Set package definition to package table.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * @param packageName
	 *            Package full name.
	 * @param definition
	 *            Package definition element.
	 */
	public void setPackageDefinition(Connection connection, String packageName, Element definition) throws SQLException {
		String sql = "update package set definition=? where ref_contract_id=? and full_name=?";
		String defString = XmlHelper.convertToString(definition);
		defString = SqlHelper.getString(defString);

		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, defString);
		ps.setInt(2, this._contractID);
		ps.setString(3, packageName);

		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Set service permission to the specified service file.
	 * 
	 * @param connection
	 *            Sql Connection.
	 * @param serviceName
	 *            Service full name.
	 * @param element
	 *            Service permission element.
	 */
	public void setServicePermission(Connection connection, String serviceName, Element element) throws SQLException {
		this.setServiceFilePart(connection, serviceName, element, "AccessControl");
	}

	private Element getServiceFilePart(Connection connection, String serviceName, String partName) throws SQLException {
		Element part = null;

		String sql = "select definition from service where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);
		ps.setString(2, serviceName);

		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			Element file = XmlHelper.parseXml(rs.getString("definition"));
			part = XmlUtil.selectElement(file, partName);
		}
		ps.close();

		return part;
	}

	public void setServiceFilePart(Connection connection, String serviceName, Element node, String partName) throws SQLException {
		
		ServiceEntity serviceEntity = this.getServiceEntity(connection, serviceName);
		
		if (serviceEntity == null)
			throw new DSAServiceException(this, "1", "找不到指定的 Service:" + serviceName);

		Element file = serviceEntity.getDefinition();

		Element partElement = XmlUtil.selectElement(file, partName);

		// If has original one, remove it.
		if (partElement != null)
			file.removeChild(partElement);
		
		Node newNode = file.getOwnerDocument().importNode(node, true);
		file.appendChild(newNode);
		
		// Insert the new one into definition;
		String sql = "update service set definition=? where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, SqlHelper.getString(file));
		ps.setInt(2, this._contractID);
		ps.setString(3, serviceEntity.getFullName());
		
		ps.executeUpdate();
		ps.close();
	}

	public void setServiceDefinition(Connection connection, String serviceName, Element definition) throws SQLException {
		
		ServiceEntity serviceEntity = this.getServiceEntity(connection, serviceName);
		
		if (serviceEntity == null)
			throw new DSAServiceException(this, "1", "找不到指定的 Service:" + serviceName);
		
		// Replace the whole definition
		String sql = "update service set definition=? where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, XmlHelper.convertToString(definition));
		ps.setInt(2, this._contractID);
		ps.setString(3, serviceEntity.getFullName());
		
		ps.executeUpdate();
		ps.close();
	}

	private void setContractPart(Connection connection, Element node, String partName) throws SQLException {
		String sql = "update contract set " + partName + "=? where id=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, SqlHelper.getString(node));
		ps.setInt(2, this._contractID);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Set the contract new last update.
	 * 
	 * @param connection
	 *            Sql connection.
	 */
	public void newLastUpdate(Connection connection) throws SQLException {
		String sql = "update contract set last_update=current_timestamp where id=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, this._contractID);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Set the server new update info timestamp.
	 * 
	 * @param connection
	 *            Sql connection.
	 */
	public void setupServerUpdateInfo(Connection connection) throws SQLException {
		String sql = "update server set update_info=current_timestamp where name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, this._serverName);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Rename the service.
	 * 
	 * @param connection
	 *            Sql Coonection.
	 * @param originalServiceName
	 *            Original service full name.
	 * @param newServiceName
	 *            New service name.
	 */
	public void renameService(Connection connection, String originalServiceName, String newServiceName) throws SQLException {
		ServiceNameParser snp = new ServiceNameParser(newServiceName);

		String sql = "update service set name=?,full_name=? where ref_contract_id=? and full_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, snp.getName());
		ps.setString(2, snp.getFullname());
		ps.setInt(3, this._contractID);
		ps.setString(4, originalServiceName);
		ps.executeUpdate();
		ps.close();
	}

	public void removeService(String serviceFullname, Connection connection) {

		try {
			String sql = "delete from service where ref_contract_id=? and full_name=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, this._contractID);
			ps.setString(2, serviceFullname);

			ps.executeUpdate();
			ps.close();

		}
		catch (SQLException ex) {
			throw new DSAServiceException(this, "", "removeService occured a SQLException.", ex);
		}
	}

	/**
	 * Get the contract certificate info.
	 * 
	 * @return Cerificate definition.
	 */
	public Element getCertificate() {

		Connection connection = Server.getServerHandler().getServerConnection(getClass().getName() + ".getCertificate");

		String certString = "";

		try {
			String sql = "select certificate from contract where id=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, this._contractID);
			ResultSet rs = ps.executeQuery();

			if (rs.next())
				certString = rs.getString("certificate");

			ps.close();

		}
		catch (SQLException ex) {
			Server.getServerHandler().onServerConnectionError(connection);
			throw new DSAServiceException(this, "", "getCertificate occured a SQLException.", ex);

		}
		finally {
			Server.getServerHandler().closeServerConnection(connection);
		}

		if (certString == null)
			return null;

		return XmlHelper.parseXml(certString);
	}
}
