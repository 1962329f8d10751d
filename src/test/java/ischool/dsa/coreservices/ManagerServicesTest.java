/*
 * Drives the manager endpoint manager/sm end to end over HTTP through TestServer. Each request is
 * an Envelope whose header names the target service and, for most calls, carries a Basic token for
 * admin/admin. Each test changes server state (applications, contracts, packages, services,
 * load-balance setup, database tables) through manager services. It then checks the effect in the
 * returned XML, by calling the affected application paths, or by querying the server database over
 * JDBC. ReloadServer follows structural changes so the running server sees them before it is
 * probed, and tests that alter shared configuration restore it in finally blocks.
 */
package ischool.dsa.coreservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Test;

/** The manager's core services on manager/sm, called as the manager user admin/admin. */
public class ManagerServicesTest {
	/**
	 * Sent in every header by sm; the wrong-password test derives its token from this by text
	 * replacement, so the Password element must keep exactly this form.
	 */
	private static final String ADMIN = "<SecurityToken Type=\"Basic\"><UserName>admin</UserName><Password>admin</Password></SecurityToken>";
	/**
	 * Success is judged only by this text appearing anywhere in the response, so sm and the
	 * assertions accept any answer that contains code 0.
	 */
	private static final String OK = "<Code>0</Code>";

	/**
	 * Wraps token and body in the Envelope layout and posts to manager/sm without asserting
	 * anything, so tests expecting a refusal or needing the raw answer use this instead of sm; an
	 * empty token string sends a header with no SecurityToken.
	 */
	private static String call(String service, String token, String body) throws Exception {
		return TestServer.post("manager/sm", "<Envelope><Header><TargetService>" + service + "</TargetService>" + token
				+ "</Header><Body>" + body + "</Body></Envelope>");
	}

	/** Calls a service as admin with the content wrapped in Request and checks it succeeded. */
	private static String sm(String service, String content) throws Exception {
		String rsp = call(service, ADMIN, "<Request>" + content + "</Request>");
		// The response text is the failure message, so a refused call shows what the server
		// answered.
		assertTrue(service + ": " + rsp, rsp.contains(OK));
		return rsp;
	}

	/**
	 * Returns the first numeric Code, for example "510" from <Code>510</Code>; with no numeric
	 * code the whole response comes back, so an assertEquals on a code then fails with the full
	 * text visible.
	 */
	private static String code(String rsp) {
		Matcher m = Pattern.compile("<Code>(\\d+)</Code>").matcher(rsp);
		return m.find() ? m.group(1) : rsp;
	}

	/**
	 * Queries the named PostgreSQL database as postgres and returns the first column of the first
	 * row as text, or null when there is no row; used to check server tables directly instead of
	 * through services.
	 */
	private static String first(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(TestServer.PG + db, "postgres", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String app(String name) {
		return "<ApplicationName>" + name + "</ApplicationName>";
	}

	/**
	 * Contract-level calls always address contracts under the application shared.
	 */
	private static String shared(String contract) {
		return app("shared") + "<ContractName>" + contract + "</ContractName>";
	}

	@Test
	public void createCallRenameAndRemoveApplicationContractPackageService() throws Exception {
		// The new application is reachable at mgra/... only after a reload, hence ReloadServer
		// right after creation.
		sm("Server.CreateApplication", "<Application Name=\"mgra\"><Property Name=\"Config\"><Config/></Property></Application>");
		sm("Server.ReloadServer", "");
		sm("Server.CreateContract", app("shared") + "<Contract Name=\"mgrc\"><Property Name=\"Config\"><Config><Authentication><Public/>"
				+ "</Authentication></Config></Property><Property Name=\"Resource\"><Resources/></Property></Contract>");
		sm("Server.CreatePackage", shared("mgrc") + "<PackageName>P1</PackageName>");
		sm("Server.CreateService", shared("mgrc") + "<ServiceName>P1.Echo</ServiceName><Definition><ServiceDescription>"
				+ "<Handler ExecType=\"Java.Method\"><ClassName>ischool.dsa.contract.info.PublishServices</ClassName>"
				+ "<MethodName>echo</MethodName></Handler></ServiceDescription></Definition>");
		// The contract is Public, so no SecurityToken is sent; the echo handler returns the
		// request content, which is why <Hi>1</Hi> must come back.
		String echo = TestServer.post("mgra/mgrc", "<Envelope><Header><TargetService>P1.Echo</TargetService></Header>"
				+ "<Body><Request><Hi>1</Hi></Request></Body></Envelope>");
		assertTrue(echo, echo.contains(OK) && echo.contains("<Hi>1</Hi>"));
		// A second contract holding a service with the same full name lets the rename below show
		// that only the service under mgrc is renamed.
		sm("Server.CreateContract", app("shared") + "<Contract Name=\"mgrx\"><Property Name=\"Config\"><Config/></Property></Contract>");
		sm("Server.CreateService", shared("mgrx") + "<ServiceName>P1.Echo</ServiceName><Definition/>");

		sm("Server.RenameService", shared("mgrc") + "<OriginalServiceName>P1.Echo</OriginalServiceName><NewServiceName>P1.Echo2</NewServiceName>");
		// The copy in mgrx must still be called P1.Echo, proving RenameService stays within its
		// own contract.
		assertEquals("P1.Echo", first(TestServer.SERVER_DB, "SELECT s.full_name FROM service s, contract c WHERE s.ref_contract_id=c.id AND c.name='mgrx'"));
		sm("Server.RemoveContract", shared("mgrx"));
		sm("Server.RenameContract", app("shared") + "<OriginalContractName>mgrc</OriginalContractName><NewContractName>mgrd</NewContractName>");
		sm("Server.RenameApplication", app("mgra") + "<NewName>mgrb</NewName>");
		sm("Server.ReloadServer", "");
		// After both renames and a reload the new path mgrb/mgrd answers, while the old
		// application name is answered with code 510.
		assertTrue(TestServer.get("mgrb/mgrd/P1.Echo2?rsptype=DSResponse").contains(OK));
		assertEquals("510", code(TestServer.get("mgra/mgrd/P1.Echo2?rsptype=DSResponse")));

		sm("Server.RemoveService", shared("mgrd") + "<ServiceName>P1.Echo2</ServiceName>");
		assertFalse(sm("Server.ListServices", shared("mgrd")).contains("Echo2"));
		sm("Server.RemovePackage", shared("mgrd") + "<PackageName>P1</PackageName>");
		sm("Server.RemoveContract", shared("mgrd"));
		sm("Server.RemoveApplication", app("mgrb"));
		// Cross join of application and contract with OR: the count is 0 only if neither the
		// application nor the contract row remains.
		assertEquals("0", first(TestServer.SERVER_DB, "SELECT count(*) FROM application a, contract c WHERE a.name='mgrb' OR c.name='mgrd'"));
	}

	@Test
	public void applicationSettingsAndDeployFromUpdateCentre() throws Exception {
		sm("Server.CreateApplication", "<Application Name=\"mgrs\"/>");
		sm("Server.ReloadServer", "");
		sm("Server.SetApplicationConfig", app("mgrs") + TestServer.DEMO_CONFIG);
		sm("Server.SetApplicationResource", app("mgrs") + "<Resources><R1/></Resources>");
		sm("Server.SetApplicationParam", "<Application Name=\"mgrs\"><Param Name=\"p1\">v1</Param></Application>");
		// A key pair written in one transaction: its connection goes back to the pool with autocommit on again,
		// so the next service's write on that connection (SetApplicationEnabled commits nothing itself) is kept.
		String pair = sm("Server.GetContractKeyPair", "<Target Application=\"demo\" Contract=\"public\"/>");
		sm("ServerConnection.Release", "");
		// Cuts the KeyPair list from GetContractKeyPair's answer, from the first KeyPair element
		// up to the closing list tag, and writes it back unchanged.
		sm("Server.SetContractKeyPair", pair.substring(pair.indexOf("<KeyPair "), pair.indexOf("</KeyPairList>")));
		sm("Server.SetApplicationEnabled", app("mgrs") + "<Enabled>false</Enabled>");
		// Through getString PostgreSQL returns a boolean column as the text t or f.
		assertEquals("f", first(TestServer.SERVER_DB, "SELECT enabled FROM application WHERE name='mgrs'"));
		sm("Server.SetApplicationExpiredDate", app("mgrs") + "<ExpiredDate>2001-02-03</ExpiredDate>");
		// ListApplication reports the expiry date in slash form, which is why the assertion below
		// looks for slashes rather than the dashes that were sent.
		String list = sm("Server.ListApplication", app("mgrs"));
		assertTrue(list, list.contains("<R1/>") && list.contains("<Property Name=\"Enabled\">false</Property>")
				&& list.contains("2001/02/03") && list.contains("<Param Name=\"p1\">v1</Param>"));
		sm("Server.ReloadServer", "");
		assertTrue(sm("Server.ExportApplication", app("mgrs")).contains(TestServer.APP_DB + "</URL>"));
		// With the application disabled the connect call answers 511; once enabled, the past
		// expiry date gives 512, and clearing the date lets the call succeed.
		assertEquals("511", code(TestServer.get("mgrs/public/DS.Base.Connect?rsptype=DSResponse")));
		sm("Server.SetApplicationEnabled", app("mgrs") + "<Enabled>true</Enabled>");
		sm("Server.ReloadServer", "");
		assertEquals("512", code(TestServer.get("mgrs/public/DS.Base.Connect?rsptype=DSResponse")));
		sm("Server.SetApplicationExpiredDate", app("mgrs") + "<ExpiredDate></ExpiredDate>");
		sm("Server.ReloadServer", "");
		assertTrue(TestServer.get("mgrs/public/DS.Base.Connect?rsptype=DSResponse").contains(OK));
		sm("Server.RemoveApplication", app("mgrs"));

		// The update centre: a folder read through file: URLs, holding AppDeploy.xml, Components.xml and a jar built here.
		Path centre = Files.createDirectories(Paths.get("target/mgr-update-centre").toAbsolutePath());
		Path src = Files.createDirectories(centre.resolve("src/mgr"));
		// The class extends DocumentService, so it is compiled against target/classes; the
		// compiler's run returns 0 on success.
		Files.writeString(src.resolve("Hello.java"), "package mgr; public class Hello extends ischool.dsa.interfaces.DocumentService {"
				+ " public void hi() { response.setContent(ischool.dsa.utility.XmlUtil.createElement(\"HelloFromJar\")); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d",
				centre.resolve("classes").toString(), src.resolve("Hello.java").toString()));
		// The jar holds only Hello.class under its package path; closing the JarOutputStream at
		// the end of the try finishes the archive before DeployComponent reads it.
		try (OutputStream out = Files.newOutputStream(centre.resolve("mgr.jar")); JarOutputStream jar = new JarOutputStream(out)) {
			jar.putNextEntry(new JarEntry("mgr/Hello.class"));
			jar.write(Files.readAllBytes(centre.resolve("classes/mgr/Hello.class")));
		}
		Files.writeString(centre.resolve("Components.xml"), "<Components><Item FileName=\"mgr.jar\"/></Components>");
		String exported = sm("Server.ExportApplication", app("shared"));
		// Cuts the exported shared application from its first Application element to the end of
		// its last closing tag (14 characters long), to redeploy it with an extra contract and
		// later restore it.
		String original = exported.substring(exported.indexOf("<Application "), exported.lastIndexOf("</Application>") + 14);
		String contract = "<Contract Name=\"mgrdeploy\"><Property Name=\"Config\"><Config><Authentication><Public/></Authentication></Config>"
				+ "</Property><Property Name=\"Resource\"><Resources/></Property><Property Name=\"Enabled\">true</Property><Package Name=\".\">"
				+ "<Package Name=\"Jar\"><Service Name=\"Hi\"><Property Name=\"Definition\"><Service><ServiceDescription><Handler"
				+ " ExecType=\"Java.Method\"><ClassName>mgr.Hello</ClassName><MethodName>hi</MethodName></Handler></ServiceDescription>"
				+ "</Service></Property></Service></Package></Package></Contract>";
		// Removing the closing Application tag and appending it after the new contract puts
		// mgrdeploy inside the application element.
		Files.writeString(centre.resolve("AppDeploy.xml"), "<AppDeploy>" + original.replace("</Application>", "")
				+ contract + "</Application></AppDeploy>");
		try {
			// Both deploy services read their sources through file: URLs; toUri of an existing
			// directory ends with a slash, so the file name can be appended directly.
			String deployed = sm("Server.DeployApp", "<AppDeploy>" + centre.toUri() + "AppDeploy.xml</AppDeploy>");
			assertTrue(deployed, deployed.contains("Status=\"0\""));
			String components = sm("Server.DeployComponent", "<Components>" + centre.toUri() + "Components.xml</Components>");
			assertTrue(components, components.contains("Status=\"0\"") && components.contains("mgr.jar"));
			sm("Server.ReloadServer", "");
			// The answer can only contain <HelloFromJar/> if the class from the deployed jar was
			// loaded for the new contract.
			String hi = TestServer.get("demo/mgrdeploy/Jar.Hi?rsptype=DSResponse");
			assertTrue(hi, hi.contains(OK) && hi.contains("<HelloFromJar/>"));
		} finally {
			// Redeploying the exported original in finally puts shared back whether or not the
			// checks passed; the count below then proves mgrdeploy is gone.
			sm("Server.DeployApplication", original);
		}
		assertEquals("0", first(TestServer.SERVER_DB, "SELECT count(*) FROM contract WHERE name='mgrdeploy'"));
	}

	@Test
	public void reloadInfoDiagnosticsAndServerConnections() throws Exception {
		assertTrue(sm("Server.ReloadServer", "").contains("<Spend>"));
		assertTrue(sm("Server.ReloadApplication", app("demo")).contains("<Spend>"));
		assertTrue(sm("Server.GetServerInfo", "").contains("<Name>dsa</Name>"));
		assertTrue(sm("Server.GetServerTime", "").contains("<TimeInMillis>"));
		assertTrue(sm("Server.EvalEnviroment", "<KB>1</KB><Loop>2</Loop>").contains("<CPUTest>"));
		assertTrue(sm("Diagnostics.GetDiagnosticData", "").contains("<RuntimeMXBean>"));
		assertTrue(sm("Diagnostics.GetMemoryUsageData", "").contains("<HeapMemoryUsage>"));
		// GetThreadsStatus lists the services running at that moment, which includes this very
		// call.
		String running = sm("Diagnostics.GetThreadsStatus", "");
		assertTrue(running, running.contains("<Service>Diagnostics.GetThreadsStatus</Service>"));
		String report = sm("ServerConnection.Report", "");
		assertTrue(report, report.contains("<Report><Pool "));
		// Release empties the connection pools, so the next report shows Count 0, and the later
		// GetServerTime proves the server still answers with fresh connections.
		sm("ServerConnection.Release", "");
		assertTrue(sm("ServerConnection.Report", "").contains("<Pool Count=\"0\""));
		assertTrue(sm("Server.GetServerTime", "").contains("<TimeInMillis>"));
	}

	@Test
	public void reloadedContractAuthenticationReachesApplications() throws Exception {
		// The new contract starts as Public, so the connect below succeeds without any token.
		sm("Server.CreateContract", app("shared") + "<Contract Name=\"reloadauth\"><Property Name=\"Config\"><Config><Authentication><Public/>"
				+ "</Authentication></Config></Property><Property Name=\"Resource\"><Resources/></Property></Contract>");
		String connect = "demo/reloadauth/DS.Base.Connect?rsptype=DSResponse";
		assertTrue(TestServer.get(connect).contains(OK));
		sm("Server.SetContractConfig", shared("reloadauth") + "<Config><Authentication><Basic><UserInfoStorage Type=\"XmlFile\"/></Basic>"
				+ "</Authentication></Config>");
		// The Basic sign-in set above takes effect for running applications only after
		// ReloadContract, after which the same token-less connect fails.
		sm("Server.ReloadContract", shared("reloadauth"));
		assertFalse(TestServer.get(connect).contains(OK));
	}

	@Test
	public void loadBalanceFanOutAndManagerUsers() throws Exception {
		// The server row's configuration is kept so finally can write it back.
		String original = first(TestServer.SERVER_DB, "SELECT configuration FROM server");
		String self = TestServer.url() + "manager";
		// Replaces an empty or filled LoadBalanceSetup with one whose single ServerManagerURL is
		// this server's own manager, so fan-out calls come back here and report per URL.
		String config = original.replaceFirst("<LoadBalanceSetup\\s*/>|<LoadBalanceSetup>[\\s\\S]*?</LoadBalanceSetup>",
				"<LoadBalanceSetup><ServerManagerURL>" + self + "</ServerManagerURL></LoadBalanceSetup>");
		String signIn = "manager/sm/DS.Base.Connect?rsptype=DSResponse&stt=basic&username=mgruser&password=";
		try {
			// The configuration is sent as the body itself rather than inside Request, so call is
			// used and the result is checked per server URL.
			String updated = call("LoadBalance.UpdateServerConfiguration", ADMIN, config);
			assertTrue(updated, updated.contains(OK) && updated.contains("<Result Status=\"0\" URL=\"" + self + "\"><Spend>"));
			String info = sm("LoadBalance.ListServerInfo", "");
			assertTrue(info, info.contains("<Result Status=\"0\" URL=\"" + self + "\"><Name>dsa</Name>"));

			sm("LoadBalance.AddManagerUser", "<UserName>mgruser</UserName><Password>pw1</Password>");
			assertTrue(TestServer.get(signIn + "pw1").contains(OK));
			sm("LoadBalance.ChangeManagerPassword", "<UserName>mgruser</UserName><Password>pw2</Password>");
			// After the password change the old password is answered with 505, and after removal
			// the new one is too.
			assertEquals("505", code(TestServer.get(signIn + "pw1")));
			assertTrue(TestServer.get(signIn + "pw2").contains(OK));
			sm("LoadBalance.RemoveManagerUser", "<UserName>mgruser</UserName>");
			assertEquals("505", code(TestServer.get(signIn + "pw2")));

			// an entry that is not a URL is looked up as a DAD name, and its Result tells why that failed
			String bad = call("LoadBalance.UpdateServerConfiguration", ADMIN,
					config.replace("</LoadBalanceSetup>", "<ServerManagerURL>nosuchdad</ServerManagerURL></LoadBalanceSetup>"));
			// Captures the failure text of the nosuchdad entry, which must mention dsns in any
			// letter case.
			Matcher m = Pattern.compile("<Result Status=\"1\" URL=\"nosuchdad\">([^<]*)").matcher(bad);
			assertTrue(bad, m.find() && m.group(1).toLowerCase().contains("dsns"));
		} finally {
			// The restore result is not asserted, so the reload below still runs after a failed
			// test.
			call("LoadBalance.UpdateServerConfiguration", ADMIN, original);
			sm("Server.ReloadServer", "");
		}
	}

	@Test
	public void databaseListQueryCommandAndCommands() throws Exception {
		String db = " Database=\"" + TestServer.APP_DB + "\"";
		String list = sm("Database.ListDatabase", "");
		assertTrue(list, list.contains("<Application Name=\"demo\"><Property Name=\"ConnectionURL\">" + TestServer.PG + TestServer.APP_DB
				+ "</Property><Property Name=\"DBExists\">true</Property>"));
		sm("Database.Command", "<Command" + db + ">CREATE TABLE mgr_t (a int)</Command>");
		try {
			sm("Database.Commands", "<Commands" + db + "><Command>INSERT INTO mgr_t VALUES (1)</Command><Command>INSERT INTO mgr_t VALUES (2)"
					+ "</Command></Commands>");
			String rows = sm("Database.Query", "<Command" + db + ">SELECT a, 'x' AS b FROM mgr_t ORDER BY a</Command>");
			assertTrue(rows, rows.contains("<Record Index=\"0\"><a>1</a><b>x</b></Record><Record Index=\"1\"><a>2</a>"));
			String failed = call("Database.Commands", ADMIN, "<Request><Commands" + db + "><Command>INSERT INTO mgr_t VALUES (3)</Command>"
					+ "<Command>INSERT INTO no_such_table VALUES (1)</Command></Commands></Request>");
			assertFalse(failed, failed.contains(OK));
			assertEquals("2", first(TestServer.APP_DB, "SELECT count(*) FROM mgr_t"));
		} finally {
			sm("Database.Command", "<Command" + db + ">DROP TABLE mgr_t</Command>");
		}
	}

	@Test
	public void callsWithoutManagerCredentialsAreRefused() throws Exception {
		// Without any token the call must not succeed; with a wrong password it answers 505.
		assertFalse(call("Server.GetServerTime", "", "").contains(OK));
		String wrong = call("Server.GetServerTime", ADMIN.replace(">admin</Password>", ">wrong</Password>"), "");
		assertEquals("505", code(wrong));
		// A Public token is not accepted on the manager contract.
		String publicToken = call("Server.GetServerInfo", "<SecurityToken Type=\"Public\"/>", "");
		assertFalse(publicToken, publicToken.contains(OK));
		// Internal calls are taken only from the servers of LoadBalanceSetup, which is empty here.
		String internal = call("Server.ReloadServer", "<SecurityToken Type=\"Internal\"/>", "");
		assertEquals(internal, "505", code(internal));
	}
}
