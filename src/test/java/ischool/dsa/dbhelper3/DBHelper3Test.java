/*
 * Exercises the UTIL.DBHELPER3 handler of the demo application over HTTP. Each test builds its own
 * table in the application database, registers a Demo.DH<name> service whose XML rule drives SQL
 * generation, posts requests, and checks the XML answer and the rows read back over JDBC. The
 * helpers form one path: table prepares data, service wraps a rule into a handler definition, call
 * posts an Envelope, and body or ids extract the result while asserting success. Covered are
 * select conditions, ordering and paging, output converters and grouped export, inserts, updates,
 * deletes, Set, batch queues, internal variables, preprocesses, refusal codes and per-rule
 * connections.
 */
package ischool.dsa.dbhelper3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;
import ischool.dsa.dbhelper3.validator.IValidator;
import ischool.dsa.utility.TripleDESHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** DBHelper3 services of the demo application (contract public of shared), each on its own table of the demo database. */
public class DBHelper3Test {
	/**
	 * id is serial, so rows are numbered 1, 2, 3 in insert order, and enrolled defaults to true,
	 * which is why rows that omit it read back as t.
	 */
	private static final String COLUMNS = "(id serial PRIMARY KEY, name varchar(50) NOT NULL, gender varchar(1), born timestamp, enrolled boolean DEFAULT true, note text)";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.url();
	}

	/** Creates table name with the student columns and the given rows (VALUES list of name, gender, born, enrolled). */
	static void table(String name, String rows) throws Exception {
		// Dropping and recreating gives every run an empty table whose ids start at 1; with null
		// rows no INSERT is appended.
		TestServer.sql(TestServer.APP_DB, "DROP TABLE IF EXISTS " + name + "; CREATE TABLE " + name + " " + COLUMNS
				+ (rows == null ? "" : "; INSERT INTO " + name + " (name, gender, born, enrolled) VALUES " + rows));
	}

	/** Adds service Demo.DH&lt;name&gt; whose DBHelper3 rule (resource R) holds the given children. */
	static void service(String name, String rule, String resources) throws Exception {
		service("public", name, rule, resources);
	}

	static void service(String contract, String name, String rule, String resources) throws Exception {
		// The rule becomes resource R, which ResourceName points at; extra resources such as
		// validators or connections sit beside it in the same Resources element.
		TestServer.addService(contract, "Demo.DH" + name, "<Service><ServiceDescription><Handler ExecType=\"UTIL.DBHELPER3\">"
				+ "<ResourceName>R</ResourceName><Resources><Resource Name=\"R\">" + rule + "</Resource>" + resources
				+ "</Resources></Handler></ServiceDescription></Service>");
	}

	static String call(String name, String request) throws Exception {
		return call("public", name, "<SecurityToken Type=\"Public\"/>", request);
	}

	static String call(String contract, String name, String token, String request) throws Exception {
		// A name containing a dot is used as a full service name such as DS.Base.Connect; any
		// other gets the Demo.DH prefix, so "Select" targets Demo.DHSelect.
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + (name.contains(".") ? name : "Demo.DH" + name)
				+ "</TargetService>" + token + "</Header><Body>" + request + "</Body></Envelope>");
	}

	static String body(String response) {
		// DOTALL with a greedy match takes everything from the first <Body> to the last </Body>,
		// line breaks included; the check for code 0 makes body fail the test on any refused call.
		Matcher m = Pattern.compile("<Body>(.*)</Body>", Pattern.DOTALL).matcher(response);
		assertTrue(response, m.find() && response.contains("<Code>0</Code>"));
		return m.group(1);
	}

	static String ids(String response) {
		StringBuilder sb = new StringBuilder();
		// Joins every ID value in the body with commas in order, for example "1,4"; a body without
		// IDs gives an empty string.
		Matcher m = Pattern.compile("<ID>(\\d+)</ID>").matcher(body(response));
		while (m.find())
			sb.append(sb.length() == 0 ? "" : ",").append(m.group(1));
		return sb.toString();
	}

	@Test
	public void selectWithConditionsOrdersPagination() throws Exception {
		table("dh_sel", "('Ann Lee','F','2001-02-03',true),('Bob Ray','M',null,false),('ann smith','F',null,true),('Cy Ann','M',null,true)");
		String comparers = "";
		// Each entry is request element then comparer; entries whose text contains ID compare the
		// id column unquoted, the rest compare name, so "MinID,>=" yields Source MinID, Target id,
		// Quote false, Comparer >=.
		for (String c : new String[] { "ID,=", "MinID,>=", "IDs,in", "Like,like", "Start,StartWith", "End,EndWith", "Has,Contains",
				"IHas,IContains", "ILike,ilike", "IStart,istartwith", "IEnd,iendwith" })
			comparers += "<Condition Source=\"" + c.split(",")[0] + "\" Target=\"" + (c.contains("ID") ? "id\" Quote=\"false" : "name")
					+ "\" Comparer=\"" + c.split(",")[1] + "\"/>";
		// @@Field, @@FieldCond and @@Order are filled from the FieldList, Conditions and Orders of
		// the rule, each read from the request element named by its Source; MaxPageSize caps
		// PageSize at 3.
		service("Select", "<Action>Select</Action><SQLTemplate><![CDATA[SELECT @@Field FROM dh_sel WHERE @@FieldCond @@Order]]></SQLTemplate>"
				+ "<ResponseRecordElement>Response/Student</ResponseRecordElement>"
				+ "<FieldList Name=\"Field\" Source=\"Field\"><Field Source=\"ID\" Target=\"id\" Mandatory=\"true\"/>"
				+ "<Field Source=\"Name\" Target=\"name\"/><Field Source=\"Gender\" Target=\"gender\"/></FieldList>"
				+ "<Conditions Name=\"FieldCond\" Source=\"Condition\">" + comparers + "</Conditions>"
				+ "<Orders Name=\"Order\" Source=\"Order\"><Order Source=\"Name\" Target=\"name\"/><Order Source=\"ID\" Target=\"id\"/></Orders>"
				+ "<Pagination MaxPageSize=\"3\"/>", "");
		// ILike a* matches Ann Lee (1) and ann smith (3) but plain Like A* only id 1; End Ann
		// matches only Cy Ann (4). The last case keeps id 2 or ids below 2, that is 1 and 2, then
		// requires an n in the name, leaving 1.
		String[][] cases = { { "<ID>2</ID>", "2" }, { "<MinID>3</MinID>", "3,4" }, { "<IDs>1</IDs><IDs>4</IDs>", "1,4" },
				{ "<Like>A*</Like>", "1" }, { "<Start>Bo</Start>", "2" }, { "<End>Ann</End>", "4" }, { "<Has>nn</Has>", "1,3,4" },
				{ "<IHas>ANN</IHas>", "1,3,4" }, { "<ILike>a*</ILike>", "1,3" }, { "<IStart>ANN</IStart>", "1,3" },
				{ "<IEnd>ANN</IEnd>", "4" }, { "<Or><ID>2</ID><Not><MinID>2</MinID></Not></Or><Has>n</Has>", "1" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], ids(call("Select", "<Request><Condition>" + c[0] + "</Condition><Order><ID/></Order></Request>")));
		// ID descending gives 4,3,2,1; with page size 3, page 2 holds only id 1, and All returns
		// the three listed fields.
		String page = call("Select", "<Request><Field><All/></Field><Order><ID>DESC</ID></Order>"
				+ "<Pagination><StartPage>2</StartPage><PageSize>3</PageSize></Pagination></Request>");
		assertEquals("<Response><Student><ID>1</ID><Name>Ann Lee</Name><Gender>F</Gender></Student></Response>", body(page));
		// PageSize 4 exceeds MaxPageSize 3 and is answered with DH464.
		String tooBig = call("Select", "<Request><Pagination><StartPage>1</StartPage><PageSize>4</PageSize></Pagination></Request>");
		assertTrue(tooBig, tooBig.contains("DH464"));
	}

	@Test
	public void selectConvertersAndExportStyle() throws Exception {
		table("dh_conv", "('Ann Lee','F','2001-02-03 04:05:06',true),('Bob Ray','M',null,false),('Cy','X',null,true)");
		// The note holds tags, quotes and an ampersand so the HTML converters have something to
		// escape.
		TestServer.sql(TestServer.APP_DB, "UPDATE dh_conv SET note='<b>\"M&M\"</b>' WHERE id=1");
		// Each entry is element, column or SQL constant, converter; the first entry's third part
		// closes the OutputConverter quote and adds an OutputType attribute, so Enrolled comes out
		// as an attribute of Student.
		String[] fields = { "Enrolled,enrolled,boolean\" OutputType=\"attribute", "Born,born,date", "BornAt,born,datetime", "At,born,time",
				"Enc,name,encode", "Dec,'" + TripleDESHelper.encode("Ann Lee", "") + "',decode", "HtmlEnc,note,htmlencode",
				"HtmlDec,'&amp;lt;i&amp;gt;',htmldecode", "Low,name,lower", "Up,name,upper", "Sex,gender,GenderName",
				"Sha,'abc',sha1", "Md,'abc',md5" };
		String list = "<Field Source=\"ID\" Target=\"id\" Mandatory=\"true\"/>";
		for (String f : fields)
			list += "<Field Source=\"" + f.split(",")[0] + "\" Target=\"" + f.split(",")[1] + "\" OutputConverter=\"" + f.split(",")[2] + "\"/>";
		service("Convert", "<Action>Select</Action><SQLTemplate>SELECT @@F FROM dh_conv WHERE id=1</SQLTemplate>"
				+ "<ResponseRecordElement>Student</ResponseRecordElement><FieldList Name=\"F\" Source=\"Field\">" + list + "</FieldList>"
				+ "<Converters><Converter Name=\"GenderName\" Type=\"mapping\"><Item If=\"F\">Female</Item><Default>Other</Default>"
				+ "</Converter></Converters>", "");
		// The text is compared as raw XML, so escaped values carry one more level of entity
		// escaping than the value itself.
		assertEquals("<Student Enrolled=\"true\"><ID>1</ID><Born>2001/02/03</Born><BornAt>2001/02/03 04:05:06</BornAt><At>04:05:06</At>"
				+ "<Enc>" + TripleDESHelper.encode("Ann Lee", "") + "</Enc><Dec>Ann Lee</Dec>"
				+ "<HtmlEnc>&amp;lt;b&amp;gt;&amp;quot;M&amp;amp;M&amp;quot;&amp;lt;/b&amp;gt;</HtmlEnc><HtmlDec>&lt;i&gt;</HtmlDec>"
				+ "<Low>ann lee</Low><Up>ANN LEE</Up><Sex>Female</Sex><Sha>qZk+NkcGgWq6PiVxeFDCbJzQ2J0=</Sha><Md>kAFQmDzST7DWlj99KOF/cg==</Md>"
				+ "</Student>", body(call("Convert", "<Request><Field><All/></Field></Request>")));

		// Rows come sorted by gender descending (X, M, F), and the CASE shows X and M both as M,
		// so Cy and Bob fall into the first Gender group and Ann into the second.
		service("Group", "<Action>Select</Action><SQLTemplate>SELECT @@F FROM dh_conv ORDER BY gender DESC, id</SQLTemplate>"
				+ "<ResponseRecordElement>Response</ResponseRecordElement><FieldList Name=\"F\" Source=\"\">"
				+ "<Field Source=\"ID\" Target=\"id\" Mandatory=\"true\"/><Field Source=\"Name\" Target=\"name\" Mandatory=\"true\"/>"
				+ "<Field Source=\"Sex\" Target=\"CASE WHEN gender='F' THEN 'F' ELSE 'M' END\" Mandatory=\"true\"/></FieldList>"
				+ "<ExportStyle><Group Name=\"Gender\" Fields=\"Sex as Code\"><Record Name=\"Student\"><Element Field=\"ID\" Identity=\"true\"/>"
				+ "<Element Field=\"Name as N\"/></Record></Group></ExportStyle>", "");
		assertEquals("<Response><Gender><Code>M</Code><Student><ID>3</ID><N>Cy</N></Student><Student><ID>2</ID><N>Bob Ray</N></Student></Gender>"
				+ "<Gender><Code>F</Code><Student><ID>1</ID><N>Ann Lee</N></Student></Gender></Response>", body(call("Group", "")));
	}

	/**
	 * Reads a table back as id:name,gender,enrolled,note; per row, with nulls written as null and
	 * booleans as t or f, for example 2:Bob,null,f,null;.
	 */
	static String rows(String table) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(TestServer.PG + TestServer.APP_DB, "postgres", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT id, name, gender, enrolled, note FROM " + table + " ORDER BY id")) {
			while (rs.next())
				sb.append(rs.getInt(1)).append(':').append(rs.getString(2)).append(',').append(rs.getString(3)).append(',')
						.append(rs.getString(4)).append(',').append(rs.getString(5)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void insertAnswersNewIdsAndBatchInserts() throws Exception {
		table("dh_ins", null);
		// Name is required, Gender passes the upper converter, and Enrolled is unquoted with an
		// empty value replaced by false.
		service("Insert", "<Action>Insert</Action><SQLTemplate>INSERT INTO dh_ins @@FieldList</SQLTemplate><RequestRecordElement>Student</RequestRecordElement>"
				+ "<FieldList Name=\"FieldList\" Source=\"\"><Field Source=\"ID\" Target=\"id\" AutoNumber=\"true\"/>"
				+ "<Field Source=\"Name\" Target=\"name\" Required=\"true\"/><Field Source=\"Gender\" Target=\"gender\" InputConverter=\"upper\"/>"
				+ "<Field Source=\"Enrolled\" Target=\"enrolled\" Quote=\"false\" EmptyReplacement=\"false\"/><Field Source=\"Note\" Target=\"note\"/></FieldList>", "");
		// Bob's empty Enrolled becomes false and his empty Note is stored as null, while Ann's
		// apostrophe and backslash reach the row as sent.
		assertEquals("<Result EffectRows=\"2\"><NewID>2</NewID><NewID>1</NewID><ExecuteCount>2</ExecuteCount></Result>", body(call("Insert",
				"<Request><Student><Name>Ann</Name><Gender>f</Gender><Note>it's C:\\dir</Note></Student>"
						+ "<Student><Name>Bob</Name><Enrolled></Enrolled><Note></Note></Student></Request>")));
		assertEquals("1:Ann,F,t,it's C:\\dir;2:Bob,null,f,null;", rows("dh_ins"));
		// Both batch actions read Gender from an attribute and add two rows each, so the two
		// passes produce ids 3 to 6.
		for (String action : new String[] { "BatchInsert", "QuickBatchInsert" }) {
			service(action, "<Action>" + action + "</Action><SQLTemplate>INSERT INTO dh_ins @@F</SQLTemplate><RequestRecordElement>Student</RequestRecordElement>"
					+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"ID\" Target=\"id\" AutoNumber=\"true\"/><Field Source=\"Name\" Target=\"name\"/>"
					+ "<Field Source=\"Gender\" Target=\"gender\" InputType=\"attribute\" InputConverter=\"upper\"/></FieldList>", "");
			assertTrue(action, body(call(action, "<Request><Student Gender=\"m\"><Name>Cy</Name></Student><Student Gender=\"f\"><Name>Di</Name></Student></Request>"))
					.startsWith("<Result EffectRows=\"2\"><NewID>"));
		}
		assertEquals("1:Ann,F,t,it's C:\\dir;2:Bob,null,f,null;3:Cy,M,t,null;4:Di,F,t,null;5:Cy,M,t,null;6:Di,F,t,null;", rows("dh_ins"));
		// a quoted variable keeps its quote, and runs of spaces in a value stay as they are
		service("InsertNoted", "<Action>Insert</Action><SQLTemplate>INSERT INTO dh_ins @@F</SQLTemplate><RequestRecordElement>Student</RequestRecordElement>"
				+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"Name\" Target=\"name\"/><Field Source=\"nt\" Target=\"note\" SourceType=\"Variable\"/>"
				+ "</FieldList><InternalVariable><Variable Name=\"nt\" Source=\"Request\" Key=\"Note\"/></InternalVariable>", "");
		// The note comes from the Request through variable nt rather than from the Student record;
		// the apostrophe and the double space must arrive unchanged in row 7.
		body(call("InsertNoted", "<Request><Note>O'Brien</Note><Student><Name>Ed  Lee</Name></Student></Request>"));
		String noted = rows("dh_ins");
		assertTrue(noted, noted.endsWith(";7:Ed  Lee,null,t,O'Brien;"));
		// a field that the first record lacks is still read from the records that have it
		body(call("QuickBatchInsert", "<Request><Student><Name>Gil</Name></Student><Student Gender=\"m\"><Name>Hal</Name></Student></Request>"));
		// NewID is the inserted row's own id, even when the table holds a higher one
		TestServer.sql(TestServer.APP_DB, "INSERT INTO dh_ins (id, name) VALUES (100, 'Zed')");
		// Gil and Hal took ids 8 and 9, and the row with id 100 was written with an explicit id,
		// so the sequence still gives Fay 10.
		assertEquals("<Result EffectRows=\"1\"><NewID>10</NewID><ExecuteCount>1</ExecuteCount></Result>",
				body(call("Insert", "<Request><Student><Name>Fay</Name></Student></Request>")));
		String added = rows("dh_ins");
		assertTrue(added, added.endsWith(";7:Ed  Lee,null,t,O'Brien;8:Gil,null,t,null;9:Hal,M,t,null;10:Fay,null,t,null;100:Zed,null,t,null;"));
	}

	@Test
	public void updateDeleteSetAndBatchUpdates() throws Exception {
		table("dh_upd", "('Ann','F',null,true),('Bob','M',null,true),('Cy','M',null,true),('Di','F',null,true)");
		// Shared by Update, BatchUpdate and QuickBatchUpdate: each Student carries its own
		// Condition naming the id to change.
		String update = "<SQLTemplate>UPDATE dh_upd SET @@F WHERE @@C</SQLTemplate><RequestRecordElement>Student</RequestRecordElement>"
				+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"Name\" Target=\"name\"/><Field Source=\"Gender\" Target=\"gender\" InputConverter=\"upper\"/></FieldList>"
				+ "<Conditions Name=\"C\" Source=\"Condition\"><Condition Source=\"ID\" Target=\"id\" Quote=\"false\"/></Conditions>";
		service("Update", "<Action>Update</Action>" + update, "");
		// Ann's row gets only the new name and Bob's only the gender, so each record changes just
		// the fields it sends.
		assertEquals("<Result EffectRows=\"2\"><ExecuteCount>2</ExecuteCount></Result>", body(call("Update", "<Request><Student><Name>Ann2</Name>"
				+ "<Condition><ID>1</ID></Condition></Student><Student><Gender>f</Gender><Condition><ID>2</ID></Condition></Student></Request>")));
		// Pairs of action name and the id that action updates; the loop steps by two.
		String[] batch = { "BatchUpdate", "3", "QuickBatchUpdate", "4" };
		for (int i = 0; i < batch.length; i += 2) {
			service(batch[i], "<Action>" + batch[i] + "</Action>" + update, "");
			assertEquals("<Result EffectRows=\"1\"><ExecuteCount>1</ExecuteCount></Result>", body(call(batch[i], "<Request><Student><Name>"
					+ batch[i] + "</Name><Gender>x</Gender><Condition><ID>" + batch[i + 1] + "</ID></Condition></Student></Request>")));
		}
		// With an empty Source the required condition reads ID straight from the Student record.
		service("Delete", "<Action>Delete</Action><SQLTemplate>DELETE FROM dh_upd WHERE @@C</SQLTemplate><RequestRecordElement>Student</RequestRecordElement>"
				+ "<Conditions Name=\"C\" Source=\"\" Required=\"true\"><Condition Source=\"ID\" Target=\"id\" Quote=\"false\"/></Conditions>", "");
		assertEquals("<Result EffectRows=\"1\"><ExecuteCount>1</ExecuteCount></Result>", body(call("Delete", "<Request><Student><ID>2</ID></Student></Request>")));
		// Set finds rows by the Identity name through DefaultMapping: Ann2 exists and is updated,
		// Eve does not and is inserted with id 5, so EffectRows is 2.
		service("Set", "<Action>Set</Action><TargetTableName>dh_upd</TargetTableName><RequestRecordElement>Student</RequestRecordElement>"
				+ "<Mappings><DefaultMapping>SELECT id, name FROM dh_upd</DefaultMapping></Mappings><FieldList Source=\"\">"
				+ "<Field Source=\"id\" Target=\"id\" AutoNumber=\"true\"/><Field Source=\"Name\" Target=\"name\" Identity=\"true\"/>"
				+ "<Field Source=\"Gender\" Target=\"gender\" Converter=\"upper\"/></FieldList>", "");
		assertEquals("<Result EffectRows=\"2\"><ExecuteCount>2</ExecuteCount></Result>", body(call("Set",
				"<Request><Student><Name>Ann2</Name><Gender>m</Gender></Student><Student><Name>Eve</Name><Gender>f</Gender></Student></Request>")));
		assertEquals("1:Ann2,M,t,null;3:BatchUpdate,X,t,null;4:QuickBatchUpdate,X,t,null;5:Eve,F,t,null;", rows("dh_upd"));
	}

	@Test
	public void variablesAndPreprocesses() throws Exception {
		table("dh_var", "('Ann','F',null,true),('Bob','M',null,true)");
		// the public contract has no users nor sessions: a contract of shared with Basic sign-in and DB sessions holds this service
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO contract (ref_application_id, name, config, resource, app_default) SELECT id, 'dhsession',"
				+ " '<Config><Authentication><Basic><UserInfoStorage Type=\"XmlFile\"><User Name=\"ann\" Password=\"pw\"/>"
				+ "</UserInfoStorage></Basic><Session><SessionManager Type=\"DBSessionManager\"/></Session></Authentication></Config>',"
				+ " '<Resources/>', false FROM application WHERE name='shared';"
				+ "INSERT INTO package (name, full_name, ref_contract_id) SELECT 'Demo', 'Demo', id FROM contract WHERE name='dhsession'");
		String fields = "";
		// Each variable is selected as the constant '@@name' under its own element, so its
		// resolved value shows up in the response.
		for (String v : new String[] { "req", "ses", "usr", "ip", "res", "lit", "uid", "db", "pv" })
			fields += "<Field Source=\"" + v + "\" Target=\"'@@" + v + "'\" Mandatory=\"true\"/>";
		// Variables come from request, session, signed-in user, client address, resource, a
		// literal, a UUID and a query. Preprocesses run in order: validate refuses an unknown
		// name, variable sets pv and pg from the row, and update runs only when pg is F.
		service("dhsession", "Vars", "<Action>Select</Action><SQLTemplate>SELECT @@F FROM dh_var WHERE name='@@req'</SQLTemplate>"
				+ "<ResponseRecordElement>Vars</ResponseRecordElement><FieldList Name=\"F\" Source=\"\">" + fields
				+ "<Field Source=\"Note\" Target=\"note\" Mandatory=\"true\"/></FieldList><InternalVariable>"
				+ "<Variable Name=\"req\" Source=\"Request\" Key=\"Name\"/><Variable Name=\"ses\" Source=\"Session\" Key=\"Grade\"/>"
				+ "<Variable Name=\"usr\" Source=\"UserInfo\" Key=\"username\"/><Variable Name=\"ip\" Source=\"ClientInfo\" Key=\"IPAddress\"/>"
				+ "<Variable Name=\"res\" Source=\"Resource\" Key=\"Greeting\"/><Variable Name=\"lit\">abc</Variable><Variable Name=\"uid\" Source=\"UUID\"/>"
				+ "<Variable Name=\"db\" Source=\"Database\"><SqlQuery>SELECT count(*) FROM dh_var</SqlQuery></Variable></InternalVariable><Preprocesses>"
				+ "<Preprocess Type=\"validate\" Name=\"known\" InvalidMessage=\"no such student\">SELECT count(*) FROM dh_var WHERE name='@@req'</Preprocess>"
				+ "<Preprocess Type=\"variable\" Name=\"ids\">SELECT id AS pv, gender AS pg FROM dh_var WHERE name='@@req'</Preprocess>"
				+ "<Preprocess Type=\"update\" Name=\"mark\" ConditionVariable=\"pg\" ConditionExpect=\"F\">UPDATE dh_var SET note='seen @@ses' WHERE id=@@pv</Preprocess>"
				+ "</Preprocesses>", "<Resource Name=\"Greeting\">hello</Resource>");
		// Session variables need a session: Basic sign-in with RequestSessionID returns a
		// SessionID that serves as the token from here on.
		Matcher m = Pattern.compile("<SessionID>([^<]+)</SessionID>").matcher(call("dhsession", "DS.Base.Connect",
				"<SecurityToken Type=\"Basic\"><UserName>ann</UserName><Password>pw</Password></SecurityToken>", "<RequestSessionID/>"));
		assertTrue(m.find());
		String session = "<SecurityToken Type=\"Session\"><SessionID>" + m.group(1) + "</SessionID></SecurityToken>";
		// Grade 7 stored in the session is what @@ses resolves to in the next call.
		body(call("dhsession", "DS.Base.SetSessionProperties", session, "<Request><Grade>7</Grade></Request>"));
		String vars = body(call("dhsession", "Vars", session, "<Request><Name>Ann</Name></Request>"));
		assertTrue(vars, vars.matches("<Vars><req>Ann</req><ses>7</ses><usr>ann</usr><ip>127.0.0.1</ip><res>hello</res><lit>abc</lit>"
				+ "<uid>[0-9a-f-]{36}</uid><db>2</db><pv>1</pv><Note>seen 7</Note></Vars>"));
		// Bob's gender is M, so the update preprocess is skipped and his note stays empty.
		assertTrue(body(call("dhsession", "Vars", session, "<Request><Name>Bob</Name></Request>")).contains("<pv>2</pv><Note/>"));
		String unknown = call("dhsession", "Vars", session, "<Request><Name>Cy</Name></Request>");
		// Cy has no row, so validation answers DH453 with its InvalidMessage.
		assertTrue(unknown, unknown.contains("<Code>DH453</Code><Message>no such student</Message>"));
	}

	@Test
	public void sqlOnlyAnswersTheSqlAndDevelopModeAddsItToTheHeader() throws Exception {
		table("dh_sql", "('Ann','F',null,true)");
		String insert = "<SQLTemplate>INSERT INTO dh_sql @@F</SQLTemplate><RequestRecordElement>S</RequestRecordElement>"
				+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"N\" Target=\"name\"/></FieldList>";
		// With sqlonly the statements are returned, one per record, and nothing is inserted, as
		// the final row check confirms.
		service("SqlOnly", "<Action>Insert</Action><ExecuteType>sqlonly</ExecuteType>" + insert, "");
		assertEquals("<SQLResponse><SQL><![CDATA[INSERT INTO dh_sql (name) VALUES ('Bob');\n]]></SQL><SQL><![CDATA[INSERT INTO dh_sql (name) VALUES ('Cy');\n]]></SQL></SQLResponse>",
				body(call("SqlOnly", "<Request><S><N>Bob</N></S><S><N>Cy</N></S></Request>")));
		service("Dev", "<Action>Insert</Action>" + insert, "");
		// Develop mode is switched off in finally so later tests do not get the SQL in their
		// headers.
		TestServer.developMode(true);
		String dev;
		try {
			dev = call("Dev", "<Request><S><N>Di</N></S></Request>");
		} finally {
			TestServer.developMode(false);
		}
		assertTrue(dev, dev.contains("<SQLResponse><![CDATA[INSERT INTO dh_sql (name) VALUES ('Di');\n]]></SQLResponse>")
				&& body(dev).startsWith("<Result EffectRows=\"1\">"));
		// Only Di was stored because the sqlonly call left the table untouched, so Di takes id 2.
		assertEquals("1:Ann,F,t,null;2:Di,null,t,null;", rows("dh_sql"));
	}

	@Test
	public void batchIdQueuesStatementsThatCommitRuns() throws Exception {
		table("dh_batch", null);
		// Queued statements left from earlier runs under dh batch ids are removed, since dh1 and
		// dh2 are reused every run.
		TestServer.sql(TestServer.APP_DB, "DELETE FROM _batch_tmp WHERE batch_id LIKE 'dh%'");
		service("BatchAdd", "<Action>Insert</Action><SQLTemplate>INSERT INTO dh_batch @@F</SQLTemplate><RequestRecordElement>S</RequestRecordElement>"
				+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"N\" Target=\"name\"/></FieldList>", "");
		// With a BatchID the statements are queued, not run: Succeed counts those queued, and the
		// table stays empty until DS.Base.Commit runs all three.
		assertEquals("<Succeed>2</Succeed>", body(call("BatchAdd", "<Request BatchID=\"dh1\" BatchNumber=\"1\"><S><N>Ann</N></S><S><N>Bob</N></S></Request>")));
		assertEquals("<Succeed>1</Succeed>", body(call("BatchAdd", "<Request BatchID=\"dh1\" BatchNumber=\"2\"><S><N>Cy</N></S></Request>")));
		assertEquals("", rows("dh_batch"));
		assertEquals("<Succeed>3</Succeed>", body(call("DS.Base.Commit", "<Request><BatchID>dh1</BatchID></Request>")));
		assertEquals("1:Ann,null,t,null;2:Bob,null,t,null;3:Cy,null,t,null;", rows("dh_batch"));
		// a failing statement rolls the whole batch back
		body(call("BatchAdd", "<Request BatchID=\"dh2\" BatchNumber=\"1\"><S><N>Di</N></S><S><N></N></S></Request>"));
		String failed = call("DS.Base.Commit", "<Request><BatchID>dh2</BatchID></Request>");
		assertTrue(failed, failed.contains("<Code>003</Code>"));
		assertEquals("1:Ann,null,t,null;2:Bob,null,t,null;3:Cy,null,t,null;", rows("dh_batch"));
	}

	/** A rule's validator (Validators resource, FullClassName): refuses values holding a digit. */
	public static class NoDigits implements IValidator {
		/**
		 * Created by class name from the Validators resource; there is no setting to read.
		 */
		public void initialize(Element validElement) {
		}

		public void valid(String inputValue) throws Exception {
			// Any digit anywhere in the value, as in Ann2, makes it throw.
			if (inputValue.matches(".*\\d.*"))
				throw new Exception("digits refused");
		}
	}

	@Test
	public void refusalsAnswerDBHelperCodes() throws Exception {
		table("dh_ref", "('Ann','F',null,true)");
		service("Refuse", "<Action>Update</Action><SQLTemplate>UPDATE dh_ref SET @@F WHERE @@C</SQLTemplate><RequestRecordElement>S</RequestRecordElement>"
				+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"N\" Target=\"name\" Required=\"true\" Validator=\"NoDigits\"/></FieldList>"
				+ "<Conditions Name=\"C\" Source=\"C\" Required=\"true\"><Condition Source=\"ID\" Target=\"id\" Quote=\"false\"/></Conditions>",
				"<Resource Name=\"Validators\"><Validator Name=\"NoDigits\" FullClassName=\"" + NoDigits.class.getName() + "\"/></Resource>");
		// Ann2 fails the validator with DH406, a missing required field gives DH460, and an empty
		// required condition gives DH461.
		String[][] cases = { { "<N>Ann2</N><C><ID>1</ID></C>", "DH406" }, { "<C><ID>1</ID></C>", "DH460" }, { "<N>Ann</N><C/>", "DH461" } };
		for (String[] c : cases) {
			String refused = call("Refuse", "<Request><S>" + c[0] + "</S></Request>");
			assertTrue(refused, refused.contains("<Code>" + c[1] + "</Code>"));
		}
		assertEquals("<Result EffectRows=\"1\"><ExecuteCount>1</ExecuteCount></Result>", body(call("Refuse", "<Request><S><N>Annie</N><C><ID>1</ID></C></S></Request>")));
		// a value without quote becomes part of the SQL, so it may only be a number or a single word
		service("RefuseInsert", "<Action>Insert</Action><SQLTemplate>INSERT INTO dh_ref @@F</SQLTemplate><RequestRecordElement>S</RequestRecordElement>"
				+ "<FieldList Name=\"F\" Source=\"\"><Field Source=\"N\" Target=\"name\"/><Field Source=\"E\" Target=\"enrolled\" Quote=\"false\"/></FieldList>", "");
		service("RefuseSet", "<Action>Set</Action><TargetTableName>dh_ref</TargetTableName><RequestRecordElement>S</RequestRecordElement>"
				+ "<Mappings><DefaultMapping>SELECT id, name FROM dh_ref</DefaultMapping></Mappings><FieldList Source=\"\">"
				+ "<Field Source=\"id\" Target=\"id\" AutoNumber=\"true\"/><Field Source=\"N\" Target=\"name\" Identity=\"true\"/>"
				+ "<Field Source=\"E\" Target=\"enrolled\" Quote=\"false\"/></FieldList>", "");
		// Each unquoted value here holds a space or a comma, so all three are refused before any
		// SQL runs; the row check below shows nothing changed.
		String[][] unquoted = { { "RefuseInsert", "<N>Bob</N><E>not sure</E>" }, { "RefuseSet", "<N>Annie</N><E>not sure</E>" },
				{ "Refuse", "<N>Anna</N><C><ID>1,2</ID></C>" } };
		for (String[] c : unquoted) {
			String refused = call(c[0], "<Request><S>" + c[1] + "</S></Request>");
			assertTrue(refused, refused.contains("此欄輸入值只能是數字或單一字詞"));
		}
		assertEquals("1:Annie,F,t,null;", rows("dh_ref"));
	}

	@Test
	public void ruleDBConnectionIsTheConnectionUsed() throws Exception {
		// DBConnection names resource ServerDB, which is demo's connection with the database name
		// swapped, so current_database() reports the server database.
		service("OtherDB", "<Action>Select</Action><DBConnection>ServerDB</DBConnection><SQLTemplate>SELECT @@F</SQLTemplate>"
				+ "<ResponseRecordElement>DB</ResponseRecordElement><FieldList Name=\"F\"><Field Source=\"Name\" Target=\"current_database()\" Mandatory=\"true\"/></FieldList>",
				"<Resource Name=\"ServerDB\">" + TestServer.DEMO_CONNECTION.replace(TestServer.APP_DB, TestServer.SERVER_DB) + "</Resource>");
		assertEquals("<DB><Name>" + TestServer.SERVER_DB + "</Name></DB>", body(call("OtherDB", "")));
	}
}
