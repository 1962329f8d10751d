/*
 * Exercises the user-defined-table DDL and DML services by posting XML envelopes through
 * TestServer, then checks both the XML answers and the real PostgreSQL state read straight over
 * JDBC. The class setup turns develop mode on once before all tests, and the teardown deletes the
 * services and contract the tests registered before turning it off. The helpers call, ok, q and
 * physical carry every step: call builds and posts an envelope, ok also asserts a zero result
 * code, q flattens query rows into one string, and physical maps a logical table name to its
 * stored table. Tables created here are not all dropped afterwards, and CreateTable refuses an
 * existing name, so each test method uses its own table names.
 */
package ischool.udt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDT on the demo application's database: the DDL and DML services on the _dev contract (server mode Develop,
 * switched on through the server row's Mode property for this class only) and once on a shared contract.
 * Owner and Sharer come from the shared application's resources, which every application takes.
 */
public class UDTServicesTest {
	/**
	 * Runs once before any test, so every call to the _dev contract below reaches the services in
	 * develop mode.
	 */
	@BeforeClass
	public static void developMode() throws Exception {
		TestServer.developMode(true);
	}

	@AfterClass
	public static void onlineMode() throws Exception {
		// The LIKE pattern covers both services added with addService (Demo.UdtCreateTable and
		// Demo.UdtNames), and the contract name is the one sqlNamingTablesIsRewritten inserts;
		// this cleanup runs while develop mode is still on.
		TestServer.sql(TestServer.SERVER_DB, "DELETE FROM service WHERE full_name LIKE 'Demo.Udt%'; DELETE FROM contract WHERE name='udtsql'");
		TestServer.developMode(false);
	}

	/**
	 * Posts to demo/<contract> with the service name in the Header and the body placed verbatim in
	 * the Body, so callers must pass well-formed XML. The raw answer comes back unchecked, which
	 * is what the tests that expect a refusal need.
	 */
	private static String call(String contract, String service, String body) throws Exception {
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + service + "</TargetService></Header><Body>"
				+ body + "</Body></Envelope>");
	}

	/** Calls UDTService.&lt;service&gt; on _dev and checks that it succeeded. */
	private static String ok(String service, String body) throws Exception {
		// Only this helper adds the "UDTService." prefix; call() uses the service name exactly as
		// given.
		String r = call("_dev", "UDTService." + service, body);
		// Success is judged only by the substring <Code>0</Code>, and the assertion message
		// carries the whole answer for diagnosis.
		assertTrue(service + ": " + r, r.contains("<Code>0</Code>"));
		return r;
	}

	/** Rows of a query on the demo database, columns joined by '|', rows by ';'. */
	private static String q(String sql) throws Exception {
		// Opens a fresh connection as postgres for every query, bypassing the services so
		// assertions see the actual catalog and data; try-with-resources closes the result set,
		// statement and connection in that order.
		try (Connection c = DriverManager.getConnection(TestServer.PG + TestServer.APP_DB, "postgres", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				// The first column of the first row gets no separator, the first column of later
				// rows gets ';' because sb is no longer empty, and every other column gets '|'.
				// Rows (a,1) and (b,NULL) give "a|1;b|null", since getString returns null and
				// append writes "null". A query with no rows gives "", which the tests use to
				// assert absence.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "|" : sb.length() > 0 ? ";" : "").append(rs.getString(i));
			}
			return sb.toString();
		}
	}

	/**
	 * A logical name such as udt.t1 is stored as "_$_" plus its _udt_table id, so id 17 gives
	 * "_$_17".
	 */
	private static String physical(String table) throws Exception {
		return "_$_" + q("select id from _udt_table where name='" + table + "'");
	}

	/**
	 * The rest argument is raw XML placed after TableName inside the same Request.
	 */
	private static String request(String table, String rest) {
		return "<Request><TableName>" + table + "</TableName>" + rest + "</Request>";
	}

	@Test
	public void ddlServices() throws Exception {
		// The steps in this method depend on one another: t1 is later the target of the foreign
		// key, the DML commands and the update-log checks.
		ok("DDL.CreateTable", request("udt.t1", ""));
		String t1 = physical("udt.t1");
		assertEquals("postgres", q("select tableowner from pg_tables where tablename='" + t1 + "'"));
		// Four fields are added in one request; tmp exists only so DropField has something to
		// remove.
		ok("DDL.AddField", request("udt.t1", "<Field Name=\"name\" DataType=\"String\" Indexed=\"true\"/><Field Name=\"age\" DataType=\"Integer\"/>"
				+ "<Field Name=\"score\" DataType=\"Number\" Default=\"0\"/><Field Name=\"tmp\" DataType=\"String\"/>"));
		ok("DDL.DropField", request("udt.t1", "<FieldName>tmp</FieldName>"));
		ok("DDL.RenameField", request("udt.t1", "<FieldName>age</FieldName><NewFieldName>years</NewFieldName>"));
		ok("DDL.AlterFieldDataType", request("udt.t1", "<FieldName>years</FieldName><DataType>BigInt</DataType>"));
		ok("DDL.AlterFieldAllowNull", request("udt.t1", "<FieldName>name</FieldName><AllowNull>false</AllowNull>"));
		ok("DDL.AlterFieldIndexed", request("udt.t1", "<FieldName>years</FieldName><Indexed>true</Indexed>"));
		ok("DDL.AlterFieldSetDefault", request("udt.t1", "<FieldName>name</FieldName><Default>'x'</Default>"));
		ok("DDL.AlterFieldDropDefault", request("udt.t1", "<FieldName>score</FieldName>"));
		// Skipping the first two physical columns leaves only the added fields, sorted by name.
		// The expected rows follow the steps above: age became years and was widened to bigint,
		// name became NOT NULL with default 'x', and score's default of 0 was dropped so
		// column_default prints as null.
		assertEquals("name|character varying|NO|'x'::character varying;score|numeric|YES|null;years|bigint|YES|null",
				q("select column_name, data_type, is_nullable, column_default from information_schema.columns where table_name='" + t1
						+ "' and ordinal_position>2 order by 1"));
		String table = ok("DDL.GetTable", request("udt.t1", ""));
		// GetTable lists fields sorted by name with their attributes in alphabetical order, and
		// Default is empty where no default is set.
		assertTrue(table, table.contains("<Field AllowNull=\"false\" DataType=\"String\" Default=\"'x'\" Indexed=\"true\" Name=\"name\"/>"
				+ "<Field AllowNull=\"true\" DataType=\"Number\" Default=\"\" Indexed=\"false\" Name=\"score\"/>"
				+ "<Field AllowNull=\"true\" DataType=\"BigInt\" Default=\"\" Indexed=\"true\" Name=\"years\"/>"));
		// SetUnique takes a Table element rather than TableName, and names the constraint
		// uniq_<table>_<field>.
		assertTrue(ok("DDL.SetUnique", "<Request><Table Name=\"udt.t1\"><Unique><FieldName>name</FieldName></Unique></Table></Request>")
				.contains("<Name>uniq_udt.t1_name</Name>"));
		assertTrue(ok("DDL.ListUnique", request("udt.t1", "")).contains("<Unique Name=\"uniq_udt.t1_name\"><FieldName>name</FieldName></Unique>"));

		// once through a shared contract's Java.Method service, Owner and Sharer in the handler's resources
		TestServer.addService("public", "Demo.UdtCreateTable", "<Service><ServiceDescription><Handler ExecType=\"Java.Method\">"
				+ "<ClassName>ischool.udt.services.ddl.DDLServices</ClassName><MethodName>createTable</MethodName>"
				+ "<Resources>" + TestServer.ROLES + "</Resources></Handler></ServiceDescription></Service>");
		// The same createTable method reached through a shared contract must answer with both a
		// zero code and a Succeed element.
		String shared = call("public", "Demo.UdtCreateTable", request("udt.t2", ""));
		assertTrue(shared, shared.contains("<Code>0</Code>") && shared.contains("<Succeed/>"));
		ok("DDL.AddField", request("udt.t2", "<Field Name=\"ref\" DataType=\"String\"/>"));
		// The referenced column name already carries the unique constraint from SetUnique, which
		// PostgreSQL requires on a foreign key's referenced column. The key is named
		// fk_<table>_<field>_<reference table>_<reference field>.
		ok("DDL.AddForeignKey", "<Request><ForeignKey TableName=\"udt.t2\" ReferenceTable=\"udt.t1\"><Field Name=\"ref\" Reference=\"name\"/></ForeignKey></Request>");
		String fk = "<ForeignKey Name=\"fk_udt.t2_ref_udt.t1_name\" ReferenceTable=\"udt.t1\" TableName=\"udt.t2\"><Field Name=\"ref\" Reference=\"name\"/></ForeignKey>";
		assertTrue(ok("DDL.GetTable", request("udt.t2", "")).contains(fk));
		// The foreign key is removed before the unique constraint it relies on.
		ok("DDL.RemoveForeignKey", request("udt.t2", "<ForeignKeyName>fk_udt.t2_ref_udt.t1_name</ForeignKeyName>"));
		ok("DDL.RemoveUnique", request("udt.t1", "<UniqueName>uniq_udt.t1_name</UniqueName>"));
		assertFalse(ok("DDL.GetTable", request("udt.t2", "")).contains("<ForeignKey"));
		assertFalse(ok("DDL.ListUnique", request("udt.t1", "")).contains("<Unique"));
		// t2 continues as t3 and is used below for the recycle bin and DropTable.
		ok("DDL.RenameTable", request("udt.t2", "<NewName>udt.t3</NewName>"));

		ok("DDL.ImportTable", "<Request><Table Name=\"udt.t4\"><Field Name=\"a\" DataType=\"String\"/><Field Name=\"b\" DataType=\"Integer\"/>"
				+ "<Unique><FieldName>a</FieldName></Unique></Table></Request>");
		// The physical name is captured now so the last assertion can confirm the stored table is
		// really gone after DropTables.
		String t4 = physical("udt.t4");
		// SetTable takes a bare Table with no Request wrapper; it redefines t4 so that field b is
		// replaced by a Boolean c.
		ok("DDL.SetTable", "<Table Name=\"udt.t4\"><Field Name=\"a\" DataType=\"String\"/><Field Name=\"c\" DataType=\"Boolean\"/>"
				+ "<Unique><FieldName>a</FieldName></Unique></Table>");
		// One SetTables call redefines t4 (a becomes indexed) and creates t5, and Succeed counts
		// both tables.
		assertTrue(ok("DDL.SetTables", "<Request><Table Name=\"udt.t4\"><Field Name=\"a\" DataType=\"String\" Indexed=\"true\"/>"
				+ "<Field Name=\"c\" DataType=\"Boolean\"/><Unique><FieldName>a</FieldName></Unique></Table>"
				+ "<Table Name=\"udt.t5\"><Field Name=\"x\" DataType=\"Number\"/></Table></Request>").contains("<Succeed>2</Succeed>"));
		assertTrue(ok("DDL.GetTable", request("udt.t4", "")).contains("<Table Name=\"udt.t4\"><Field AllowNull=\"true\" DataType=\"String\" Default=\"\" "
				+ "Indexed=\"true\" Name=\"a\"/><Field AllowNull=\"true\" DataType=\"Boolean\" Default=\"\" Indexed=\"false\" Name=\"c\"/>"
				+ "<Unique Name=\"uniq_udt.t4_a\"><FieldName>a</FieldName></Unique></Table>"));

		// every command type of updateSchema; RemoveUnique finds its table while the request is parsed
		ok("DDL.UpdateSchema", "<Request>"
				+ "<Command Type=\"CreateTable\"><TableName>udt.u1</TableName></Command>"
				+ "<Command Type=\"AddField\"><TableName>udt.u1</TableName><Field Name=\"f\" DataType=\"String\"/></Command>"
				+ "<Command Type=\"AddField\"><TableName>udt.u1</TableName><Field Name=\"g\" DataType=\"Integer\"/></Command>"
				+ "<Command Type=\"AlterFieldAllowNull\"><TableName>udt.u1</TableName><FieldName>f</FieldName><AllowNull>false</AllowNull></Command>"
				+ "<Command Type=\"AlterFieldDataType\"><TableName>udt.u1</TableName><FieldName>g</FieldName><DataType>String</DataType></Command>"
				+ "<Command Type=\"AlterFieldSetDefault\"><TableName>udt.u1</TableName><FieldName>g</FieldName><Default>'v'</Default></Command>"
				+ "<Command Type=\"AlterFieldDropDefault\"><TableName>udt.u1</TableName><FieldName>g</FieldName></Command>"
				+ "<Command Type=\"AlterFieldIndexed\"><TableName>udt.u1</TableName><FieldName>g</FieldName><Indexed>true</Indexed></Command>"
				+ "<Command Type=\"SetUnique\"><TableName>udt.u1</TableName><Unique><FieldName>f</FieldName></Unique></Command>"
				+ "<Command Type=\"RenameField\"><TableName>udt.u1</TableName><FieldName>g</FieldName><NewFieldName>h</NewFieldName></Command>"
				+ "<Command Type=\"ImportTable\"><Table Name=\"udt.u2\"><Field Name=\"r\" DataType=\"String\"/></Table></Command>"
				+ "<Command Type=\"AddForeignKey\"><ForeignKey TableName=\"udt.u2\" ReferenceTable=\"udt.u1\"><Field Name=\"r\" Reference=\"f\"/></ForeignKey></Command>"
				+ "<Command Type=\"RemoveForeignKey\"><TableName>udt.u2</TableName><ForeignKeyName>fk_udt.u2_r_udt.u1_f</ForeignKeyName></Command>"
				+ "<Command Type=\"RemoveUnique\"><TableName>udt.t4</TableName><UniqueName>uniq_udt.t4_a</UniqueName></Command>"
				+ "<Command Type=\"RenameTable\"><TableName>udt.u2</TableName><NewName>udt.u3</NewName></Command>"
				+ "<Command Type=\"DropTable\"><TableName>udt.u3</TableName></Command></Request>");
		// Field h exists only because of the RenameField in the previous batch; once it is
		// removed, f is the only field left in u1.
		ok("DDL.UpdateSchema", "<Request><Command Type=\"RemoveField\"><TableName>udt.u1</TableName><FieldName>h</FieldName></Command></Request>");
		// f stays NOT NULL from AlterFieldAllowNull and unique from SetUnique, even though the
		// DropTable in the batch removed the table that referenced it.
		assertTrue(ok("DDL.GetTable", request("udt.u1", "")).contains("<Table Name=\"udt.u1\"><Field AllowNull=\"false\" DataType=\"String\" "
				+ "Default=\"\" Indexed=\"false\" Name=\"f\"/><Unique Name=\"uniq_udt.u1_f\"><FieldName>f</FieldName></Unique></Table>"));
		// Confirms that the batch's RemoveUnique acted on t4, a table no other command in that
		// batch touched.
		assertFalse(ok("DDL.ListUnique", request("udt.t4", "")).contains("<Unique"));

		// Without ToRecycleBin the table goes to the recycle bin; ListTableNames then shows it
		// with the "_!_" prefix, while ListTables shows it only when InRecycleBin is true.
		ok("DDL.SetTableRecycleBin", request("udt.t3", ""));
		assertTrue(ok("DDL.ListTables", "<Request><InRecycleBin>true</InRecycleBin></Request>").contains("<Table Name=\"udt.t3\">"));
		assertTrue(ok("DDL.ListTableNames", "<Request/>").contains("<TableName>_!_udt.t3</TableName>"));
		// ToRecycleBin=false restores the table, so both t3 and t1 are listed again.
		ok("DDL.SetTableRecycleBin", request("udt.t3", "<ToRecycleBin>false</ToRecycleBin>"));
		String tables = ok("DDL.ListTables", "<Request/>");
		assertTrue(tables, tables.contains("<Table Name=\"udt.t3\">") && tables.contains("<Table Name=\"udt.t1\">"));

		// $udt.t1 and $udt.t4 are logical names inside raw SQL; each insert gives its table an
		// update-log entry for the next checks.
		ok("DML.Command", "<Request><Command>insert into $udt.t1 (name) values ('a')</Command><Command>insert into $udt.t4 (a) values ('b')</Command></Request>");
		// A BeforeTime far in the future clears t1's whole log, so its last Sequence comes back
		// empty.
		ok("DDL.DeleteUpdateLog", "<Request><BeforeTime>2999/01/01 00:00:00</BeforeTime><TableName>udt.t1</TableName></Request>");
		assertTrue(ok("DML.GetLastTimestamp", request("udt.t1", "")).contains("Sequence=\"\""));
		// With no TableName the cutoff applies to every table, but it predates the insert, so t4
		// keeps its sequence.
		ok("DDL.DeleteUpdateLog", "<Request><BeforeTime>2000/01/01 00:00:00</BeforeTime></Request>");
		assertFalse(ok("DML.GetLastTimestamp", request("udt.t4", "")).contains("Sequence=\"\""));

		ok("DDL.DropTable", request("udt.t3", ""));
		ok("DDL.DropTables", "<Request><TableName>udt.t4</TableName><TableName>udt.t5</TableName></Request>");
		String names = ok("DDL.ListTableNames", "<Request/>");
		assertTrue(names, names.contains("<TableName>udt.t1</TableName>") && !names.contains("udt.t3") && !names.contains("udt.t4")
				&& !names.contains("udt.t5"));
		// An empty result means pg_tables no longer holds t4's physical table.
		assertEquals("", q("select tablename from pg_tables where tablename='" + t4 + "'"));
	}

	@Test
	public void recycleBinKeepsMixedCaseName() throws Exception {
		// The name is created in mixed case, listed in lower case both in the recycle bin and
		// after restoring, and must still resolve in its original case for AddField.
		ok("DDL.CreateTable", request("udt.Shop", ""));
		ok("DDL.SetTableRecycleBin", request("udt.Shop", ""));
		assertTrue(ok("DDL.ListTables", "<Request><InRecycleBin>true</InRecycleBin></Request>").contains("<Table Name=\"udt.shop\""));
		ok("DDL.SetTableRecycleBin", request("udt.Shop", "<ToRecycleBin>false</ToRecycleBin>"));
		assertTrue(ok("DDL.ListTables", "<Request/>").contains("<Table Name=\"udt.shop\""));
		ok("DDL.AddField", request("udt.Shop", "<Field Name=\"n\" DataType=\"String\"/>"));
	}

	@Test
	public void dmlServices() throws Exception {
		// One field of each data type is declared, so the select, query and change-set checks
		// cover each conversion.
		ok("DDL.ImportTable", "<Request><Table Name=\"udt.d1\"><Field Name=\"name\" DataType=\"String\"/><Field Name=\"age\" DataType=\"Integer\"/>"
				+ "<Field Name=\"score\" DataType=\"Number\"/><Field Name=\"born\" DataType=\"Datetime\"/><Field Name=\"active\" DataType=\"Boolean\"/></Table></Request>");
		// Takes the global last Sequence before any insert and prefixes "0", so an empty value
		// becomes "0" and 42 becomes "042"; it is the lower bound for GetChangeSet below.
		String seq = ok("DML.GetLastTimestamp", "<Request/>").replaceAll("(?s).*Sequence=\"(\\d*)\".*", "0$1");
		// Three records go in one Insert; Amy has no score, Bob and Cy'x have no born or active,
		// and Cy'x carries an apostrophe to test quoting.
		String ids = ok("DML.Insert", "<Request><udt.d1><name>Amy</name><age>12</age><born>2010/01/02</born><active>true</active></udt.d1>"
				+ "<udt.d1><name>Bob</name><age>13</age><score>7.5</score></udt.d1><udt.d1><name>Cy'x</name><age>14</age><score>0</score></udt.d1></Request>");
		// The reluctant match takes the first NewUID, which belongs to Amy, the first record sent;
		// splitting on <NewUID> and subtracting one counts the ids.
		String amy = ids.replaceAll("(?s).*?<NewUID>(\\d+)</NewUID>.*", "$1");
		assertEquals(3, ids.split("<NewUID>").length - 1);
		assertTrue(ok("DML.Select", "<Request TableName=\"udt.d1\"><Field><All/></Field><Condition><Equals FieldName=\"name\">Amy</Equals></Condition></Request>")
				.contains("<uid>" + amy + "</uid>"));
		String all = ok("DML.Select", "<Request TableName=\"udt.d1\"><Field><All/></Field><Condition><Equals FieldName=\"uid\">" + amy + "</Equals></Condition></Request>");
		// Amy's missing score comes back as an empty element, and a date given without a time is
		// returned at 00:00:00.
		assertTrue(all, all.contains("<name>Amy</name><age>12</age><score/><born>2010/01/02 00:00:00</born><active>true</active></udt.d1></Response>"));
		// each comparer holds for Bob only
		String bob = ok("DML.Select", "<Request TableName=\"udt.d1\"><Field><name/></Field><Condition><And><NotEquals FieldName=\"name\">Amy</NotEquals>"
				+ "<Greater FieldName=\"age\">12</Greater><Less FieldName=\"age\">14</Less><GreaterEquals FieldName=\"score\">7.5</GreaterEquals>"
				+ "<LessEquals FieldName=\"score\">7.5</LessEquals><Like FieldName=\"name\">o</Like><NotLike FieldName=\"name\">y</NotLike>"
				+ "<StartWith FieldName=\"name\">B</StartWith><EndWith FieldName=\"name\">b</EndWith><NotIn FieldName=\"age\"><Value>12</Value>"
				+ "<Value>14</Value></NotIn></And></Condition></Request>");
		// Bob (age 13, score 7.5) is the only row matching every comparer: Amy is excluded by
		// NotEquals and Cy'x by Less and EndWith.
		assertTrue(bob, bob.contains("<Response><udt.d1><name>Bob</name></udt.d1></Response>"));
		// The Or matches Amy (score null) and Cy'x (age 14), Not EndWith b would exclude Bob, and
		// age DESC puts Cy'x (14) before Amy (12); with PageSize 1, page 1 is Cy'x and page 2 is
		// Amy.
		String page = "<Field><name/></Field><Condition><Or><IsNull FieldName=\"score\"/><In FieldName=\"age\"><Value>14</Value></In></Or>"
				+ "<Not><EndWith FieldName=\"name\">b</EndWith></Not></Condition><Order><age>DESC</age></Order><Pagination><PageSize>1</PageSize>";
		assertTrue(ok("DML.Select", "<Request TableName=\"udt.d1\">" + page + "<StartPage>1</StartPage></Pagination></Request>")
				.contains("<Response><udt.d1><name>Cy'x</name></udt.d1></Response>"));
		assertTrue(ok("DML.Select", "<Request TableName=\"udt.d1\">" + page + "<StartPage>2</StartPage></Pagination></Request>")
				.contains("<Response><udt.d1><name>Amy</name></udt.d1></Response>"));

		// The count adds up both update blocks, one row each, giving 2.
		assertTrue(ok("DML.Update", "<Request><udt.d1><Field><score>9</score></Field><Condition><Equals FieldName=\"name\">Amy</Equals></Condition></udt.d1>"
				+ "<udt.d1><Field><score>8</score></Field><Condition><Equals FieldName=\"name\">Bob</Equals></Condition></udt.d1></Request>")
				.contains("<Update>2</Update>"));
		// The first command changes one row and the second all three, giving 4; ages become Amy
		// 14, Bob 14 and Cy'x 15.
		assertTrue(ok("DML.Command", "<Request><Command>update $udt.d1 set age=age+1 where name='Amy'</Command>"
				+ "<Command>update $udt.d1 set age=age+1</Command></Request>").contains("<Update>4</Update>"));
		assertTrue(ok("DML.Delete", "<Request><udt.d1><Condition><Equals FieldName=\"name\">Bob</Equals></Condition></udt.d1></Request>")
				.contains("<Update>1</Update>"));
		// Column types in Metadata come from the field definitions; the record values reflect the
		// score update (Amy 9) and both age increments, with Bob already deleted.
		String query = ok("DML.Query", "<Request><SQL>select name, age, score from $udt.d1 order by name</SQL></Request>");
		assertTrue(query, query.contains("<Metadata><Column Field=\"name\" Index=\"1\" Type=\"String\"/><Column Field=\"age\" Index=\"2\" Type=\"Integer\"/>"
				+ "<Column Field=\"score\" Index=\"3\" Type=\"Number\"/></Metadata><Record><Column Index=\"1\">Amy</Column><Column Index=\"2\">14</Column>"
				+ "<Column Index=\"3\">9</Column></Record><Record><Column Index=\"1\">Cy'x</Column><Column Index=\"2\">15</Column>"));

		// Amy: insert, update, two commands
		String changes = ok("DML.GetChangeSet", "<Request><Condition><Sequence>" + seq + "</Sequence><TableName>udt.d1</TableName></Condition><All/></Request>");
		// Cuts out the Change element whose DataID is Amy's uid; its Count of 4 is the insert, the
		// Update and the two commands, while its Action stays INSERT.
		String change = changes.replaceAll("(?s).*(<Change [^>]*DataID=\"" + amy + "\"[^>]*>).*", "$1");
		assertTrue(changes, change.contains("Action=\"INSERT\" Count=\"4\"") && change.contains("TableName=\"udt.d1\""));
		// One Change per inserted record, Bob's included although he was deleted.
		assertEquals(3, changes.split("<Change ").length - 1);
		// The largest LastSequence across all changes must equal the table's own last timestamp.
		long last = 0;
		for (Matcher m = Pattern.compile("LastSequence=\"(\\d+)\"").matcher(changes); m.find();)
			last = Math.max(last, Long.parseLong(m.group(1)));
		assertTrue(ok("DML.GetLastTimestamp", request("udt.d1", "")).contains("Sequence=\"" + last + "\""));
	}

	@Test
	public void sqlNamingTablesIsRewritten() throws Exception {
		ok("DDL.ImportTable", "<Request><Table Name=\"udt.r1\"><Field Name=\"name\" DataType=\"String\"/></Table></Request>");
		ok("DML.Insert", "<Request><udt.r1><name>Amy</name></udt.r1></Request>");
		String t = physical("udt.r1");
		// a DBHelper rule; Develop mode answers its SQL too
		TestServer.addService("public", "Demo.UdtNames", "<Service><ServiceDescription><Handler ExecType=\"UTIL.DBHELPER3\"><ResourceName>R</ResourceName>"
				+ "<Resources><Resource Name=\"R\"><Action>Select</Action><SQLTemplate>SELECT @@FieldList FROM $udt.r1 WHERE @@Condition</SQLTemplate>"
				+ "<ResponseRecordElement>Response/R</ResponseRecordElement><FieldList Name=\"FieldList\" Source=\"Field\"><Field Source=\"Name\" "
				+ "Target=\"name\" Mandatory=\"true\"/></FieldList><Conditions Name=\"Condition\" Source=\"Condition\"><Condition Source=\"Name\" "
				+ "Target=\"name\"/></Conditions></Resource></Resources></Handler></ServiceDescription></Service>");
		// In develop mode the rule's answer includes its generated SQL, so seeing the physical
		// name after FROM shows that $udt.r1 was rewritten; the Name element is mapped from the
		// name field.
		String rule = call("public", "Demo.UdtNames", "<Request><Condition><Name>Amy</Name></Condition></Request>");
		assertTrue(rule, rule.contains("FROM " + t + " WHERE") && rule.contains("<Response><R><Name>Amy</Name></R></Response>"));
		// an SQL restriction and an SQL extender of a contract's authentication
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO contract (ref_application_id, name, config, resource) SELECT id, 'udtsql', '<Config>"
				+ "<Authentication><Public/><UserInfoProcessors><Processor Type=\"Restrict\"><Restrict Type=\"SQL\">SELECT count(*) FROM $udt.r1 "
				+ "WHERE name=''Amy''</Restrict></Processor><Processor Type=\"ExtendProperty\"><ExtendProperty Type=\"sql\">SELECT name AS udtname "
				+ "FROM $udt.r1</ExtendProperty></Processor></UserInfoProcessors></Authentication></Config>', '<Resources/>' FROM application "
				+ "WHERE name='shared'; INSERT INTO package (name, full_name, ref_contract_id) SELECT '.', '.', id FROM contract WHERE name='udtsql'");
		// The contract and package rows were written straight into the server database, so the
		// test reloads before calling the new contract.
		TestServer.reload();
		// Connect succeeds only through the SQL restriction, which counts Amy's row, and the
		// extender adds udtname from the same table; the doubled quotes in the insert produce
		// 'Amy' inside the stored config.
		String connect = TestServer.get("demo/udtsql/DS.Base.Connect?rsptype=DSResponse");
		assertTrue(connect, connect.contains("<Code>0</Code>") && connect.contains("<Property Name=\"udtname\">Amy</Property>"));
	}

	@Test
	public void legacyTablesAreMigrated() throws Exception {
		// Old-style tables store each value as text in a column numbered by field_num, with the
		// indexed field 3 placed in index_string_3 and Booleans written as '1' and '0'.
		TestServer.sql(TestServer.APP_DB, "CREATE TABLE tables (id int, name varchar(200));"
				+ "CREATE TABLE fields (id int, table_id int, name varchar(200), datatype varchar(20), indexed boolean, field_num int);"
				+ "CREATE TABLE data (id bigint, table_id int, last_update timestamp, value_1 text, value_2 text, index_string_3 text, value_4 text);"
				+ "INSERT INTO tables VALUES (1, 'udt.legacy');"
				+ "INSERT INTO fields VALUES (1, 1, 'score', 'Number', false, 1), (2, 1, 'passed', 'Boolean', false, 2),"
				+ " (3, 1, 'name', 'String', true, 3), (4, 1, 'born', 'DateTime', false, 4);"
				+ "INSERT INTO data VALUES (900001, 1, '2020-01-01 10:00', '7.5', '1', 'Amy', '2010/01/02 03:04:05'), (900002, 1, now(), '0', '0', 'Bob', null)");
		// The finally block drops the legacy tables even when an assertion fails.
		try {
			// MigrateSchema builds UDT definitions from tables and fields and lists each migrated
			// table; the indexed legacy field keeps Indexed=true.
			assertTrue(ok("DDL.MigrateSchema", "<Request/>").contains("<TableName Name=\"udt.legacy\">"));
			assertTrue(ok("DDL.GetTable", request("udt.legacy", "")).contains("DataType=\"String\" Default=\"\" Indexed=\"true\" Name=\"name\""));
			ok("DDL.MigrateData", "<Request/>");
			// Ordering by name puts Amy first; the legacy id and last_update come back as uid and
			// last_update.
			String rows = ok("DML.Select", "<Request TableName=\"udt.legacy\"><Field><All/></Field><Condition/><Order><name>ASC</name></Order></Request>");
			// Migration converts '1' to true, keeps 7.5, and formats the timestamps in the
			// services' yyyy/MM/dd HH:mm:ss style.
			assertTrue(rows, rows.contains("<uid>900001</uid><last_update>2020/01/01 10:00:00</last_update><score>7.5</score><passed>true</passed>"
					+ "<name>Amy</name><born>2010/01/02 03:04:05</born></udt.legacy><udt.legacy><uid>900002</uid>"));
			// Bob's '0' becomes false and his null born an empty element.
			assertTrue(rows, rows.contains("<score>0</score><passed>false</passed><name>Bob</name><born/></udt.legacy></Response>"));
		} finally {
			TestServer.sql(TestServer.APP_DB, "DROP TABLE tables, fields, data");
		}
	}

	@Test
	public void refusedDdlAnswersItsError() throws Exception {
		ok("DDL.CreateTable", request("udt.x1", ""));
		// A second CreateTable for the same name is refused with a nonzero code and its message.
		String exists = call("_dev", "UDTService.DDL.CreateTable", request("udt.x1", ""));
		assertTrue(exists, !exists.contains("<Code>0</Code>") && exists.contains("Table 『udt.x1』already exists"));
		// A space makes the table name invalid, and the same check covers the new name in
		// RenameTable below.
		String badTable = call("_dev", "UDTService.DDL.CreateTable", request("udt x2", ""));
		assertTrue(badTable, !badTable.contains("<Code>0</Code>") && badTable.contains("Table name is invalid."));
		String badField = call("_dev", "UDTService.DDL.AddField", request("udt.x1", "<Field Name=\"a b\" DataType=\"String\"/>"));
		assertTrue(badField, !badField.contains("<Code>0</Code>") && badField.contains("Invalid field name : a b"));
		// A quote inside the quoted default makes the value invalid.
		String badDefault = call("_dev", "UDTService.DDL.AddField", request("udt.x1", "<Field Name=\"c\" DataType=\"String\" Default=\"'it's'\"/>"));
		assertTrue(badDefault, !badDefault.contains("<Code>0</Code>") && badDefault.contains("Invalid Default Value : 'it's'"));
		// Neither refused AddField left a field row behind in _udt_field.
		assertEquals("", q("select f.name from _udt_field f join _udt_table t on t.id=f.ref_table_id where t.name='udt.x1'"));
		String badRename = call("_dev", "UDTService.DDL.RenameTable", request("udt.x1", "<NewName>udt x3</NewName>"));
		assertTrue(badRename, !badRename.contains("<Code>0</Code>") && badRename.contains("Table name is invalid."));
	}
}
