/*
 * Tests of module install, update, listing, recycle-bin and removal, run as HTTP calls to
 * UDMService on the demo application's _dev contract. Each test writes a module release XML under
 * target/udm and hands its file: URL to a service. Results are checked in two ways: through the
 * responses, and by reading the _udm, _udm_belong, _udt_table and _uds_contract tables over plain
 * JDBC. Each test uses its own module prefix (udma, udmf, udmu, udml, udmr), so one test's queries
 * do not match rows left by another in the shared database.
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
	/**
	 * Runs once before any test, so every test here assumes Develop mode is already on.
	 */
	@BeforeClass
	public static void developMode() throws Exception {
		TestServer.developMode(true);
	}

	/**
	 * Turns Develop mode back off after the last test of this class.
	 */
	@AfterClass
	public static void onlineMode() throws Exception {
		TestServer.developMode(false);
	}

	/**
	 * Builds the Envelope by plain string concatenation, so service and body must already be
	 * well-formed XML. No status check is made here, which lets tests assert on refused calls.
	 */
	private static String call(String contract, String service, String body) throws Exception {
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + service + "</TargetService></Header><Body>"
				+ body + "</Body></Envelope>");
	}

	/**
	 * Always targets the _dev contract. The assertion message carries the service name and the
	 * whole response, so a failure shows the server's error text. The check is a substring match,
	 * so a <Code>0</Code> anywhere in the response passes.
	 */
	private static String ok(String service, String body) throws Exception {
		String r = call("_dev", service, body);
		assertTrue(service + ": " + r, r.contains("<Code>0</Code>"));
		return r;
	}

	/**
	 * For example, udm("Registry", "URL", u) posts UDMService.Registry with the body
	 * <Request><URL>u</URL></Request>.
	 */
	private static String udm(String service, String tag, String value) throws Exception {
		return ok("UDMService." + service, "<Request><" + tag + ">" + value + "</" + tag + "></Request>");
	}

	/** Rows of a query on the demo database, columns joined by '|', rows by ';'. */
	private static String q(String sql) throws Exception {
		// Connects as postgres with an empty password to the demo application database named by
		// TestServer.
		try (Connection c = DriverManager.getConnection(TestServer.PG + TestServer.APP_DB, "postgres", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				// Trace for rows (a,b) and (c,d): the first column of the first row gets no prefix
				// because the builder is empty, then "|b" is added, then ";c|d", giving "a|b;c|d".
				// A SQL null shows as the text null, and no rows give "".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "|" : sb.length() > 0 ? ";" : "").append(rs.getString(i));
			}
			return sb.toString();
		}
	}

	/** Writes a release file and answers its file: URL. */
	private static String release(String module, String version, String udt, String uds) throws Exception {
		// The file is named only after the module, so releasing a later version of the same module
		// replaces the earlier file at the same URL.
		Path file = Paths.get("target/udm", module + ".xml").toAbsolutePath();
		Files.createDirectories(file.getParent());
		// The udt and uds fragments are inserted verbatim as the UDT and UDS property contents.
		Files.write(file, ("<Module Name=\"" + module + "\" Provider=\"udm\" Version=\"" + version + "\"><Property Name=\"UDT\">" + udt
				+ "</Property><Property Name=\"UDS\">" + uds + "</Property></Module>").getBytes(StandardCharsets.UTF_8));
		return file.toUri().toString();
	}

	private static String table(String name, String fields) {
		return "<Command Type=\"ImportTable\"><Table Name=\"" + name + "\">" + fields + "</Table></Command>";
	}

	/** A contract whose package p has the service List selecting the table's rows. */
	private static String contract(String name, String table) {
		return "<Contract Name=\"" + name + "\" Enabled=\"true\"><Definition><Authentication><Public/></Authentication></Definition>"
				+ "<Package Name=\"p\"><Service Name=\"List\" Enabled=\"true\"><Definition Type=\"UDT\"><Action>Select</Action><TableName>"
				+ table + "</TableName></Definition></Service></Package></Contract>";
	}

	/**
	 * A single String field called name, shared by every table these tests import.
	 */
	private static final String NAME = "<Field Name=\"name\" DataType=\"String\"/>";

	@Test
	public void registryInstallsTablesAndContracts() throws Exception {
		String url = release("udma", "1.0", "<Update Version=\"1.0\">" + table("udma.t", NAME) + "</Update>", contract("udma", "udma.t"));
		udm("Registry", "URL", url);
		ok("UDTService.DML.Insert", "<Request><udma.t><name>Amy</name></udma.t></Request>");
		String list = call("udma", "p.List", "<Request/>");
		assertTrue(list, list.contains("<Code>0</Code>") && list.contains("<name>Amy</name>"));
		// The _udm row reads as name, URL, provider and installed version.
		assertEquals("udma|" + url + "|udm|1.0", q("select * from _udm where name='udma'"));
		// The module owns exactly what its release declared: one contract and one UDT table.
		assertEquals("Contract|udma;UDT|udma.t", q("select property_type, property_name from _udm_belong where module_name='udma' order by 1"));

		// another module shipping a contract of the same name is refused, and nothing of it stays
		String taken = call("_dev", "UDMService.Registry", "<Request><URL>" + release("udmb", "1.0", "<Update Version=\"1.0\">"
				+ table("udmb.t", NAME) + "</Update>", contract("udma", "udmb.t")) + "</URL></Request>");
		// The contract name udma is already held by module udma, so Registry of udmb must fail.
		assertTrue(taken, !taken.contains("<Code>0</Code>") && taken.contains("Contract Name is already existed : udma"));
		// The refusal leaves neither udmb's table nor a module row behind, so Registry is
		// all-or-nothing here.
		assertEquals("", q("select name from _udt_table where name='udmb.t' union select name from _udm where name='udmb'"));
	}

	@Test
	public void forceRegistryInstallsOverExistingTables() throws Exception {
		// The table is created outside any module and given a row before the release names it.
		ok("UDTService.DDL.ImportTable", "<Request><Table Name=\"udmf.t\">" + NAME + "</Table></Request>");
		ok("UDTService.DML.Insert", "<Request><udmf.t><name>Kept</name></udmf.t></Request>");
		String url = release("udmf", "1.0", "<Update Version=\"1.0\">" + table("udmf.t", NAME) + table("udmf.u", NAME) + "</Update>",
				contract("udmf", "udmf.t"));
		String refused = call("_dev", "UDMService.Registry", "<Request><URL>" + url + "</URL></Request>");
		// Plain Registry refuses a release whose table already exists.
		assertTrue(refused, !refused.contains("<Code>0</Code>") && refused.contains("already exists"));
		// ForceRegistry adopts the existing udmf.t, keeping its row Kept, and creates udmf.u once.
		udm("ForceRegistry", "URL", url);
		assertEquals("Contract|udmf;UDT|udmf.t;UDT|udmf.u", q("select property_type, property_name from _udm_belong where module_name='udmf' order by 1, 2"));
		String list = call("udmf", "p.List", "<Request/>");
		assertTrue(list, list.contains("<Code>0</Code>") && list.contains("<name>Kept</name>"));
		assertEquals("1", q("select count(*) from _udt_table where name='udmf.u'"));
	}

	@Test
	public void updateAppliesTheLaterVersion() throws Exception {
		String v1 = "<Update Version=\"1.0\">" + table("udmu.t", NAME) + table("udmu.old", NAME) + "</Update>";
		String url = release("udmu", "1.0", v1, contract("udmu", "udmu.t") + contract("udmu.gone", "udmu.old"));
		udm("Registry", "URL", url);
		assertTrue(udm("CheckUpdate", "ModuleName", "udmu").contains("<HasUpdate>false</HasUpdate>"));
		// The 2.0 file repeats the 1.0 Update and adds a 2.0 Update. That 2.0 Update renames t to
		// b, adds age to b, imports new and drops old. Its UDS keeps only the contract udmu, now
		// pointing at udmu.new.
		release("udmu", "2.0", v1 + "<Update Version=\"2.0\"><Command Type=\"RenameTable\"><TableName>udmu.t</TableName><NewName>udmu.b</NewName>"
				+ "</Command><Command Type=\"AddField\"><TableName>udmu.b</TableName><Field Name=\"age\" DataType=\"Integer\"/></Command>"
				+ table("udmu.new", NAME) + "<Command Type=\"DropTable\"><TableName>udmu.old</TableName></Command></Update>", contract("udmu", "udmu.new"));
		assertTrue(udm("CheckUpdate", "ModuleName", "udmu").contains("<HasUpdate>true</HasUpdate><CurrentVersion>1.0</CurrentVersion>"
				+ "<LastestVersion>2.0</LastestVersion>"));
		// After the update udmu.t lives on as udmu.b and udmu.old is gone. The contract udmu.gone
		// is also removed, because the 2.0 UDS no longer lists it.
		udm("Update", "ModuleName", "udmu");
		assertEquals("2.0", q("select current_version from _udm where name='udmu'"));
		assertEquals("Contract|udmu;UDT|udmu.b;UDT|udmu.new", q("select property_type, property_name from _udm_belong where module_name='udmu' order by 1, 2"));
		assertEquals("udmu.b;udmu.new", q("select name from _udt_table where name like 'udmu.%' order by 1"));
		assertEquals("age", q("select f.name from _udt_field f join _udt_table t on t.id=f.ref_table_id where t.name='udmu.b' and f.name<>'name'"));
		assertEquals("udmu", q("select name from _uds_contract where name like 'udmu%'"));
		ok("UDTService.DML.Insert", "<Request><udmu.new><name>New</name></udmu.new></Request>");
		assertTrue(call("udmu", "p.List", "<Request/>").contains("<name>New</name>"));
		assertTrue(udm("CheckUpdate", "ModuleName", "udmu").contains("<HasUpdate>false</HasUpdate>"));
	}

	@Test
	public void listModulesAndUnidentified() throws Exception {
		String url = release("udml", "1.0", "<Update Version=\"1.0\">" + table("udml.t", NAME) + "</Update>", contract("udml", "udml.t"));
		udm("Registry", "URL", url);
		assertTrue(ok("UDMService.ListModules", "<Request/>").contains("<Module><Name>udml</Name><Provider>udm</Provider><Version>1.0</Version><URL>"
				+ url + "</URL><Property><Contract>udml</Contract><UDT>udml.t</UDT></Property></Module>"));
		// udmx.free gets a table and a contract that belong to no module; the contract is written
		// straight into the database.
		ok("UDTService.DDL.CreateTable", "<Request><TableName>udmx.free</TableName></Request>");
		TestServer.sql(TestServer.APP_DB, "insert into _uds_contract (name, definition) values ('udmx.free', '<Definition/>')");
		String other = release("udmx", "1.0", "<Update Version=\"1.0\">" + table("udml.t", NAME) + table("udmx.free", NAME)
				+ table("udmx.none", NAME) + "</Update>", contract("udml", "udml.t") + contract("udmx.free", "udmx.free") + contract("udmx.none", "udmx.none"));
		// Only names that already exist are reported: Occupied with the owning module, or
		// Independent when no module owns them. udmx.none does not exist yet, so it is absent.
		String r = udm("ListUnidentified", "URL", other);
		assertTrue(r, r.contains("<Result><Contract Module=\"udml\" Name=\"udml\" Status=\"Occupied\"/><Contract Name=\"udmx.free\" "
				+ "Status=\"Independent\"/><Table Module=\"udml\" Name=\"udml.t\" Status=\"Occupied\"/><Table Name=\"udmx.free\" "
				+ "Status=\"Independent\"/></Result>"));
	}

	@Test
	public void recycleBinAndRemove() throws Exception {
		udm("Registry", "URL", release("udmr", "1.0", "<Update Version=\"1.0\">" + table("udmr.t", NAME) + "</Update>", contract("udmr", "udmr.t")));
		// The physical table is named _$_ followed by the UDT table id, and is kept here to check
		// its drop later.
		String physical = "_$_" + q("select id from _udt_table where name='udmr.t'");
		// Without ToRecycleBin the module is moved into the bin: the table, contract and module
		// names all gain the _!_ prefix.
		udm("SetRecycleBin", "ModuleName", "udmr");
		// The three tables are cross-joined, so the single expected row shows exactly one matching
		// name in each.
		assertEquals("_!_udmr.t|_!_udmr|_!_udmr", q("select t.name, c.name, m.name from _udt_table t, _uds_contract c, _udm m "
				+ "where t.name like '%udmr%' and c.name like '%udmr%' and m.name like '%udmr%'"));
		assertTrue(ok("UDMService.ListModules", "<Request><InRecycleBin>true</InRecycleBin></Request>").contains("<Name>udmr</Name>"));
		assertTrue(!ok("UDMService.ListModules", "<Request/>").contains("<Name>udmr</Name>"));
		assertTrue(!call("udmr", "p.List", "<Request/>").contains("<Code>0</Code>"));

		// ToRecycleBin false restores the original names and makes the contract callable again.
		ok("UDMService.SetRecycleBin", "<Request><ModuleName>udmr</ModuleName><ToRecycleBin>false</ToRecycleBin></Request>");
		assertEquals("udmr.t|udmr|udmr", q("select t.name, c.name, m.name from _udt_table t, _uds_contract c, _udm m "
				+ "where t.name like '%udmr%' and c.name like '%udmr%' and m.name like '%udmr%'"));
		assertTrue(call("udmr", "p.List", "<Request/>").contains("<Code>0</Code>"));

		udm("Remove", "ModuleName", "udmr");
		// Remove deletes every metadata row of the module and also drops its physical table.
		assertEquals("", q("select name from _udt_table where name like '%udmr%' union all select name from _uds_contract where name like '%udmr%'"
				+ " union all select name from _udm where name like '%udmr%' union all select module_name from _udm_belong where module_name like '%udmr%'"
				+ " union all select tablename from pg_tables where tablename='" + physical + "'"));
	}
}
