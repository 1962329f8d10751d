/*
 * Tests of UDS over HTTP on the demo application. setUp registers each manager class and
 * UDSInvokeService as a service of a UDSManagerService package in the server database's public
 * contract. It then reloads the server and builds two tables in the application database: a UDT
 * table uds.pupil with its physical table, and a plain table uds_pupil. Tests create contracts
 * through those manager services, mostly via contract() and ImportContract, then call them with a
 * Public token unless another is given. Contract names differ per test. The JavaScript, DBHelper
 * and error tests share uds_pupil, so each one filters its queries by a name of its own.
 */
package ischool.uds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;
import ischool.dsa.contract.info.InfoContract;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDS on the demo application's database, over HTTP: the manager services (as Java.Method services of the shared
 * contract public), UDS contracts called directly with each Definition Type, UDSInvokeService, UDS authentication.
 */
public class UDSServicesTest {
	/**
	 * Each entry is both the service name and the simple class name under
	 * ischool.uds.services.manager.
	 */
	private static final String[] MANAGER = { "CreateContract", "CreatePackage", "CreateService", "DeleteContract",
			"DeleteContracts", "DeletePackage", "DeleteService", "ExportContract", "ExportPackage", "GetServiceDefinition",
			"ImportContract", "ImportContracts", "ImportPackage", "ListContracts", "ListPackages", "MigrateService",
			"RenameContract", "RenamePackage", "RenameService", "SetContractDefinition", "SetContractEnabled" };
	private static final String PUBLIC_AUTH = "<Definition><Authentication><Public/></Authentication></Definition>";
	/**
	 * User u with password p, matching the XmlFile user stored in the udsbase contract.
	 */
	private static final String BASIC = "<SecurityToken Type=\"Basic\"><UserName>u</UserName><Password>p</Password></SecurityToken>";

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.url();
		// The package row is tied to whichever contract is named public, and so is every service
		// row appended below.
		StringBuilder sql = new StringBuilder("INSERT INTO package (name, full_name, ref_contract_id) SELECT 'UDSManagerService',"
				+ " 'UDSManagerService', id FROM contract WHERE name='public';");
		for (String name : MANAGER)
			sql.append(service(name, "ischool.uds.services.manager." + name));
		sql.append(service("InvokeService", "ischool.uds.services.invoke.UDSInvokeService"));
		TestServer.sql(TestServer.SERVER_DB, sql.toString());
		TestServer.reload();
		// A UDT table uds.pupil (name, age) and a plain table uds_pupil.
		TestServer.sql(TestServer.APP_DB, "INSERT INTO _udt_table (name) VALUES ('uds.pupil');"
				+ "INSERT INTO _udt_field (ref_table_id, name, data_type) SELECT id, 'name', 'String' FROM _udt_table WHERE name='uds.pupil';"
				+ "INSERT INTO _udt_field (ref_table_id, name, data_type) SELECT id, 'age', 'Integer' FROM _udt_table WHERE name='uds.pupil';"
				+ "DO $$ BEGIN EXECUTE format('CREATE TABLE %I (uid bigint DEFAULT nextval(''data_id_seq'') PRIMARY KEY,"
				+ " last_update timestamp DEFAULT now(), name varchar, age integer)', '_$_' || (SELECT id FROM _udt_table WHERE name='uds.pupil')); END $$;"
				+ "CREATE TABLE uds_pupil (id serial PRIMARY KEY, name varchar(50) NOT NULL);");
	}

	private static String service(String name, String className) {
		// Each service calls the method execute of its class. Single quotes in the generated
		// definition are doubled, so it fits inside a SQL string literal.
		String definition = InfoContract.createDefaultServiceFile(className, "execute", "", "", "", "");
		return "INSERT INTO service (name, full_name, definition, ref_contract_id) SELECT '" + name + "', 'UDSManagerService." + name
				+ "', '" + definition.replace("'", "''") + "', id FROM contract WHERE name='public';";
	}

	private static String call(String contract, String service, String token, String body) throws Exception {
		// The token is placed in the Header right after TargetService. Callers may pass an empty
		// token, as the JavaScript tests do with "".
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + service + "</TargetService>" + token
				+ "</Header><Body>" + body + "</Body></Envelope>");
	}

	private static String call(String contract, String service, String body) throws Exception {
		// Uses a Public token by default. Against contracts requiring Basic this yields Code 505,
		// which the authentication test relies on.
		return call(contract, service, "<SecurityToken Type=\"Public\"/>", body);
	}

	private static String manage(String service, String body) throws Exception {
		return call("public", "UDSManagerService." + service, body);
	}

	/**
	 * Passes only if Code 0 and every expected fragment appear somewhere in the response.
	 */
	private static void ok(String response, String... expected) {
		assertTrue(response, response.contains("<Code>0</Code>"));
		for (String e : expected)
			assertTrue(response, response.contains(e));
	}

	/** Imports a public contract holding package p with the given services. */
	private static void contract(String name, String services) throws Exception {
		// The package is always named p, so its services are called as p.<service>.
		ok(manage("ImportContract", "<Contract Name=\"" + name + "\" Enabled=\"true\">" + PUBLIC_AUTH + "<Package Name=\"p\">"
				+ services + "</Package></Contract>"));
	}

	private static String svc(String name, String type, String definition) {
		return "<Service Name=\"" + name + "\" Enabled=\"true\"><Definition Type=\"" + type + "\">" + definition + "</Definition></Service>";
	}

	private static String js(String name, String code) {
		// The CDATA wrapper lets the script contain <, & and quotes without XML escaping.
		return svc(name, "JavaScript", "<Code><![CDATA[" + code + "]]></Code>");
	}

	@Test
	public void managerServicesKeepContractsPackagesAndServices() throws Exception {
		String hello = "<Service Name=\"Hello\" Enabled=\"true\"><Definition Type=\"JavaScript\"><Code>return {Hi:1};</Code></Definition></Service>";
		ok(manage("CreateContract", "<Request><ContractName>udsm</ContractName>" + PUBLIC_AUTH + "</Request>"));
		ok(manage("CreatePackage", "<Request><ContractName>udsm</ContractName><PackageName>a</PackageName></Request>"));
		ok(manage("CreateService", "<Request><ContractName>udsm</ContractName><PackageName>a</PackageName>" + hello + "</Request>"));
		// The server serializes attributes in name order, so Enabled comes before Name.
		ok(manage("GetServiceDefinition", "<Request><ContractName>udsm</ContractName><PackageName>a</PackageName><ServiceName>Hello</ServiceName></Request>"),
				"<Service Enabled=\"true\" Name=\"Hello\"><Definition Type=\"JavaScript\">");
		ok(call("udsm", "a.Hello", ""), "<Hi>1</Hi>");
		// Importing package a again replaces its content: Hello is absent from the later export
		// while Bye remains.
		ok(manage("ImportPackage", "<Package Name=\"a\" Contract=\"udsm\">" + hello.replace("Hello", "Bye") + "</Package>"));
		ok(manage("ExportPackage", "<Request><ContractName>udsm</ContractName><PackageName>a</PackageName></Request>"),
				"<Package Contract=\"udsm\" Name=\"a\"><Service Enabled=\"true\" Name=\"Bye\">");
		ok(manage("RenamePackage", "<Request><ContractName>udsm</ContractName><PackageName>a</PackageName><NewPackageName>b</NewPackageName></Request>"));
		ok(manage("RenameService", "<Request><ContractName>udsm</ContractName><PackageName>b</PackageName><ServiceName>Bye</ServiceName>"
				+ "<NewServiceName>Ciao</NewServiceName></Request>"));
		ok(manage("RenameContract", "<Request><ContractName>udsm</ContractName><NewContractName>udsn</NewContractName></Request>"));
		ok(manage("SetContractDefinition", "<Request><ContractName>udsn</ContractName><Definition><Authentication><Public/></Authentication>"
				+ "<Usage>renamed</Usage></Definition></Request>"));
		ok(manage("SetContractEnabled", "<Request><ContractName>udsn</ContractName><Enabled>false</Enabled></Request>"));
		String exported = manage("ExportContract", "<Request><ContractName>udsn</ContractName></Request>");
		ok(exported, "<Contract Enabled=\"false\" Name=\"udsn\">", "<Usage>renamed</Usage>", "<Package Name=\"b\"><Service Enabled=\"true\" Name=\"Ciao\">");
		assertFalse(exported, exported.contains("Hello"));
		// The regex keeps only what lies between <Body> and </Body>. The replace then renames the
		// exported contract to udso, including its Name attribute, and a package-less contract
		// udsp is appended.
		ok(manage("ImportContracts", "<Contracts>" + exported.replaceAll("(?s).*<Body>(.*)</Body>.*", "$1").replace("udsn", "udso")
				+ "<Contract Name=\"udsp\" Enabled=\"true\">" + PUBLIC_AUTH + "</Contract></Contracts>"));
		ok(manage("ListContracts", "<Request/>"), "<Contract Enabled=\"false\" Name=\"udsn\">", "Name=\"udso\"", "Name=\"udsp\"");
		ok(manage("ListPackages", "<Request><ContractName>udso</ContractName></Request>"), "<Packages><Package Name=\"b\"/></Packages>");
		ok(manage("DeleteService", "<Request><ContractName>udso</ContractName><PackageName>b</PackageName><ServiceName>Ciao</ServiceName></Request>"));
		ok(manage("DeletePackage", "<Request><ContractName>udso</ContractName><PackageName>b</PackageName></Request>"));
		// A contract with no packages lists as an empty <Packages/> element.
		ok(manage("ListPackages", "<Request><ContractName>udso</ContractName></Request>"), "<Packages/>");
		ok(manage("DeleteContract", "<Request><ContractName>udsn</ContractName></Request>"));
		ok(manage("DeleteContracts", "<Request><ContractName>udso</ContractName><ContractName>udsp</ContractName></Request>"));
		// None of udsm, udsn, udso or udsp may remain after the deletions.
		assertFalse(manage("ListContracts", "<Request/>").matches("(?s).*Name=\"uds[mnop]\".*"));

		// MigrateService moves the UDT 1.0 services (tables packages, services) into the disabled contract legacy.
		TestServer.sql(TestServer.APP_DB, "CREATE TABLE packages (id int, name varchar); CREATE TABLE services (name varchar, package_id int,"
				+ " definition text); INSERT INTO packages VALUES (1, 'old'); INSERT INTO services VALUES ('s', 1,"
				+ " '<Definition Type=\"DBHelper\"><DBConnection>x</DBConnection><Action>Select</Action></Definition>')");
		ok(manage("MigrateService", ""));
		// The migrated definition keeps Action but loses DBConnection, and the legacy contract is
		// disabled.
		ok(manage("ExportContract", "<Request><ContractName>legacy</ContractName></Request>"), "<Contract Enabled=\"false\" Name=\"legacy\">",
				"<Service Enabled=\"true\" Name=\"s\"><Definition Type=\"DBHelper\"><Action>Select</Action></Definition>");
	}

	@Test
	public void udtDefinitionInsertsSelectsUpdatesAndDeletes() throws Exception {
		// Source="" means fields are read directly from each record element; Name is required and
		// Age is optional.
		String fields = "<FieldList Source=\"\"><Field Source=\"Name\" Target=\"name\" Required=\"true\"/><Field Source=\"Age\" Target=\"age\"/></FieldList>";
		contract("udsudt", svc("Add", "UDT", "<Action>Insert</Action><TableName>uds.pupil</TableName>" + fields)
				+ svc("AddByAttribute", "UDT", "<Action>Insert</Action><TableName>uds.pupil</TableName><RequestRecordElement>Pupil</RequestRecordElement>"
						+ fields.replace("Required=\"true\"", "Required=\"true\" InputType=\"Attribute\""))
				+ svc("List", "UDT", "<Action>Select</Action><TableName>uds.pupil</TableName><ResponseRecordElement>Pupil</ResponseRecordElement>"
						+ "<FieldList><Field Source=\"Name\" Target=\"name\"/><Field Source=\"Age\" Target=\"age\"/></FieldList>"
						+ "<Conditions Source=\"Condition\"><Condition Source=\"Name\" Target=\"name\"/><Condition Source=\"MinAge\" Target=\"age\" Comparer=\"&gt;=\"/></Conditions>"
						+ "<Orders Source=\"Order\"><Order Source=\"Age\" Target=\"age\"/></Orders><Pagination Allow=\"true\" MaxPageSize=\"10\"/>")
				+ svc("Set", "UDT", "<Action>Update</Action><TableName>uds.pupil</TableName><RequestRecordElement>Pupil</RequestRecordElement>"
						+ "<FieldList Source=\"Field\"><Field Source=\"Age\" Target=\"age\"/></FieldList>"
						+ "<Conditions Source=\"Condition\"><Condition Source=\"Name\" Target=\"name\" Required=\"true\"/></Conditions>")
				+ svc("Remove", "UDT", "<Action>Delete</Action><TableName>uds.pupil</TableName>"
						+ "<Conditions Source=\"Condition\"><Condition Source=\"Name\" Target=\"name\" Required=\"true\"/></Conditions>"));
		// Without RequestRecordElement the records are named after the table.
		ok(call("udsudt", "p.Add", "<Request><uds.pupil><Name>Amy</Name><Age>12</Age></uds.pupil><uds.pupil><Name>Bob</Name><Age>13</Age></uds.pupil></Request>"),
				"<NewID>");
		// With InputType Attribute, Name is read from the Pupil element's attribute while Age
		// stays a child element.
		ok(call("udsudt", "p.AddByAttribute", "<Request><Pupil Name=\"Cid\"><Age>14</Age></Pupil><Pupil Name=\"Dan\"><Age>15</Age></Pupil></Request>"), "<NewID>");
		// Trace with ages Amy 12, Bob 13, Cid 14, Dan 15: MinAge 13 keeps Bob, Cid and Dan, and
		// descending age gives Dan, Cid, Bob. Page size 2 makes page 2 hold Bob alone.
		ok(call("udsudt", "p.List", "<Request><Condition><MinAge>13</MinAge></Condition><Order><Age>DESC</Age></Order>"
				+ "<Pagination><PageSize>2</PageSize><StartPage>2</StartPage></Pagination></Request>"),
				"<Response><Pupil><Name>Bob</Name><Age>13</Age></Pupil></Response>");
		// Record is the number of rows touched; only Amy matches, and her age becomes 20.
		ok(call("udsudt", "p.Set", "<Request><Pupil><Field><Age>20</Age></Field><Condition><Name>Amy</Name></Condition></Pupil></Request>"),
				"<Record>1</Record>");
		ok(call("udsudt", "p.Remove", "<Request><uds.pupil><Condition><Name>Bob</Name></Condition></uds.pupil></Request>"), "<Record>1</Record>");
		// After Bob's removal the ascending order is Cid 14, Dan 15, Amy 20.
		ok(call("udsudt", "p.List", "<Request><Order><Age>ASC</Age></Order></Request>"), "<Response><Pupil><Name>Cid</Name><Age>14</Age></Pupil>"
				+ "<Pupil><Name>Dan</Name><Age>15</Age></Pupil><Pupil><Name>Amy</Name><Age>20</Age></Pupil></Response>");
	}

	@Test
	public void dbHelperComponentAndRemoteComponentDefinitions() throws Exception {
		// A DocumentService class compiled into a jar that is not on the class path.
		Path dir = Files.createTempDirectory("udsrc");
		Path source = Files.createDirectories(dir.resolve("uds")).resolve("RemoteHello.java");
		Files.writeString(source, "package uds; public class RemoteHello extends ischool.dsa.interfaces.DocumentService {"
				+ " public void hello() { response.setContent(ischool.dsa.utility.XmlUtil.createElement(\"RemoteHello\")); } }");
		// Compiled against target/classes so DocumentService and XmlUtil resolve. Exit status 0
		// means the compile succeeded.
		assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", source.toString()) == 0);
		Path jar = dir.resolve("remote.jar");
		// The jar holds only the class entry, with no manifest, and lives in a temp directory off
		// the class path.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("uds/RemoteHello.class"));
			out.write(Files.readAllBytes(dir.resolve("uds/RemoteHello.class")));
		}
		// Add fills @@FieldList from Name, with id marked AutoNumber. Get returns records under
		// the path Response/Pupil, using Alias for the element name. Echo and Remote load their
		// classes locally and from the jar URL.
		contract("udsmisc", svc("Add", "DBHelper", "<Action>Insert</Action><SQLTemplate>INSERT INTO uds_pupil @@FieldList</SQLTemplate>"
				+ "<RequestRecordElement>Pupil</RequestRecordElement><FieldList Name=\"FieldList\" Source=\"\"><Field Source=\"ID\" Target=\"id\" AutoNumber=\"true\"/>"
				+ "<Field Source=\"Name\" Target=\"name\" Required=\"true\"/></FieldList>")
				+ svc("Get", "DBHelper", "<Action>Select</Action><SQLTemplate>SELECT @@FieldList FROM uds_pupil WHERE @@Condition</SQLTemplate>"
						+ "<ResponseRecordElement>Response/Pupil</ResponseRecordElement><FieldList Name=\"FieldList\" Source=\"Field\">"
						+ "<Field Source=\"Name\" Target=\"name\" Alias=\"Name\" Mandatory=\"true\"/></FieldList>"
						+ "<Conditions Name=\"Condition\" Source=\"Condition\"><Condition Source=\"Name\" Target=\"name\"/></Conditions>")
				+ svc("Echo", "Component", "<ClassName>ischool.dsa.contract.info.PublishServices</ClassName><MethodName>echo</MethodName>")
				+ svc("Remote", "RemoteComponent", "<URL>" + jar.toUri() + "</URL><ClassName>uds.RemoteHello</ClassName><MethodName>hello</MethodName>"));
		ok(call("udsmisc", "p.Add", "<Request><Pupil><Name>Eve</Name></Pupil></Request>"), "<NewID>");
		ok(call("udsmisc", "p.Get", "<Request><Condition><Name>Eve</Name></Condition></Request>"), "<Response><Pupil><Name>Eve</Name></Pupil></Response>");
		ok(call("udsmisc", "p.Echo", "<Hi>there</Hi>"), "<Echo><Hi>there</Hi></Echo>");
		// The remote class sets the whole response content, so RemoteHello is the Body's only
		// child.
		ok(call("udsmisc", "p.Remote", ""), "<Body><RemoteHello/></Body>");
	}

	@Test
	public void javaScriptDefinitionReadsRequestRunsSqlAndCallsHttp() throws Exception {
		String info = TestServer.url() + "demo/info";
		// The script logs a line, then inserts and reads back the request's name in uds_pupil. It
		// also calls the info contract's Public.Echo twice: by GET with a URL-encoded <Ping/>
		// body, and by POST with a <Pong/> body. The '@' key lists Count as an attribute of
		// Result.
		contract("udsjs", js("Run", "var r = getRequest(); print('name ' + r.Request.Name);"
				+ " executeSql(\"INSERT INTO uds_pupil (name) VALUES ('\" + r.Request.Name + \"')\");"
				+ " var rs = executeSql(\"SELECT name FROM uds_pupil WHERE name='\" + r.Request.Name + \"'\"); var names = [];"
				+ " while (rs.next()) names.push(rs.get('name'));"
				+ " var get = httpGet('" + info + "/Public.Echo?rsptype=DSResponse&body=%3CPing/%3E');"
				+ " var post = httpPost('" + info + "', '<Envelope><Header><TargetService>Public.Echo</TargetService></Header><Body><Pong/></Body></Envelope>');"
				+ " return {Result: {'@': ['Count'], Count: names.length, Name: names, Get: get.indexOf('<Ping/>') > 0,"
				+ " Post: post.indexOf('<Pong/>') > 0, Raw: rawContent('<X>1</X>')}};"));
		// print output is returned under Console/Info, and rawContent is embedded as XML, not as
		// text.
		ok(call("udsjs", "p.Run", "<Request><Name>Joe</Name></Request>"), "<Console><Info>name Joe</Info></Console>",
				"<Body><Result Count=\"1\"><Name>Joe</Name><Get>true</Get><Post>true</Post><Raw><X>1</X></Raw></Result></Body>");
	}

	@Test
	public void javaScriptThatThrowsFailsWithItsCodeAndRollsBack() throws Exception {
		// Fail inserts a row and then raises code 42. Late violates a unique constraint that is
		// deferred to commit, so it fails only after the script returns.
		contract("udsjserr", js("Fail", "executeSql(\"INSERT INTO uds_pupil (name) VALUES ('Lost')\"); throwError('not allowed', '42');")
				+ js("Throw", "throw {code: '43', msg: 'thrown'};") + js("Bad", "noSuchFunction();")
				+ js("Count", "var rs = executeSql(\"SELECT count(*) AS n FROM uds_pupil WHERE name='Lost'\"); rs.next(); return {N: rs.get('n')};")
				+ js("Late", "executeSql(\"CREATE TEMP TABLE uds_late (id int UNIQUE DEFERRABLE INITIALLY DEFERRED)\");"
						+ " executeSql(\"INSERT INTO uds_late VALUES (1), (1)\"); return {Done: 1};"));
		String fail = call("udsjserr", "p.Fail", "");
		assertTrue(fail, fail.contains("<Code>42</Code><Message>not allowed</Message>"));
		// A count of 0 shows that Fail's insert was rolled back along with the error.
		ok(call("udsjserr", "p.Count", ""), "<N>0</N>");
		String thrown = call("udsjserr", "p.Throw", "");
		assertTrue(thrown, thrown.contains("<Code>43</Code><Message>thrown</Message>"));
		String bad = call("udsjserr", "p.Bad", "");
		// A call to an undefined function yields Code 100 and the script engine's message.
		assertTrue(bad, bad.contains("<Code>100</Code><Message>\"noSuchFunction\" is not defined.</Message>"));
		String late = call("udsjserr", "p.Late", "");
		// Late's failure comes at commit, after the script has returned, and that is enough to
		// stop a Code 0.
		assertFalse(late, late.contains("<Code>0</Code>"));
	}

	@Test
	public void invokeServiceRunsAServiceOfANamedContract() throws Exception {
		contract("udsinv", js("Hi", "return {Hi: getRequest().Request.Name};"));
		// InvokeService takes the target from the Request's attributes and passes the element's
		// children on as the target's request.
		ok(manage("InvokeService", "<Request Contract=\"udsinv\" Package=\"p\" Service=\"Hi\"><Name>Ann</Name></Request>"), "<Body><Hi>Ann</Hi></Body>");
	}

	@Test
	public void invokeServiceRefusesADisabledContractOrService() throws Exception {
		ok(manage("ImportContract", "<Contract Name=\"udsoff\" Enabled=\"true\">" + PUBLIC_AUTH + "<Package Name=\"p\">"
				+ js("On", "return {On: 1};") + js("Off", "return {Off: 1};").replace("Enabled=\"true\"", "Enabled=\"false\"") + "</Package></Contract>"));
		String off = manage("InvokeService", "<Request Contract=\"udsoff\" Package=\"p\" Service=\"Off\"/>");
		// A disabled service is refused with Code 003 even though its contract is enabled.
		assertTrue(off, off.contains("<Code>003</Code><Message>Service is not allowed to access.</Message>"));
		ok(manage("InvokeService", "<Request Contract=\"udsoff\" Package=\"p\" Service=\"On\"/>"), "<On>1</On>");
		ok(manage("SetContractEnabled", "<Request><ContractName>udsoff</ContractName><Enabled>false</Enabled></Request>"));
		String disabled = manage("InvokeService", "<Request Contract=\"udsoff\" Package=\"p\" Service=\"On\"/>");
		// Once the contract itself is disabled, its enabled service On is refused too.
		assertTrue(disabled, disabled.contains("<Code>003</Code><Message>Contract is not allowed to access.</Message>"));
	}

	@Test
	public void authenticationListServicesAndInfo() throws Exception {
		// udsbase checks Basic credentials against users listed in its definition, and also
		// accepts passports issued as demo.udsbase.
		ok(manage("ImportContract", "<Contract Name=\"udsbase\" Enabled=\"true\"><Definition><Authentication><Basic><UserInfoStorage Type=\"XmlFile\">"
				+ "<User Name=\"u\" Password=\"p\"/></UserInfoStorage></Basic><Passport/></Authentication><CertificateProvider><Issuer>demo.udsbase</Issuer>"
				+ "</CertificateProvider></Definition><Package Name=\"b\">" + js("Who", "return {User: getContextProperty('UserName')};") + "</Package></Contract>"));
		// udschild declares no users of its own; it takes udsbase's authentication through
		// Extends.
		ok(manage("ImportContract", "<Contract Name=\"udschild\" Enabled=\"true\"><Definition><Authentication Extends=\"udsbase\"/></Definition>"
				+ "<Package Name=\"c\">" + js("Me", "return {Me: getContextProperty('UserName')};") + "</Package></Contract>"));
		contract("udsopen", js("Who", "return {User: getContextProperty('UserName')};"));
		// An open contract has no user, so UserName comes back as an empty element.
		ok(call("udsopen", "p.Who", ""), "<Body><User/></Body>");
		ok(call("udsbase", "b.Who", BASIC, ""), "<User>u</User>");
		assertTrue(call("udsbase", "b.Who", BASIC.replace(">p<", ">x<"), "").contains("<Code>505</Code>"));
		// With no credentials the default Public token is sent, and udsbase rejects it with Code
		// 505.
		assertTrue(call("udsbase", "b.Who", "").contains("<Code>505</Code>"));
		ok(call("udschild", "c.Me", BASIC, ""), "<Me>u</Me>");
		// Through udschild the package b of udsbase is callable too, under the same credentials.
		ok(call("udschild", "b.Who", BASIC, ""), "<User>u</User>");
		assertTrue(call("udschild", "c.Me", "").contains("<Code>505</Code>"));
		// ListServices on the child lists the parent's package b along with its own package c.
		ok(call("udschild", "DS.Base.ListServices", BASIC, ""), "<Package Name=\"b\"><Service Name=\"Who\">", "<Package Name=\"c\"><Service Name=\"Me\">");

		ok(call("info", "Public.ListContract", ""), "<Contract Name=\"udsbase\" Type=\"UDS\"/>", "<Contract Extends=\"udsbase\" Name=\"udschild\" Type=\"UDS\"/>");
		// The pattern has no DOTALL flag, so it only finds a passport written on one line.
		Matcher passport = Pattern.compile("<DSAPassport.*</DSAPassport>").matcher(call("udsbase", "DS.Base.GetPassportToken", BASIC, ""));
		assertTrue(passport.find());
		ok(call("info", "Public.DetectPassport", passport.group()), "<Contract Name=\"udsbase\" Result=\"Succeed\" Type=\"UDS\"><UserInfo");
		// The passport token obtained from udsbase is accepted in place of Basic credentials.
		ok(call("udsbase", "b.Who", "<SecurityToken Type=\"Passport\">" + passport.group() + "</SecurityToken>", ""), "<User>u</User>");
	}
}
