/*
 * Drives the UDM services over HTTP on the demo application's _dev contract, with develop mode
 * turned on before the first test and off after the last. Each test writes a module release file
 * under target/i11 and registers it by its file: URL. It then checks the outcome twice: in the
 * service response, and with q directly in the demo database's bookkeeping tables (_udm,
 * _udm_belong, _udt_table, _uds_contract). Each test uses its own module prefix (i11a, i11f, i11u,
 * i11l, i11r), so tests that share the one database do not see each other's rows.
 */
package ischool.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDM on the demo application: UDMService on the _dev contract (server mode Develop for this class only, Owner and
 * Sharer from the shared application's resources). Release files are file: URLs written here; a later version is
 * written over the same file.
 */
public class UDMServiceTest {
	@BeforeClass
	public static void developMode() throws Exception {
		// The UDMService calls below are sent to the _dev contract, which these tests reach only
		// with develop mode switched on.
		TestServer.developMode(true);
	}

	@AfterClass
	public static void onlineMode() throws Exception {
		// Switching back here keeps the test classes that run after this one in online mode.
		TestServer.developMode(false);
	}

	private static String call(String contract, String service, String body) throws Exception {
		// No SecurityToken is put in the header. The body is inserted as given, so callers pass a
		// complete Request element.
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + service + "</TargetService></Header><Body>"
				+ body + "</Body></Envelope>");
	}

	private static String ok(String service, String body) throws Exception {
		String r = call("_dev", service, body);
		// The failure message carries the service name and the whole response, so a failing step
		// shows the server's fault text.
		assertTrue(service + ": " + r, r.contains("<Code>0</Code>"));
		return r;
	}

	private static String udm(String service, String tag, String value) throws Exception {
		// For example, udm("Registry", "URL", url) posts <Request><URL>url</URL></Request> to
		// UDMService.Registry and asserts Code 0.
		return ok("UDMService." + service, "<Request><" + tag + ">" + value + "</" + tag + "></Request>");
	}

	/** Rows of a query on the demo database, columns joined by '|', rows by ';'. */
	private static String q(String sql) throws Exception {
		// The connection uses the user postgres with an empty password on the demo database at
		// TestServer.PG + APP_DB.
		try (Connection c = DriverManager.getConnection(TestServer.PG + TestServer.APP_DB, "postgres", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "|" : sb.length() > 0 ? ";" : "").append(rs.getString(i));
			}
			return sb.toString();
		}
	}

	/** Writes a release file and answers its file: URL. */
	private static String release(String module, String version, String udt, String uds) throws Exception {
		// The path is made absolute so that toUri yields a full file: URL. Writing the same module
		// again replaces the file, which is how a later version is published.
		Path file = Paths.get("target/i11", module + ".xml").toAbsolutePath();
		Files.createDirectories(file.getParent());
		// The UDT property carries the Update blocks with their table commands, and the UDS
		// property carries the contracts to install.
		Files.write(file, ("<Module Name=\"" + module + "\" Provider=\"i11\" Version=\"" + version + "\"><Property Name=\"UDT\">" + udt
				+ "</Property><Property Name=\"UDS\">" + uds + "</Property></Module>").getBytes(StandardCharsets.UTF_8));
		return file.toUri().toString();
	}

	private static String table(String name, String fields) {
		return "<Command Type=\"ImportTable\"><Table Name=\"" + name + "\">" + fields + "</Table></Command>";
	}

	/** A contract whose package p has the service List selecting the table's rows. */
	private static String contract(String name, String table) {
		// Public authentication lets the later direct calls to the contract succeed without a
		// token.
		return "<Contract Name=\"" + name + "\" Enabled=\"true\"><Definition><Authentication><Public/></Authentication></Definition>"
				+ "<Package Name=\"p\"><Service Name=\"List\" Enabled=\"true\"><Definition Type=\"UDT\"><Action>Select</Action><TableName>"
				+ table + "</TableName></Definition></Service></Package></Contract>";
	}

	private static final String NAME = "<Field Name=\"name\" DataType=\"String\"/>";

	@Test
	public void registryInstallsTablesAndContracts() throws Exception {
		String url = release("i11a", "1.0", "<Update Version=\"1.0\">" + table("i11a.t", NAME) + "</Update>", contract("i11a", "i11a.t"));
		udm("Registry", "URL", url);
		ok("UDTService.DML.Insert", "<Request><i11a.t><name>Amy</name></i11a.t></Request>");
		String list = call("i11a", "p.List", "<Request/>");
		assertTrue(list, list.contains("<Code>0</Code>") && list.contains("<name>Amy</name>"));
		// select * on _udm returns the module name, the release URL, the provider and the version,
		// in that column order.
		assertEquals("i11a|" + url + "|i11|1.0", q("select * from _udm where name='i11a'"));
		assertEquals("Contract|i11a;UDT|i11a.t", q("select property_type, property_name from _udm_belong where module_name='i11a' order by 1"));

		// another module shipping a contract of the same name is refused, and nothing of it stays
		String taken = call("_dev", "UDMService.Registry", "<Request><URL>" + release("i11b", "1.0", "<Update Version=\"1.0\">"
				+ table("i11b.t", NAME) + "</Update>", contract("i11a", "i11b.t")) + "</URL></Request>");
		assertTrue(taken, !taken.contains("<Code>0</Code>") && taken.contains("Contract Name is already existed : i11a"));
		// The union is empty only if neither the table i11b.t nor the module row i11b remains
		// after the refusal.
		assertEquals("", q("select name from _udt_table where name='i11b.t' union select name from _udm where name='i11b'"));
	}

	@Test
	public void forceRegistryInstallsOverExistingTables() throws Exception {
		// The table is created outside any module first, so the module's ImportTable of the same
		// name collides with it.
		ok("UDTService.DDL.ImportTable", "<Request><Table Name=\"i11f.t\">" + NAME + "</Table></Request>");
		ok("UDTService.DML.Insert", "<Request><i11f.t><name>Kept</name></i11f.t></Request>");
		String url = release("i11f", "1.0", "<Update Version=\"1.0\">" + table("i11f.t", NAME) + table("i11f.u", NAME) + "</Update>",
				contract("i11f", "i11f.t"));
		String refused = call("_dev", "UDMService.Registry", "<Request><URL>" + url + "</URL></Request>");
		assertTrue(refused, !refused.contains("<Code>0</Code>") && refused.contains("already exists"));
		// ForceRegistry takes over the existing table instead of refusing. The row Kept survives,
		// and the table the module adds, i11f.u, is still created.
		udm("ForceRegistry", "URL", url);
		assertEquals("Contract|i11f;UDT|i11f.t;UDT|i11f.u", q("select property_type, property_name from _udm_belong where module_name='i11f' order by 1, 2"));
		String list = call("i11f", "p.List", "<Request/>");
		assertTrue(list, list.contains("<Code>0</Code>") && list.contains("<name>Kept</name>"));
		assertEquals("1", q("select count(*) from _udt_table where name='i11f.u'"));
	}

	@Test
	public void updateAppliesTheLaterVersion() throws Exception {
		// The 2.0 release below repeats this 1.0 block, because a release file lists every Update
		// block from the first version up.
		String v1 = "<Update Version=\"1.0\">" + table("i11u.t", NAME) + table("i11u.old", NAME) + "</Update>";
		String url = release("i11u", "1.0", v1, contract("i11u", "i11u.t") + contract("i11u.gone", "i11u.old"));
		udm("Registry", "URL", url);
		// Right after registry the installed version equals the file's version, so no update is
		// reported.
		assertTrue(udm("CheckUpdate", "ModuleName", "i11u").contains("<HasUpdate>false</HasUpdate>"));
		// The 2.0 block renames i11u.t to i11u.b, adds an age field to it, imports i11u.new and
		// drops i11u.old. The contract i11u.gone is absent from this release's UDS.
		release("i11u", "2.0", v1 + "<Update Version=\"2.0\"><Command Type=\"RenameTable\"><TableName>i11u.t</TableName><NewName>i11u.b</NewName>"
				+ "</Command><Command Type=\"AddField\"><TableName>i11u.b</TableName><Field Name=\"age\" DataType=\"Integer\"/></Command>"
				+ table("i11u.new", NAME) + "<Command Type=\"DropTable\"><TableName>i11u.old</TableName></Command></Update>", contract("i11u", "i11u.new"));
		assertTrue(udm("CheckUpdate", "ModuleName", "i11u").contains("<HasUpdate>true</HasUpdate><CurrentVersion>1.0</CurrentVersion>"
				+ "<LastestVersion>2.0</LastestVersion>"));
		udm("Update", "ModuleName", "i11u");
		assertEquals("2.0", q("select current_version from _udm where name='i11u'"));
		// Membership follows the changes: the renamed table and the new table belong to the
		// module, and the dropped table no longer does.
		assertEquals("Contract|i11u;UDT|i11u.b;UDT|i11u.new", q("select property_type, property_name from _udm_belong where module_name='i11u' order by 1, 2"));
		assertEquals("i11u.b;i11u.new", q("select name from _udt_table where name like 'i11u.%' order by 1"));
		assertEquals("age", q("select f.name from _udt_field f join _udt_table t on t.id=f.ref_table_id where t.name='i11u.b' and f.name<>'name'"));
		// Only i11u remains among the contracts, so the update removed i11u.gone, which the 2.0
		// release no longer ships.
		assertEquals("i11u", q("select name from _uds_contract where name like 'i11u%'"));
		ok("UDTService.DML.Insert", "<Request><i11u.new><name>New</name></i11u.new></Request>");
		assertTrue(call("i11u", "p.List", "<Request/>").contains("<name>New</name>"));
		assertTrue(udm("CheckUpdate", "ModuleName", "i11u").contains("<HasUpdate>false</HasUpdate>"));
	}

	@Test
	public void listModulesAndUnidentified() throws Exception {
		String url = release("i11l", "1.0", "<Update Version=\"1.0\">" + table("i11l.t", NAME) + "</Update>", contract("i11l", "i11l.t"));
		udm("Registry", "URL", url);
		assertTrue(ok("UDMService.ListModules", "<Request/>").contains("<Module><Name>i11l</Name><Provider>i11</Provider><Version>1.0</Version><URL>"
				+ url + "</URL><Property><Contract>i11l</Contract><UDT>i11l.t</UDT></Property></Module>"));
		// A table and a contract named i11x.free are created outside any module, so no module owns
		// them.
		ok("UDTService.DDL.CreateTable", "<Request><TableName>i11x.free</TableName></Request>");
		TestServer.sql(TestServer.APP_DB, "insert into _uds_contract (name, definition) values ('i11x.free', '<Definition/>')");
		String other = release("i11x", "1.0", "<Update Version=\"1.0\">" + table("i11l.t", NAME) + table("i11x.free", NAME)
				+ table("i11x.none", NAME) + "</Update>", contract("i11l", "i11l.t") + contract("i11x.free", "i11x.free") + contract("i11x.none", "i11x.none"));
		// Items of the release that already exist are listed as Occupied with their owning module,
		// or as Independent when no module owns them. i11x.none, which does not exist yet, is left
		// out of the result.
		String r = udm("ListUnidentified", "URL", other);
		assertTrue(r, r.contains("<Result><Contract Module=\"i11l\" Name=\"i11l\" Status=\"Occupied\"/><Contract Name=\"i11x.free\" "
				+ "Status=\"Independent\"/><Table Module=\"i11l\" Name=\"i11l.t\" Status=\"Occupied\"/><Table Name=\"i11x.free\" "
				+ "Status=\"Independent\"/></Result>"));
	}

	@Test
	public void recycleBinAndRemove() throws Exception {
		udm("Registry", "URL", release("i11r", "1.0", "<Update Version=\"1.0\">" + table("i11r.t", NAME) + "</Update>", contract("i11r", "i11r.t")));
		// The physical table is named "_$_" followed by the table's id, kept here so that its
		// removal can be checked at the end.
		String physical = "_$_" + q("select id from _udt_table where name='i11r.t'");
		// Moving to the recycle bin prefixes the table, the contract and the module names with
		// "_!_". The bin-only listing then shows the module while the default listing hides it,
		// and the contract can no longer be called.
		udm("SetRecycleBin", "ModuleName", "i11r");
		assertEquals("_!_i11r.t|_!_i11r|_!_i11r", q("select t.name, c.name, m.name from _udt_table t, _uds_contract c, _udm m "
				+ "where t.name like '%i11r%' and c.name like '%i11r%' and m.name like '%i11r%'"));
		assertTrue(ok("UDMService.ListModules", "<Request><InRecycleBin>true</InRecycleBin></Request>").contains("<Name>i11r</Name>"));
		assertTrue(!ok("UDMService.ListModules", "<Request/>").contains("<Name>i11r</Name>"));
		assertTrue(!call("i11r", "p.List", "<Request/>").contains("<Code>0</Code>"));

		// ToRecycleBin false restores the original names, and the contract answers again.
		ok("UDMService.SetRecycleBin", "<Request><ModuleName>i11r</ModuleName><ToRecycleBin>false</ToRecycleBin></Request>");
		assertEquals("i11r.t|i11r|i11r", q("select t.name, c.name, m.name from _udt_table t, _uds_contract c, _udm m "
				+ "where t.name like '%i11r%' and c.name like '%i11r%' and m.name like '%i11r%'"));
		assertTrue(call("i11r", "p.List", "<Request/>").contains("<Code>0</Code>"));

		// Remove clears all four bookkeeping tables and drops the physical table, which is checked
		// through pg_tables.
		udm("Remove", "ModuleName", "i11r");
		assertEquals("", q("select name from _udt_table where name like '%i11r%' union all select name from _uds_contract where name like '%i11r%'"
				+ " union all select name from _udm where name like '%i11r%' union all select module_name from _udm_belong where module_name like '%i11r%'"
				+ " union all select tablename from pg_tables where tablename='" + physical + "'"));
	}
}
