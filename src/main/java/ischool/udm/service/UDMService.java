/*
 * Registers, force-registers, updates, removes, lists and recycles modules, where a module is an
 * XML release file loaded from a URL that declares tables under the "UDT" property and contracts
 * under the "UDS" property. State lives in two tables: _udm holds one row per module (name, url,
 * provider, current_version), and _udm_belong maps a module name to each table or contract it
 * owns, with property_type "UDT" or "Contract". Mutating requests open one connection with
 * auto-commit off and hand that same connection to the DDL engine, the contract engine, the schema
 * commands and the bookkeeping SQL. They commit at the end, roll back in each catch that wraps the
 * error in a DSAServiceException, and close the connection in finally. A success reply is an XML
 * element set on the inherited response only after the try block completes.
 */
package ischool.udm.service;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.version.Version;
import ischool.udm.ModuleFile;
import ischool.udm.UDMErrorCode;
import ischool.udm.UDMException;
import ischool.udm.UDTUpdateHelper;
import ischool.uds.ContractInformation;
import ischool.uds.IUDSEngine;
import ischool.uds.UDSFactory;
import ischool.udt.IDDLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.command.ICommand;
import ischool.udt.command.ImportTableCommand;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.naming.InvalidNameException;

import org.w3c.dom.Element;

/**
 * Relies on the request, response and resources fields inherited from DocumentService; every
 * public method reads its input from request and writes one reply element to response.
 */
public class UDMService extends DocumentService {

	/**
	 * Fails with code 100 on the first declared contract whose name the contract engine already
	 * lists. Otherwise it writes the _udm row and ownership rows, runs the schema commands, and
	 * then stores each contract, all in one transaction.
	 */
	public void registry() {
		Element content = request.getContent();
		String url = XmlUtil.getElementText(content, "URL");
		ModuleFile mf = new ModuleFile(url);
		try {
			// From here on content is the loaded release document, not the request; both UDT and
			// UDS sections are read from it.
			content = XmlUtil.loadURL(mf.getUrl());
		} catch (IOException ex) {
			throw new DSAServiceException("registry", "002",
					"Module Release File Invalid URL : " + mf.getUrl(), ex);
		}
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = getDDL(connection);
		IUDSEngine uds = getUDS(connection);
		try {
			// Auto-commit off lets the catch blocks undo every JDBC write made on this connection,
			// including the bookkeeping rows.
			connection.setAutoCommit(false);
			Element udsElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDS", true);
			// The full contract list is fetched again for each declared contract, and the check
			// runs before any write, so a clash leaves the database untouched.
			for (Element contractElement : XmlUtil.selectElements(udsElement,
					"Contract")) {
				String contractName = contractElement.getAttribute("Name");
				boolean contains = false;
				for (ContractInformation ci : uds.listContract()
						.listContract()) {
					if (ci.getName().equals(contractName)) {
						contains = true;
						break;
					}
				}
				if (contains) {
					throw new DSAServiceException("registry", "100",
							"Contract Name is already existed : " + contractName);
				}
			}

			Element udtElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDT", true);
			UDTUpdateHelper helper = new UDTUpdateHelper(mf, udtElement);
			// The final flag is true here, as in forceRegistry and listUnidentified, and false in
			// update.
			helper.analyze(connection, this.getOwner(), this.getSharer(), true);
			List<ICommand> cmds = helper.getUpdateCommands();
			List<String> createTables = helper.getCreateTables();

			// addModule runs before any schema change, so a module that is already registered
			// (error 003 or 004) is rejected before tables are touched.
			this.addModule(connection, mf, url);
			this.addUDTBelong(connection, ddl, mf, createTables);
			this.addUDSBelong(connection, mf.getName(), mf.getVersion(),
					udsElement);

			// Any failure from a schema command, checked or not, is reported with code 404 and the
			// command's own message.
			try {
				this.updateSchema(connection, cmds);
			} catch (Exception ex) {
				throw new DSAServiceException("Update", "404",
						ex.getMessage(), ex);
			}

			// Contracts are stored only after every schema command has succeeded.
			for (Element contractElement : XmlUtil.selectElements(udsElement,
					"Contract")) {
				uds.setContract(contractElement);
			}


			connection.commit();
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			// Only the first chained exception is reported. For a failed batch, as in
			// addUDSBelong, it usually carries the database's actual reason.
			if (ex.getNextException() != null) {
				ex = ex.getNextException();
			}
			throw new DSAServiceException("registry", "005",
					"Module registering occured a SQLException.", ex);
		} catch (UDMException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("registry", String.valueOf(ex
					.getCode()), ex.getMessage(), ex);
		} catch (Exception ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("Update", "404",
					ex.getMessage(), ex);
		} finally {
			// Runs after the rethrows too, so the connection is closed on every path.
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		response.setContent(rsp);
	}

	/**
	 * Works like registry but skips the contract clash check and takes over existing names. Tables
	 * that already exist are not imported, and ownership rows for the release's new tables and
	 * contracts are deleted from whichever module held them before being recorded under this
	 * module. Schema commands and contracts run before addModule here, so an already registered
	 * module is still rejected, but only after those changes were made on the connection.
	 */
	public void forceRegistry() {
		Element content = request.getContent();
		String url = XmlUtil.getElementText(content, "URL");
		ModuleFile mf = new ModuleFile(url);
		try {
			content = XmlUtil.loadURL(mf.getUrl());
		} catch (IOException ex) {
			throw new DSAServiceException("registry", "002",
					"Module Release File Invalid URL : " + mf.getUrl(), ex);
		}
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = getDDL(connection);
		IUDSEngine uds = getUDS(connection);
		try {
			connection.setAutoCommit(false);
			
			Element udtElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDT", true);
			UDTUpdateHelper helper = new UDTUpdateHelper(mf, udtElement);
			try {
				helper.analyze(connection, this.getOwner(), this.getSharer(),
						true);
			} catch (UDMException ex) {
				// The converted exception is still inside the outer try, so the catch-all below
				// rethrows it again with code 404.
				throw new DSAServiceException("registry", String.valueOf(ex
						.getCode()), ex.getMessage(), ex);
			}
			List<ICommand> cmds = helper.getUpdateCommands();
			List<String> createTables = helper.getCreateTables();

			// Skip importing tables that already exist.
			ArrayList<ICommand> newCmds = new ArrayList<ICommand>();
			for (ICommand cmd : cmds) {
				if (cmd instanceof ImportTableCommand) {
					ImportTableCommand itc = (ImportTableCommand) cmd;
					String tableName = itc.getTableName();
					// The if branch is empty on purpose: an existing table drops out of newCmds,
					// while every other kind of command is kept in its original order.
					if (ddl.containsTable(tableName)) {
					} else {
						newCmds.add(cmd);
					}
				} else {
					newCmds.add(cmd);
				}
			}
			this.updateSchema(connection, newCmds);

			Element udsElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDS", true);
			ArrayList<String> contracts = new ArrayList<String>();
			for (Element contractElement : XmlUtil.selectElements(udsElement,
					"Contract")) {
				// The names gathered here feed releaseBelong, which frees them from other modules.
				contracts.add(contractElement.getAttribute("Name"));

				uds.setContract(contractElement);
			}

			this.addModule(connection, mf, url);
			// Must precede the two add calls. For example, if table Student was recorded under
			// module A, releaseBelong deletes ('UDT','student') and addUDTBelong then inserts
			// (this module,'UDT','student',version), leaving a single owner row.
			this.releaseBelong(connection, createTables, contracts);
			this.addUDTBelong(connection, ddl, mf, createTables);
			this.addUDSBelong(connection, mf.getName(), mf.getVersion(),
					udsElement);

			connection.commit();
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			if (ex.getNextException() != null) {
				ex = ex.getNextException();
			}
			throw new DSAServiceException("ForceRegistry", "005",
					"Module registering occured a SQLException.", ex);
		} catch (Exception ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("forceRegistry", "404", ex
					.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		response.setContent(rsp);
	}

	/**
	 * Reports HasUpdate, CurrentVersion and LastestVersion by comparing the stored current_version
	 * with the version that a ModuleFile built from the stored url reports.
	 */
	public void checkUpdate() {
		Element content = request.getContent();
		String name = XmlUtil.getElementText(content, "ModuleName");
		Connection connection = this.newDefaultConnection();
		String sql = "select url,current_version from _udm where name=?";
		String url = "";
		String verString = "";
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();

			// With no matching module, url and verString stay empty strings and are passed as such
			// to Version and ModuleFile below.
			if (rs.next()) {
				url = rs.getString("url");
				verString = rs.getString("current_version");
			}

			rs.close();
			ps.close();
		} catch (SQLException ex) {
			if (ex.getNextException() != null) {
				ex = ex.getNextException();
			}
			throw new DSAServiceException("registry", "005",
					"Checking module update occured a SQLException.", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		Version cv = new Version(verString);
		ModuleFile mf = new ModuleFile(url);

		Element rsp = XmlUtil.createElement("Response");
		boolean hasUpdate = false;
		// Any difference counts, not only a newer release: compareTo just has to be non-zero.
		if (cv.compareTo(mf.getVersion()) != 0)
			hasUpdate = true;

		XmlUtil.addElement(rsp, "HasUpdate", Boolean.toString(hasUpdate));
		XmlUtil.addElement(rsp, "CurrentVersion", verString);
		XmlUtil.addElement(rsp, "LastestVersion", mf.getVersion().toString());

		response.setContent(rsp);
	}

	/**
	 * Upgrades a registered module to the release found at its stored url. It runs the schema
	 * commands computed from the stored version, moves table ownership, replaces the contract
	 * list, and records the new version, all in one transaction.
	 */
	public void update() {
		Element content = request.getContent();
		String name = XmlUtil.getElementText(content, "ModuleName");
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = getDDL(connection);
		IUDSEngine uds = getUDS(connection);

		String url = "";
		try {
			String sql = "select url,current_version from _udm where name=?";
			connection.setAutoCommit(false);

			Version currentVersion = null;
			boolean found = false;
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				url = rs.getString("url");
				currentVersion = new Version(rs.getString("current_version"));
				found = true;
			}
			rs.close();
			ps.close();

			// This DSAServiceException is thrown inside the try and not matched by the earlier
			// catches, so it reaches the catch-all and leaves with code 007 and that catch's
			// generic message.
			if (!found) {
				throw new DSAServiceException("update", "001",
						"Module Not Found : " + name);
			}

			ModuleFile mf = new ModuleFile(url);
			content = XmlUtil.loadURL(mf.getUrl());

			Element udtElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDT", true);
			// Unlike registry, the helper also gets the version currently recorded, and analyze
			// runs with the flag false.
			UDTUpdateHelper helper = new UDTUpdateHelper(mf, currentVersion,
					udtElement);
			helper.analyze(connection, this.getOwner(), this.getSharer(), false);
			List<ICommand> cmds = helper.getUpdateCommands();
			List<String> createTables = helper.getCreateTables();
			List<String> dropTables = helper.getDropTables();

			try {
				this.updateSchema(connection, cmds);
			} catch (Exception ex) {
				throw new DSAServiceException("Update", "404",
						ex.getMessage(), ex);
			}

			this.addUDTBelong(connection, ddl, mf, createTables);
			// Throws if any table the release drops is not recorded as owned by this module, which
			// rolls back the schema changes made above.
			this.removeUDTBelong(connection, name, dropTables);

			// Read before addUDSBelong rewrites the rows, so this set holds the contracts of the
			// old release.
			HashSet<String> contracts = new HashSet<String>();
			sql = "select property_name from _udm_belong where module_name=? and property_type=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ps.setString(2, "Contract");
			rs = ps.executeQuery();
			while (rs.next()) {
				contracts.add(rs.getString("property_name"));
			}
			rs.close();
			ps.close();

			Element udsElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDS", true);
			for (Element contractElement : XmlUtil.selectElements(udsElement,
					"Contract")) {
				uds.setContract(contractElement);
			}

			// Remove contracts that the new release no longer declares.
			for (String contract : contracts) {
				boolean contains = false;
				for (Element contractElement : XmlUtil.selectElements(
						udsElement, "Contract")) {
					String contractName = contractElement.getAttribute("Name");
					if (contract.equals(contractName)) {
						contains = true;
						break;
					}
				}

				// A failing removal is swallowed so that one missing or undeletable contract does
				// not abort the update.
				try {
					if (!contains) {
						uds.removeContract(contract);
					}
				} catch (Exception ex) {
				}
			}

			// Deletes every Contract row of the module and inserts the new release's contracts
			// tagged with the new version.
			this.addUDSBelong(connection, name, mf.getVersion(), udsElement);

			this.updateVersion(connection, name, mf.getVersion());

			connection.commit();
		} catch (UDMException ex) {
			ConnectionUtil.rollback(connection);
			// The UDMException's inner exception, not the UDMException itself, becomes the cause.
			throw new DSAServiceException("update", String.valueOf(ex.getCode()),
					ex.getMessage(), ex.getInnException());
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			if (ex.getNextException() != null) {
				ex = ex.getNextException();
			}
			throw new DSAServiceException("update", "005",
					"module updating occured a SQLException.", ex);
		} catch (IOException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("update", "006",
					"module release url load failure.", ex);
		} catch (Exception ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("update", "007",
					"module updating occured an exception.", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		response.setContent(rsp);
	}

	/**
	 * Drops every existing table recorded for the module, removes its contracts (ignoring
	 * failures), then deletes its _udm_belong and _udm rows. The name is matched exactly, so a
	 * module in the recycle bin must be named with its "_!_" prefix. An unknown name deletes
	 * nothing and still replies Succeed.
	 */
	public void remove() {
		Element content = request.getContent();
		String name = XmlUtil.getElementText(content, "ModuleName");
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = getDDL(connection);
		IUDSEngine uds = getUDS(connection);
		try {
			String sql;
			connection.setAutoCommit(false);
			sql = "select property_type, property_name from _udm_belong where module_name=?";
			ArrayList<String> tables = new ArrayList<String>();
			ArrayList<String> contracts = new ArrayList<String>();
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String type = rs.getString("property_type");
				String value = rs.getString("property_name");
				// Any property_type other than udt, in any letter case, is treated as a contract
				// name.
				if (type.equalsIgnoreCase("udt")) {
					tables.add(value);
				} else {
					contracts.add(value);
				}
			}
			rs.close();
			ps.close();

			// Only tables that still exist are dropped, so a table removed by hand does not make
			// the call fail.
			for (String table : tables) {
				if (ddl.containsTable(table)) {
					ddl.dropTable(table);
				}
			}
			for (String contract : contracts) {
				try {
					uds.removeContract(contract);
				} catch (Exception ex) {
				}
			}

			sql = "delete from _udm_belong where module_name=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ps.executeUpdate();
			ps.close();

			sql = "delete from _udm where name=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			ps.executeUpdate();
			ps.close();

			connection.commit();
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("remove", "005",
					"Module removing occured a SQLException.", ex);
		} catch (Exception ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("remove", "005",
					"Module removing occured an exception.", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		response.setContent(rsp);
	}

	/**
	 * Lists either active modules or recycled ones, depending on the InRecycleBin flag (default
	 * false). Each Module element carries Name without the prefix, Provider, Version, URL and a
	 * Property element with one child per owned item, named after its property_type.
	 */
	public void listModules() {
		Element req = request.getContent();
		boolean inRecycleBin = Converter.toBoolean(XmlUtil.getElementText(req,
				"InRecycleBin"), false);

		Connection connection = this.newDefaultConnection();
		// The left outer join keeps modules that own nothing as a single row with a null
		// property_type. Ordering by u.name makes each module's rows consecutive, which the
		// grouping loop depends on.
		String sql = "select url,current_version,name,provider,property_name,property_type"
				+ " from _udm as u left outer join _udm_belong as b on u.name=b.module_name order by u.name, property_type,property_name";
		Element rsp = XmlUtil.createElement("ModuleList");
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			Element currentElement = null;
			while (rs.next()) {
				String realname = rs.getString("name");
				String currentName = XmlUtil.getElementText(currentElement,
						"Name");
				boolean rb = false;
				String name = realname;
				// Modules in the recycle bin carry the "_!_" prefix.
				if (realname.startsWith("_!_")) {
					rb = true;
					name = realname
							.substring("_!_".length());
				}
				// Rows from the other side of the recycle bin are skipped before currentElement is
				// touched, so they cannot split a module's group.
				if (rb == inRecycleBin) {

				} else
					continue;

				Element e = null;
				// A new Module element starts whenever the stripped name changes. For example,
				// rows (A,Contract,c1) and (A,UDT,t1) yield one Module A whose Property holds
				// Contract c1 followed by UDT t1.
				if (!currentName.equals(name)) {
					Element me = XmlUtil.addElement(rsp, "Module");
					XmlUtil.addElement(me, "Name", name);
					XmlUtil.addElement(me, "Provider", rs.getString("provider"));
					XmlUtil.addElement(me, "Version", rs
							.getString("current_version"));
					XmlUtil.addElement(me, "URL", rs.getString("url"));
					XmlUtil.addElement(me, "Property");
					e = me;
				} else {
					e = currentElement;
				}
				String type = rs.getString("property_type");
				// Null only for a module without belongings, whose Property element then stays
				// empty.
				if (type != null) {
					Element pe = XmlUtil.selectElement(e, "Property");
					XmlUtil.addElement(pe, type, rs.getString("property_name"));
				}
				currentElement = e;
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			if (ex.getNextException() != null) {
				ex = ex.getNextException();
			}
			throw new DSAServiceException("registry", "005",
					"Checking module update occured a SQLException.", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		response.setContent(rsp);
	}

	/**
	 * Makes no writes. It reports which tables the release would create that already exist, and
	 * which declared contracts already exist. Each is marked Occupied with the owning module when
	 * _udm_belong records one, and Independent otherwise.
	 */
	public void listUnidentified() {
		Element content = request.getContent();
		String url = XmlUtil.getElementText(content, "URL");
		ModuleFile mf = new ModuleFile(url);
		try {
			content = XmlUtil.loadURL(mf.getUrl());
		} catch (IOException ex) {
			throw new DSAServiceException("registry", "002",
					"Module Release File Invalid URL : " + mf.getUrl(), ex);
		}
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = getDDL(connection);
		IUDSEngine uds = getUDS(connection);

		try {
			content = XmlUtil.loadURL(mf.getUrl());
		} catch (IOException ex) {
			throw new DSAServiceException("registry", "002",
					"Module Release File Invalid URL : " + mf.getUrl(), ex);
		}
		Element udtElement = XmlUtil.selectElementByAttribute(content,
				"Property", "Name", "UDT", true);
		UDTUpdateHelper helper = new UDTUpdateHelper(mf, udtElement);
		try {
			helper.analyze(connection, this.getOwner(), this.getSharer(), true);
		} catch (UDMException ex) {
			throw new DSAServiceException("registry", String.valueOf(ex
					.getCode()), ex.getMessage(), ex);
		}
		List<String> createTables = helper.getCreateTables();

		// Only tables from the helper's create list are checked against the live database.
		HashSet<String> dupTables = new HashSet<String>();
		for (String tableName : createTables) {
			if (ddl.containsTable(tableName)) {
				dupTables.add(tableName);
			}
		}

		Element rsp = XmlUtil.createElement("Result");
		try {
			Element udsElement = XmlUtil.selectElementByAttribute(content,
					"Property", "Name", "UDS", true);
			HashSet<String> dupContracts = new HashSet<String>();

			for (Element contractElement : XmlUtil.selectElements(udsElement,
					"Contract")) {
				String contractName = contractElement.getAttribute("Name");
				boolean contains = false;
				for (ContractInformation contract : uds.listContract()
						.listContract()) {
					if (contract.getName().equals(contractName)) {
						contains = true;
						continue;
					}
				}
				if (contains)
					dupContracts.add(contractName);
			}

			if (dupContracts.size() > 0) {
				StringBuilder sb = new StringBuilder();
				// The leading '' keeps the IN list valid and is followed by one placeholder per
				// name, so two names give in ('',?,?). The HashSet is not modified between the two
				// loops, so the binding loop visits names in the same order the placeholders were
				// added.
				sb
						.append("select \"module_name\",property_name from _udm_belong where property_type='Contract' and property_name in (''");
				for (String contractName : dupContracts) {
					sb.append(",?");
				}
				sb.append(")");
				String sql = sb.toString();
				PreparedStatement st = connection.prepareStatement(sql);
				int index = 1;
				for (String contractName : dupContracts) {
					st.setString(index++, contractName);
				}
				ResultSet rs = st.executeQuery();

				HashMap<String, String> contractMaps = new HashMap<String, String>();

				while (rs.next()) {
					String moduleName = rs.getString("module_name");
					String contractName = rs.getString("property_name");
					// If several rows share a contract name, the last one read decides the
					// reported module.
					contractMaps.put(contractName, moduleName);
				}

				rs.close();
				st.close();

				for (String each : contractMaps.keySet()) {
					Element item = XmlUtil.addElement(rsp, "Contract");
					item.setAttribute("Name", each);
					item.setAttribute("Status", "Occupied");
					item.setAttribute("Module", contractMaps.get(each));
				}

				// Names with no ownership row are reported as Independent, meaning they exist in
				// the database without belonging to any module.
				for (String each : dupContracts) {
					if (contractMaps.containsKey(each))
						continue;
					Element item = XmlUtil.addElement(rsp, "Contract");
					item.setAttribute("Name", each);
					item.setAttribute("Status", "Independent");
				}
			}

			if (dupTables.size() > 0) {
				StringBuilder sb = new StringBuilder();
				// Same IN-list construction as for contracts, filtered to UDT rows.
				sb
						.append("select \"module_name\",property_name from _udm_belong where property_type='UDT' and property_name in (''");
				for (String tableName : dupTables) {
					sb.append(",?");
				}
				sb.append(")");
				String sql = sb.toString();
				PreparedStatement st = connection.prepareStatement(sql);
				int index = 1;
				for (String tableName : dupTables) {
					st.setString(index++, tableName);
				}
				ResultSet rs = st.executeQuery();

				HashMap<String, String> tableMaps = new HashMap<String, String>();

				while (rs.next()) {
					String moduleName = rs.getString("module_name");
					String tableName = rs.getString("property_name");
					tableMaps.put(tableName, moduleName);
				}

				rs.close();
				st.close();

				for (String each : tableMaps.keySet()) {
					Element item = XmlUtil.addElement(rsp, "Table");
					item.setAttribute("Name", each);
					item.setAttribute("Status", "Occupied");
					item.setAttribute("Module", tableMaps.get(each));
				}

				for (String each : dupTables) {
					if (tableMaps.containsKey(each))
						continue;
					Element item = XmlUtil.addElement(rsp, "Table");
					item.setAttribute("Name", each);
					item.setAttribute("Status", "Independent");
				}
			}
		} catch (SQLException ex) {
			if (ex.getNextException() != null) {
				ex = ex.getNextException();
			}
			throw new DSAServiceException("listUnidentified", "005",
					"List Unidentified occured a SQLException.", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
		this.response.setContent(rsp);
	}

	/**
	 * Moves a module into or out of the recycle bin by renaming it with the "_!_" prefix in both
	 * _udm and _udm_belong, and toggles its tables and contracts. ToRecycleBin defaults to true.
	 * For module abc, dropping reads rows under abc and renames them to _!_abc, while restoring
	 * reads rows under _!_abc and renames them to abc.
	 */
	public void setRecycleBin() {
		Element content = request.getContent();
		String targetName = XmlUtil.getElementText(content, "ModuleName");
		boolean dropping = Converter.toBoolean(XmlUtil.getElementText(content,
				"ToRecycleBin"), true);
		String physicalName = targetName;
		String newName = targetName;
		if (dropping == false) {
			physicalName = "_!_" + targetName;
		} else {
			newName = "_!_" + targetName;
		}
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = getDDL(connection);
		IUDSEngine uds = getUDS(connection);
		try {
			String sql;
			connection.setAutoCommit(false);
			sql = "select property_type, property_name from _udm_belong where module_name=?";
			ArrayList<String> tables = new ArrayList<String>();
			ArrayList<String> contracts = new ArrayList<String>();
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, physicalName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String type = rs.getString("property_type");
				String value = rs.getString("property_name");
				if (type.equalsIgnoreCase("udt")) {
					tables.add(value);
				} else {
					contracts.add(value);
				}
			}
			rs.close();
			ps.close();
			for (String table : tables) {
				// Ownership rows keep the unprefixed table name, so a restore checks for the "_!_"
				// form in the database, and only tables found in their expected form are toggled.
				if (ddl.containsTable(dropping ? table : "_!_" + table)) {
					ddl.setTableRecycle(table, dropping);
				}
			}
			for (String contract : contracts) {
				try {
					// Contract failures are ignored so the rename below still happens.
					uds.setContractRecycle(contract, dropping);
				} catch (Exception ex) {
				}
			}
			sql = "update _udm_belong set module_name=? where module_name=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, newName);
			ps.setString(2, physicalName);
			ps.executeUpdate();
			ps.close();
			sql = "update _udm set name=? where name=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, newName);
			ps.setString(2, physicalName);
			ps.executeUpdate();
			ps.close();
			connection.commit();
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("setRecycleBin", "005",
					"Module set recycle bin occured a SQLException.", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		response.setContent(rsp);
	}

	/**
	 * Reads the Owner resource's text. Throws with an empty code when the resource is missing, so
	 * any method that builds the DDL engine fails before doing work.
	 */
	private String getOwner() {
		Element ownerElement = this.resources.get("Owner");
		if (ownerElement == null)
			throw new DSAServiceException(this, "",
					"缺少必要 Resource : Owner");
		return ownerElement.getTextContent();
	}

	/**
	 * Same contract as getOwner, for the Sharer resource.
	 */
	private String getSharer() {
		Element sharerElement = this.resources.get("Sharer");
		if (sharerElement == null)
			throw new DSAServiceException(this, "",
					"缺少必要 Resource : Sharer");
		return sharerElement.getTextContent();
	}

	/**
	 * Requires both resources, so a missing Sharer or Owner is reported before any database call.
	 */
	private IDDLEngine getDDL(Connection connection) {
		String sharer = getSharer();
		String owner = getOwner();
		return UDTFactory.createDDL(connection, owner, sharer);

	}

	private IUDSEngine getUDS(Connection connection) {
		return UDSFactory.createUDSEngine(connection);
	}

	/**
	 * Replaces the module's contract rows: all existing Contract rows are deleted, then one row
	 * per Contract element is inserted in a single batch with the given version. Contract names
	 * are stored as written, unlike table names.
	 */
	private void addUDSBelong(Connection connection, String moduleName,
			Version version, Element udsElement) throws SQLException {
		String sql = "delete from _udm_belong where module_name=? and property_type=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, moduleName);
		ps.setString(2, "Contract");
		ps.executeUpdate();
		ps.close();

		sql = "insert into _udm_belong (module_name, property_type, property_name,\"version\") values (?,?,?,?)";
		ps = connection.prepareStatement(sql);
		for (Element contractElement : XmlUtil.selectElements(udsElement,
				"Contract")) {
			String contractName = contractElement.getAttribute("Name");
			ps.setString(1, moduleName);
			ps.setString(2, "Contract");
			ps.setString(3, contractName);
			ps.setString(4, version.toString());
			ps.addBatch();
		}
		ps.executeBatch();
	}

	/**
	 * Inserts the module's _udm row only when no row with its name exists. A name recorded with a
	 * different provider, compared case-insensitively, fails with 003, and one with the same
	 * provider fails with 004. A missing row leaves p as the empty string.
	 */
	private void addModule(Connection connection, ModuleFile mf, String url)
			throws SQLException {
		String sql = "select provider from _udm where name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, mf.getName());
		ResultSet rs = ps.executeQuery();
		String p = "";
		if (rs.next()) {
			p = rs.getString("provider");
		}
		rs.close();
		ps.close();

		if (!p.equals("")) {
			if (!p.equalsIgnoreCase(mf.getProvider())) {
				throw new DSAServiceException(this, "003",
						"Module name is already used by : " + p);
			} else {
				throw new DSAServiceException(this, "004",
						"Module is already registered.");
			}
		}

		sql = "insert into _udm (\"name\",url,provider,current_version) values (?,?,?,?);";
		ps = connection.prepareStatement(sql);
		ps.setString(1, mf.getName());
		ps.setString(2, url);
		ps.setString(3, mf.getProvider());
		ps.setString(4, mf.getVersion().toString());
		ps.executeUpdate();
	}

	/**
	 * Deletes ownership rows for the given tables and contracts whatever module holds them, in one
	 * batch on one statement. Table names are lower-cased to match how addUDTBelong stores them.
	 */
	private void releaseBelong(Connection connection, List<String> tables,
			List<String> contracts) throws SQLException {
		String sql = "delete from _udm_belong where property_type=? and property_name=?";
		PreparedStatement ps = connection.prepareStatement(sql);

		for (String tableName : tables) {
			tableName = tableName.toLowerCase();
			ps.setString(1, "UDT");
			ps.setString(2, tableName);
			ps.addBatch();
		}

		for (String contractName : contracts) {
			ps.setString(1, "Contract");
			ps.setString(2, contractName);
			ps.addBatch();
		}

		ps.executeBatch();
	}

	/**
	 * Inserts one UDT row per table under the module's name and version, lower-casing the name so
	 * that later lookups in removeUDTBelong and releaseBelong match.
	 */
	private void addUDTBelong(Connection connection, IDDLEngine ddl,
			ModuleFile mf, List<String> tables) throws SQLException {
		for (String tableName : tables) {
			String sql = "insert into _udm_belong (module_name, property_type, property_name,\"version\") values (?,?,?,?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, mf.getName());
			ps.setString(2, "UDT");
			ps.setString(3, tableName.toLowerCase());
			ps.setString(4, mf.getVersion().toString());
			ps.executeUpdate();
			ps.close();
		}
	}

	/**
	 * For each dropped table, only the first ownership row is checked. When no row exists,
	 * belongTo stays empty and the check fails too, so dropping an unrecorded table aborts the
	 * update. Once checked, every row for that table is deleted.
	 */
	private void removeUDTBelong(Connection connection, String moduleName,
			List<String> tables) throws SQLException {
		for (String tableName : tables) {
			String sql = "select module_name from _udm_belong where property_name=? and property_type=?";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, tableName.toLowerCase());
			ps.setString(2, "UDT");
			ResultSet rs = ps.executeQuery();
			String belongTo = "";
			if (rs.next()) {
				belongTo = rs.getString("module_name");
			}
			rs.close();
			ps.close();

			if (!belongTo.equals(moduleName)) {
				throw new DSAServiceException("Update", String
						.valueOf(UDMErrorCode.DropTableNotBelongError.getCode()),
						UDMErrorCode.DropTableNotBelongError.getMessage()
								+ ":" + tableName);
			}

			sql = "delete from _udm_belong where property_name=? and property_type=?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, tableName.toLowerCase());
			ps.setString(2, "UDT");
			ps.executeUpdate();
			ps.close();
		}
	}

	/**
	 * Runs the commands in list order on the caller's connection; the first failure stops the loop
	 * and propagates, leaving the rollback to the caller.
	 */
	private void updateSchema(Connection connection, List<ICommand> cmds)
			throws SQLException, InvalidNameException {
		for (ICommand cmd : cmds) {
			cmd.execute(connection);
		}
	}

	/**
	 * Updates no row and raises no error when the name is not registered.
	 */
	private void updateVersion(Connection connection, String name,
			Version version) throws SQLException {
		String sql = "update _udm set current_version=? where name=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, version.toString());
		ps.setString(2, name);
		ps.executeUpdate();
		ps.close();
	}

}
