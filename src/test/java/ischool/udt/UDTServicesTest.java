package ischool.udt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDT on the demo application's database: the DDL and DML services on the _dev contract (server mode Develop,
 * switched on through the server row's Mode property for this class only) and once on a shared contract.
 * Owner and Sharer come from the shared application's resources, which every application takes.
 */
public class UDTServicesTest {
	private static final String MODE = "<Property Name=\"Mode\">Develop</Property>";
	private static final String ROLES = "<Resource Name=\"Owner\">postgres</Resource><Resource Name=\"Sharer\">postgres</Resource>";

	@BeforeClass
	public static void developMode() throws Exception {
		TestServer.url();
		TestServer.sql(TestServer.SERVER_DB, "UPDATE application SET resource='<Resources>" + ROLES + "</Resources>' WHERE name='shared';"
				+ "UPDATE server SET configuration=replace(configuration, '</ServerConfig>', '" + MODE + "</ServerConfig>')");
		TestServer.reload();
	}

	@AfterClass
	public static void onlineMode() throws Exception {
		TestServer.sql(TestServer.SERVER_DB, "UPDATE application SET resource='<Resources/>' WHERE name='shared';"
				+ "UPDATE server SET configuration=replace(configuration, '" + MODE + "', '')");
		TestServer.reload();
	}

	private static String call(String contract, String service, String body) throws Exception {
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + service + "</TargetService></Header><Body>"
				+ body + "</Body></Envelope>");
	}

	/** Calls UDTService.&lt;service&gt; on _dev and checks that it succeeded. */
	private static String ok(String service, String body) throws Exception {
		String r = call("_dev", "UDTService." + service, body);
		assertTrue(service + ": " + r, r.contains("<Code>0</Code>"));
		return r;
	}

	/** Rows of a query on the demo database, columns joined by '|', rows by ';'. */
	private static String q(String sql) throws Exception {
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

	private static String physical(String table) throws Exception {
		return "_$_" + q("select id from _udt_table where name='" + table + "'");
	}

	private static String request(String table, String rest) {
		return "<Request><TableName>" + table + "</TableName>" + rest + "</Request>";
	}

	@Test
	public void ddlServices() throws Exception {
		ok("DDL.CreateTable", request("i9.t1", ""));
		String t1 = physical("i9.t1");
		assertEquals("postgres", q("select tableowner from pg_tables where tablename='" + t1 + "'"));
		ok("DDL.AddField", request("i9.t1", "<Field Name=\"name\" DataType=\"String\" Indexed=\"true\"/><Field Name=\"age\" DataType=\"Integer\"/>"
				+ "<Field Name=\"score\" DataType=\"Number\" Default=\"0\"/><Field Name=\"tmp\" DataType=\"String\"/>"));
		ok("DDL.DropField", request("i9.t1", "<FieldName>tmp</FieldName>"));
		ok("DDL.RenameField", request("i9.t1", "<FieldName>age</FieldName><NewFieldName>years</NewFieldName>"));
		ok("DDL.AlterFieldDataType", request("i9.t1", "<FieldName>years</FieldName><DataType>BigInt</DataType>"));
		ok("DDL.AlterFieldAllowNull", request("i9.t1", "<FieldName>name</FieldName><AllowNull>false</AllowNull>"));
		ok("DDL.AlterFieldIndexed", request("i9.t1", "<FieldName>years</FieldName><Indexed>true</Indexed>"));
		ok("DDL.AlterFieldSetDefault", request("i9.t1", "<FieldName>name</FieldName><Default>'x'</Default>"));
		ok("DDL.AlterFieldDropDefault", request("i9.t1", "<FieldName>score</FieldName>"));
		assertEquals("name|character varying|NO|'x'::character varying;score|numeric|YES|null;years|bigint|YES|null",
				q("select column_name, data_type, is_nullable, column_default from information_schema.columns where table_name='" + t1
						+ "' and ordinal_position>2 order by 1"));
		String table = ok("DDL.GetTable", request("i9.t1", ""));
		assertTrue(table, table.contains("<Field AllowNull=\"false\" DataType=\"String\" Default=\"'x'\" Indexed=\"true\" Name=\"name\"/>"
				+ "<Field AllowNull=\"true\" DataType=\"Number\" Default=\"\" Indexed=\"false\" Name=\"score\"/>"
				+ "<Field AllowNull=\"true\" DataType=\"BigInt\" Default=\"\" Indexed=\"true\" Name=\"years\"/>"));
		assertTrue(ok("DDL.SetUnique", "<Request><Table Name=\"i9.t1\"><Unique><FieldName>name</FieldName></Unique></Table></Request>")
				.contains("<Name>uniq_i9.t1_name</Name>"));
		assertTrue(ok("DDL.ListUnique", request("i9.t1", "")).contains("<Unique Name=\"uniq_i9.t1_name\"><FieldName>name</FieldName></Unique>"));

		// once through a shared contract's Java.Method service, Owner and Sharer in the handler's resources
		TestServer.addService("public", "Demo.I9CreateTable", "<Service><ServiceDescription><Handler ExecType=\"Java.Method\">"
				+ "<ClassName>ischool.udt.services.ddl.DDLServices</ClassName><MethodName>createTable</MethodName>"
				+ "<Resources>" + ROLES + "</Resources></Handler></ServiceDescription></Service>");
		String shared = call("public", "Demo.I9CreateTable", request("i9.t2", ""));
		assertTrue(shared, shared.contains("<Code>0</Code>") && shared.contains("<Succeed/>"));
		ok("DDL.AddField", request("i9.t2", "<Field Name=\"ref\" DataType=\"String\"/>"));
		ok("DDL.AddForeignKey", "<Request><ForeignKey TableName=\"i9.t2\" ReferenceTable=\"i9.t1\"><Field Name=\"ref\" Reference=\"name\"/></ForeignKey></Request>");
		String fk = "<ForeignKey Name=\"fk_i9.t2_ref_i9.t1_name\" ReferenceTable=\"i9.t1\" TableName=\"i9.t2\"><Field Name=\"ref\" Reference=\"name\"/></ForeignKey>";
		assertTrue(ok("DDL.GetTable", request("i9.t2", "")).contains(fk));
		ok("DDL.RemoveForeignKey", request("i9.t2", "<ForeignKeyName>fk_i9.t2_ref_i9.t1_name</ForeignKeyName>"));
		ok("DDL.RemoveUnique", request("i9.t1", "<UniqueName>uniq_i9.t1_name</UniqueName>"));
		assertFalse(ok("DDL.GetTable", request("i9.t2", "")).contains("<ForeignKey"));
		assertFalse(ok("DDL.ListUnique", request("i9.t1", "")).contains("<Unique"));
		ok("DDL.RenameTable", request("i9.t2", "<NewName>i9.t3</NewName>"));

		ok("DDL.ImportTable", "<Request><Table Name=\"i9.t4\"><Field Name=\"a\" DataType=\"String\"/><Field Name=\"b\" DataType=\"Integer\"/>"
				+ "<Unique><FieldName>a</FieldName></Unique></Table></Request>");
		String t4 = physical("i9.t4");
		ok("DDL.SetTable", "<Table Name=\"i9.t4\"><Field Name=\"a\" DataType=\"String\"/><Field Name=\"c\" DataType=\"Boolean\"/>"
				+ "<Unique><FieldName>a</FieldName></Unique></Table>");
		assertTrue(ok("DDL.SetTables", "<Request><Table Name=\"i9.t4\"><Field Name=\"a\" DataType=\"String\" Indexed=\"true\"/>"
				+ "<Field Name=\"c\" DataType=\"Boolean\"/><Unique><FieldName>a</FieldName></Unique></Table>"
				+ "<Table Name=\"i9.t5\"><Field Name=\"x\" DataType=\"Number\"/></Table></Request>").contains("<Succeed>2</Succeed>"));
		assertTrue(ok("DDL.GetTable", request("i9.t4", "")).contains("<Table Name=\"i9.t4\"><Field AllowNull=\"true\" DataType=\"String\" Default=\"\" "
				+ "Indexed=\"true\" Name=\"a\"/><Field AllowNull=\"true\" DataType=\"Boolean\" Default=\"\" Indexed=\"false\" Name=\"c\"/>"
				+ "<Unique Name=\"uniq_i9.t4_a\"><FieldName>a</FieldName></Unique></Table>"));

		// every command type of updateSchema; RemoveUnique finds its table while the request is parsed
		ok("DDL.UpdateSchema", "<Request>"
				+ "<Command Type=\"CreateTable\"><TableName>i9.u1</TableName></Command>"
				+ "<Command Type=\"AddField\"><TableName>i9.u1</TableName><Field Name=\"f\" DataType=\"String\"/></Command>"
				+ "<Command Type=\"AddField\"><TableName>i9.u1</TableName><Field Name=\"g\" DataType=\"Integer\"/></Command>"
				+ "<Command Type=\"AlterFieldAllowNull\"><TableName>i9.u1</TableName><FieldName>f</FieldName><AllowNull>false</AllowNull></Command>"
				+ "<Command Type=\"AlterFieldDataType\"><TableName>i9.u1</TableName><FieldName>g</FieldName><DataType>String</DataType></Command>"
				+ "<Command Type=\"AlterFieldSetDefault\"><TableName>i9.u1</TableName><FieldName>g</FieldName><Default>'v'</Default></Command>"
				+ "<Command Type=\"AlterFieldDropDefault\"><TableName>i9.u1</TableName><FieldName>g</FieldName></Command>"
				+ "<Command Type=\"AlterFieldIndexed\"><TableName>i9.u1</TableName><FieldName>g</FieldName><Indexed>true</Indexed></Command>"
				+ "<Command Type=\"SetUnique\"><TableName>i9.u1</TableName><Unique><FieldName>f</FieldName></Unique></Command>"
				+ "<Command Type=\"RenameField\"><TableName>i9.u1</TableName><FieldName>g</FieldName><NewFieldName>h</NewFieldName></Command>"
				+ "<Command Type=\"ImportTable\"><Table Name=\"i9.u2\"><Field Name=\"r\" DataType=\"String\"/></Table></Command>"
				+ "<Command Type=\"AddForeignKey\"><ForeignKey TableName=\"i9.u2\" ReferenceTable=\"i9.u1\"><Field Name=\"r\" Reference=\"f\"/></ForeignKey></Command>"
				+ "<Command Type=\"RemoveForeignKey\"><TableName>i9.u2</TableName><ForeignKeyName>fk_i9.u2_r_i9.u1_f</ForeignKeyName></Command>"
				+ "<Command Type=\"RemoveUnique\"><TableName>i9.t4</TableName><UniqueName>uniq_i9.t4_a</UniqueName></Command>"
				+ "<Command Type=\"RenameTable\"><TableName>i9.u2</TableName><NewName>i9.u3</NewName></Command>"
				+ "<Command Type=\"DropTable\"><TableName>i9.u3</TableName></Command></Request>");
		ok("DDL.UpdateSchema", "<Request><Command Type=\"RemoveField\"><TableName>i9.u1</TableName><FieldName>h</FieldName></Command></Request>");
		assertTrue(ok("DDL.GetTable", request("i9.u1", "")).contains("<Table Name=\"i9.u1\"><Field AllowNull=\"false\" DataType=\"String\" "
				+ "Default=\"\" Indexed=\"false\" Name=\"f\"/><Unique Name=\"uniq_i9.u1_f\"><FieldName>f</FieldName></Unique></Table>"));
		assertFalse(ok("DDL.ListUnique", request("i9.t4", "")).contains("<Unique"));

		ok("DDL.SetTableRecycleBin", request("i9.t3", ""));
		assertTrue(ok("DDL.ListTables", "<Request><InRecycleBin>true</InRecycleBin></Request>").contains("<Table Name=\"i9.t3\">"));
		assertTrue(ok("DDL.ListTableNames", "<Request/>").contains("<TableName>_!_i9.t3</TableName>"));
		ok("DDL.SetTableRecycleBin", request("i9.t3", "<ToRecycleBin>false</ToRecycleBin>"));
		String tables = ok("DDL.ListTables", "<Request/>");
		assertTrue(tables, tables.contains("<Table Name=\"i9.t3\">") && tables.contains("<Table Name=\"i9.t1\">"));

		ok("DML.Command", "<Request><Command>insert into $i9.t1 (name) values ('a')</Command><Command>insert into $i9.t4 (a) values ('b')</Command></Request>");
		ok("DDL.DeleteUpdateLog", "<Request><BeforeTime>2999/01/01 00:00:00</BeforeTime><TableName>i9.t1</TableName></Request>");
		assertTrue(ok("DML.GetLastTimestamp", request("i9.t1", "")).contains("Sequence=\"\""));
		ok("DDL.DeleteUpdateLog", "<Request><BeforeTime>2000/01/01 00:00:00</BeforeTime></Request>");
		assertFalse(ok("DML.GetLastTimestamp", request("i9.t4", "")).contains("Sequence=\"\""));

		ok("DDL.DropTable", request("i9.t3", ""));
		ok("DDL.DropTables", "<Request><TableName>i9.t4</TableName><TableName>i9.t5</TableName></Request>");
		String names = ok("DDL.ListTableNames", "<Request/>");
		assertTrue(names, names.contains("<TableName>i9.t1</TableName>") && !names.contains("i9.t3") && !names.contains("i9.t4")
				&& !names.contains("i9.t5"));
		assertEquals("", q("select tablename from pg_tables where tablename='" + t4 + "'"));
	}
}
