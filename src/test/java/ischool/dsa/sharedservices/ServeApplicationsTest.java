/*
 * Registers services of several handler types in package Demo of the shared application's public
 * contract, plus a member contract with sessions, and reloads once. Each test then reaches them
 * over GET or POST and checks the reply text or its status code. remoteJar builds the jar that the
 * three RemoteComponent services load. code pulls out the status, and query reads the databases
 * directly to confirm side effects such as batch rows and delay_request rows. Some tests add
 * tables or rows and reload the server as they go.
 */
package ischool.dsa.sharedservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** Applications served from the contracts of `shared` (demo application, public contract). */
public class ServeApplicationsTest {
	/**
	 * Points a Java.Method handler at PublishServices.echo, which answers the request body wrapped
	 * in Echo.
	 */
	private static final String ECHO = "<ClassName>ischool.dsa.contract.info.PublishServices</ClassName><MethodName>echo</MethodName>";

	/** A handler class named by ExecType. */
	public static class Stamp implements IServiceHandler {
		/**
		 * The service entity is not needed, so it is ignored.
		 */
		public void setServiceEntity(ServiceEntity serviceEntity) {
		}

		/**
		 * Replaces the response content with an empty Stamped element, whatever the request held.
		 */
		public void execute(IServiceContext context) {
			context.getDSResponse().setContent(XmlUtil.createElement("Stamped"));
		}
	}

	@BeforeClass
	public static void services() throws Exception {
		// The URL is discarded; the call is made only for what it does before the inserts.
		TestServer.url();
		service("ServeEcho", "ExecType=\"Java.Method\"", ECHO);
		// Redirects to Demo.ServeEcho. GetServiceDefinition later shows this target.
		service("ServeRedirect", "ExecType=\"Service.Redirect\"", "<ServiceName>Demo.ServeEcho</ServiceName>");
		service("ServeStamp", "ExecType=\"" + Stamp.class.getName() + "\"", "");
		// Three RemoteComponent services load remote.Hello from the same jar, each naming a
		// different method.
		service("ServeRemote", "ExecType=\"RemoteComponent\"", "<ClassName>remote.Hello</ClassName><MethodName>hello</MethodName><URL>"
				+ remoteJar().toURI().toURL() + "</URL>");
		service("ServeQueue", "ExecType=\"RemoteComponent\"", "<ClassName>remote.Hello</ClassName><MethodName>queue</MethodName><URL>"
				+ remoteJar().toURI().toURL() + "</URL>");
		service("ServeRefuse", "ExecType=\"RemoteComponent\"", "<ClassName>remote.Hello</ClassName><MethodName>refuse</MethodName><URL>"
				+ remoteJar().toURI().toURL() + "</URL>");
		// ServeJson forces json whatever rsptype asks for. ServeXml uses XmlContent only when no
		// type is given.
		service("ServeJson", "ExecType=\"Java.Method\" MandatoryResponseType=\"json\"", ECHO);
		service("ServeXml", "ExecType=\"Java.Method\" DefaultResponseType=\"XmlContent\"", ECHO);
		// serve_member stores u's password p as given, with Basic and database-backed sessions,
		// for the session service tests.
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO contract (ref_application_id, name, config, resource) SELECT id, 'serve_member',"
				+ " '<Config><Authentication><Basic><UserInfoStorage Type=\"XmlFile\"><User Name=\"u\" Password=\"p\"/></UserInfoStorage></Basic>"
				+ "<Session><SessionManager Type=\"DBSessionManager\"><Timeout>20</Timeout></SessionManager></Session></Authentication></Config>',"
				+ " '<Resources/>' FROM application WHERE name='shared'");
		TestServer.reload();
	}

	/**
	 * Each service is named Demo.<name> and attached to the public contract of shared via the
	 * join. Changes only show after a reload.
	 */
	private static void service(String name, String attributes, String handler) throws Exception {
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO service (name, full_name, definition, ref_contract_id) SELECT '" + name + "', 'Demo."
				+ name + "', '<Service><ServiceDescription><Handler " + attributes + ">" + handler + "</Handler></ServiceDescription></Service>',"
				+ " c.id FROM contract c JOIN application a ON a.id=c.ref_application_id WHERE a.name='shared' AND c.name='public'");
	}

	/** A jar holding remote.Hello, a DocumentService, compiled here. */
	private static File remoteJar() throws Exception {
		// A jar left in target from earlier is reused as is, without recompiling.
		File dir = new File("target/remote-component");
		File jar = new File(dir, "serve.jar");
		if (jar.exists())
			return jar.getAbsoluteFile();
		File src = new File(dir, "remote/Hello.java");
		src.getParentFile().mkdirs();
		Files.writeString(src.toPath(), "package remote; public class Hello extends ischool.dsa.interfaces.DocumentService {"
				+ " public void hello() { response.setContent(ischool.dsa.utility.XmlUtil.createElement(\"Hello\")); }"
				+ " public void refuse() { throw new ischool.dsa.exception.DSAServiceException(\"Hello\", \"R7\", \"name is missing\"); }"
				+ " public void queue() { addBatch(\"INSERT INTO serve_batch VALUES (1)\", \"INSERT INTO serve_batch VALUES (2)\"); } }");
		// Compiles against target/classes so DocumentService resolves. Exit code 0 is required,
		// and the class file is written next to its source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", src.getPath()));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("remote/Hello.class"));
			out.write(Files.readAllBytes(new File(dir, "remote/Hello.class").toPath()));
		}
		return jar.getAbsoluteFile();
	}

	/**
	 * Returns the first Code value, or the whole envelope so a failed assertion shows it.
	 */
	private static String code(String envelope) {
		Matcher m = Pattern.compile("<Code>(\\d+)</Code>").matcher(envelope);
		return m.find() ? m.group(1) : envelope;
	}

	/**
	 * Returns column one of the first row, or null when there are no rows. The delay test uses
	 * that null to see a deleted row.
	 */
	private static String query(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(TestServer.PG + db, "postgres", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String envelope(String service, String token, String body) {
		return "<Envelope><Header><TargetService>" + service + "</TargetService>" + token + "</Header><Body>" + body + "</Body></Envelope>";
	}

	@Test
	public void getAndPostReachTheServiceOrAnswerTheirStatus() throws Exception {
		// The plain GET reply is the XML declaration followed by Body only.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Body><Echo><R>1</R></Echo></Body>",
				TestServer.get("demo/public/Demo.ServeEcho?body=%3CR%3E1%3C/R%3E"));
		// With no contract in the path and pn=json, the JSON body is turned into XML before the
		// service sees it.
		assertTrue(TestServer.get("demo/Demo.ServeEcho?pn=json&body=%7B%22R%22:%7B%22A%22:2%7D%7D").contains("<Echo><R><A>2</A></R></Echo>"));
		String posted = TestServer.post("demo/public", envelope("Demo.ServeEcho", "<SecurityToken Type=\"Public\"/>", "<R>3</R>"));
		assertTrue(posted, posted.contains("<Code>0</Code>") && posted.contains("<Echo><R>3</R></Echo>"));
		assertTrue(TestServer.post("demo", envelope("Demo.ServeEcho", "", "<R>4</R>")).contains("<Echo><R>4</R></Echo>"));
		// Codes seen here: 510 for an unknown application, 514 for an unknown contract, 501 for an
		// unknown service, 506 for a body that is not an envelope.
		assertEquals("510", code(TestServer.get("nosuch/public/Demo.ServeEcho")));
		assertEquals("514", code(TestServer.get("demo/nosuch/Demo.ServeEcho")));
		assertEquals("501", code(TestServer.post("demo/public", envelope("No.Such", "", ""))));
		assertEquals("506", code(TestServer.post("demo/public", "no envelope")));
		// redirect goes only to a place on this server; another host's address answers the service as usual
		for (String target : new String[] { "/index.jsp", "http://example.com/x" }) {
			HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + "demo/public/Demo.ServeEcho?body=%3CR%3E5%3C/R%3E&redirect="
					+ URLEncoder.encode(target, "UTF-8")).openConnection();
			// Redirects are not followed, so the status code shows whether the server redirected:
			// 302 for a path on this server, 200 for another host's address.
			c.setInstanceFollowRedirects(false);
			assertEquals(target, target.startsWith("/") ? 302 : 200, c.getResponseCode());
		}
	}

	@Test
	public void everyHandlerTypeRunsItsService() throws Exception {
		assertTrue(TestServer.get("demo/public/Demo.ServeEcho?body=%3CR/%3E").contains("<Echo><R/></Echo>"));
		assertTrue(TestServer.get("demo/public/Demo.ServeRedirect?body=%3CR/%3E").contains("<Echo><R/></Echo>"));
		assertTrue(TestServer.get("demo/public/Demo.ServeStamp").contains("<Body><Stamped/></Body>"));
		assertTrue(TestServer.get("demo/public/Demo.ServeRemote").contains("<Body><Hello/></Body>"));
		String refused = TestServer.get("demo/public/Demo.ServeRefuse?rsptype=DSResponse");
		// A service exception's own code and message are passed through in the status.
		assertTrue(refused, refused.contains("<Code>R7</Code><Message>name is missing</Message>"));
	}

	@Test
	public void everyResponseTypeShapesTheAnswer() throws Exception {
		// R holds Base64 text. The binary response types must answer its decoded bytes, compared
		// against "hello" below.
		String echo = "demo/public/Demo.ServeEcho?body=%3CR%3EaGVsbG8=%3C/R%3E&rsptype=";
		assertTrue(TestServer.get(echo + "DSResponse").contains("<Code>0</Code>"));
		assertTrue(TestServer.get(echo + "BodyResponse").endsWith("<Body><Echo><R>aGVsbG8=</R></Echo></Body>"));
		assertEquals("{\"Echo\":{\"R\":\"aGVsbG8=\"}}", TestServer.get(echo + "json"));
		assertTrue(TestServer.get(echo + "JSON-ENV").startsWith("{\"Envelope\":{"));
		assertTrue(TestServer.get(echo + "XmlContent").endsWith("?><Echo><R>aGVsbG8=</R></Echo>"));
		for (String binary : new String[] { "Download", "BinaryContent", "image" })
			assertEquals(binary, "hello", TestServer.get(echo + binary));
		assertTrue(TestServer.get("demo/public/Demo.ServeEcho?body=%3CNewID%3E5%3C/NewID%3E&rsptype=NewIDEncode").contains("<NewID Encode=\""));
		// DSResponse is asked for but json comes back, and the text 1 becomes the number 1.
		assertEquals("{\"Echo\":{\"R\":1}}", TestServer.get("demo/public/Demo.ServeJson?body=%3CR%3E1%3C/R%3E&rsptype=DSResponse"));
		assertTrue(TestServer.post("demo/public", envelope("Demo.ServeXml", "", "<R/>")).endsWith("?><Echo><R/></Echo>"));
		// 516 is the code for an unknown response type. An error asked for as json still starts
		// with a Header.
		assertEquals("516", code(TestServer.get(echo + "NoSuchType")));
		assertTrue(TestServer.get("demo/public/No.Such?rsptype=json").startsWith("{\"Header\":{\"Status\":"));
	}

	@Test
	public void baseBatchAndSessionServicesOnEveryContract() throws Exception {
		assertTrue(TestServer.get("demo/public/DS.Base.Connect?rsptype=DSResponse").contains("Contract=\"public\""));
		assertTrue(TestServer.get("demo/public/DS.Base.ListServices?body=%3CR%3E%3CPackageName%3EDemo%3C/PackageName%3E%3C/R%3E")
				.contains("<Service Name=\"ServeEcho\"/>"));
		assertTrue(TestServer.get("demo/public/DS.Service.ListServices").contains("<Package Name=\"Demo\"><Service Name="));
		assertTrue(TestServer.get("demo/public/DS.Base.GetServiceDefinition?body=%3CR%3E%3CServiceName%3EDemo.ServeRedirect%3C/ServiceName%3E%3C/R%3E")
				.contains("<ServiceName>Demo.ServeEcho</ServiceName>"));

		// a batch written by a service (DocumentService.addBatch) runs on Commit; CancelBatch drops another
		TestServer.sql(TestServer.APP_DB, "CREATE TABLE serve_batch (x int)");
		// With a BatchID, the statements from addBatch are queued in _batch_tmp instead of
		// running: two rows for b1.
		assertTrue(TestServer.get("demo/public/Demo.ServeQueue?BatchID=b1&rsptype=DSResponse").contains("<Code>0</Code>"));
		assertEquals("2", query(TestServer.APP_DB, "SELECT count(*) FROM _batch_tmp WHERE batch_id='b1'"));
		// Commit runs both queued inserts, so serve_batch then holds two rows.
		assertTrue(TestServer.get("demo/public/DS.Base.Commit?body=%3CR%3E%3CBatchID%3Eb1%3C/BatchID%3E%3C/R%3E").contains("<Succeed>2</Succeed>"));
		assertEquals("2", query(TestServer.APP_DB, "SELECT count(*) FROM serve_batch"));
		TestServer.get("demo/public/Demo.ServeQueue?BatchID=b2");
		// CancelBatch removes b2's two queued rows, and a later Commit of b2 answers 503.
		assertTrue(TestServer.get("demo/public/DS.Base.CancelBatch?body=%3CR%3E%3CBatchID%3Eb2%3C/BatchID%3E%3C/R%3E").contains("<Succeed>2</Succeed>"));
		assertEquals("0", query(TestServer.APP_DB, "SELECT count(*) FROM _batch_tmp WHERE batch_id='b2'"));
		assertEquals("503", code(TestServer.get("demo/public/DS.Base.Commit?body=%3CR%3E%3CBatchID%3Eb2%3C/BatchID%3E%3C/R%3E&rsptype=DSResponse")));

		// session services on a contract with Basic and Session
		String connect = TestServer.post("demo/serve_member", envelope("DS.Base.Connect",
				"<SecurityToken Type=\"Basic\"><UserName>u</UserName><Password>p</Password></SecurityToken>", "<RequestSessionID/>"));
		// The session id from Connect is reused as a Session token for the property services.
		Matcher m = Pattern.compile("<SessionID>([^<]+)</SessionID>").matcher(connect);
		assertTrue(connect, m.find());
		String session = "<SecurityToken Type=\"Session\"><SessionID>" + m.group(1) + "</SessionID></SecurityToken>";
		TestServer.post("demo/serve_member", envelope("DS.Base.SetSessionProperties", session, "<P><Color>red</Color><Size>9</Size></P>"));
		// Removing Size leaves only Color of the two properties set above.
		TestServer.post("demo/serve_member", envelope("DS.Base.RemoveSessionProperties", session, "<P><Size/></P>"));
		assertTrue(TestServer.post("demo/serve_member", envelope("DS.Base.GetSessionProperties", session, ""))
				.contains("<Result><Color>red</Color></Result>"));
		assertTrue(TestServer.post("demo/serve_member", envelope("DS.Base.InvalidateSession", session, "")).contains("<Result>000</Result>"));
		// After InvalidateSession the same token is refused with 507.
		assertEquals("507", code(TestServer.post("demo/serve_member", envelope("DS.Base.Connect", session, ""))));
	}

	@Test
	public void delayedRequestAndItsCleaner() throws Exception {
		// Delay=true answers a DelayID at once and stores the request as Preparing. A second call
		// with that id returns the result and marks it Completed.
		String first = TestServer.get("demo/public/Demo.ServeEcho?Delay=true&body=%3CR%3E7%3C/R%3E");
		Matcher m = Pattern.compile("<DelayID>([^<]+)</DelayID>").matcher(first);
		assertTrue(first, m.find());
		String id = m.group(1);
		assertEquals("Preparing", query(TestServer.SERVER_DB, "SELECT status FROM delay_request WHERE id='" + id + "'"));
		assertTrue(TestServer.get("demo/public/Demo.ServeEcho?Delay=true&DelayID=" + id).contains("<Echo><R>7</R></Echo>"));
		assertEquals("Completed", query(TestServer.SERVER_DB, "SELECT status FROM delay_request WHERE id='" + id + "'"));

		// the cleaner of ScheduledServices runs when the server (re)starts, then every minute
		TestServer.reload();
		// Polls up to 200 times at 100 ms, about 20 seconds, for the cleaner to delete the row.
		for (int i = 0; i < 200 && query(TestServer.SERVER_DB, "SELECT id FROM delay_request WHERE id='" + id + "'") != null; i++)
			Thread.sleep(100);
		assertEquals(null, query(TestServer.SERVER_DB, "SELECT id FROM delay_request WHERE id='" + id + "'"));
		// Once the row is gone, asking for the id answers 524.
		assertEquals("524", code(TestServer.get("demo/public/Demo.ServeEcho?Delay=true&DelayID=" + id + "&rsptype=DSResponse")));
	}

	@Test
	public void infoServicesAndIdentify() throws Exception {
		String info = "demo/info/Public.";
		assertTrue(TestServer.get(info + "GetPublicKey?body=%3CR%3E%3CContract%3Epublic%3C/Contract%3E%3C/R%3E").contains("<DSACertificate>"));
		assertTrue(TestServer.get(info + "Echo?body=%3CR/%3E").contains("<Echo><R/></Echo>"));
		assertTrue(TestServer.get(info + "GetURL").endsWith("/dsa/demo</URL></Application></Body>"));
		assertTrue(TestServer.get(info + "CheckContractExist?body=%3CR%3E%3CContract%3Epublic%3C/Contract%3E%3C/R%3E").contains("<Exists>true</Exists>"));
		assertTrue(TestServer.get(info + "ListContract").contains("<Contract Name=\"public\" Type=\"Physical\"/>"));
		assertTrue(TestServer.get(info + "ListService?body=%3CR%3E%3CContract%3Epublic%3C/Contract%3E%3C/R%3E").contains("<Package Name=\"Demo\">"));
		assertTrue(TestServer.get(info + "GetContractUsage?body=%3CR%3E%3CContract%3Epublic%3C/Contract%3E%3C/R%3E").contains("<ContractUsage"));
		// DetectPassport succeeds on a bare DSAPassport element.
		assertTrue(TestServer.post("demo/info", envelope("Public.DetectPassport", "", "<DSAPassport/>")).contains("Result=\"Succeed\""));

		// Identify: what the application's public key encrypts, the server decrypts
		String key = TestServer.get(info + "GetApplicationPublicKey");
		// Modulus and exponent are Base64. BigInteger with signum 1 reads the bytes as unsigned,
		// so a leading high bit does not make them negative.
		Matcher m = Pattern.compile("<Modulus>([^<]+)</Modulus><Exponent>([^<]+)</Exponent>").matcher(key);
		assertTrue(key, m.find());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, Base64.getDecoder().decode(m.group(1))), new BigInteger(1, Base64.getDecoder().decode(m.group(2))))));
		String secret = Base64.getEncoder().encodeToString(rsa.doFinal("serve-secret".getBytes()));
		// Identify succeeds when the server decrypts Encryption to the text given in Decryption.
		assertTrue(TestServer.post("demo/info", envelope("Public.Identify", "",
				"<R><Encryption>" + secret + "</Encryption><Decryption>serve-secret</Decryption></R>")).contains("<Succeed/>"));
	}

	@Test
	public void dadServiceIsFoundAndNeedsEnhanced() throws Exception {
		assertTrue(TestServer.get("demo/info/Public.ListService?body=%3CR%3E%3CContract%3Edad%3C/Contract%3E%3C/R%3E")
				.contains("SetApplicationName"));
		String call = envelope("Public.SetApplicationName", "<SecurityToken Type=\"Public\"/>", "<R><ApplicationName>demo.serve</ApplicationName></R>");
		// The dad contract answers a Public token with 505.
		assertEquals("505", code(TestServer.post("demo/dad", call)));

		// The signed sign-in that stores the name runs with the DSNS stand-in: OutsideServersTest.
	}

	@Test
	public void disabledAndExpiredAreRefused() throws Exception {
		// serve_off is a disabled application, serve_old expired two days ago, and serve_closed is
		// a disabled contract within shared.
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO application (ref_server_id, name, config, resource, enabled)"
				+ " SELECT id, 'serve_off', '<Config/>', '<Resources/>', false FROM server;"
				+ "INSERT INTO application (ref_server_id, name, config, resource, expired_date)"
				+ " SELECT id, 'serve_old', '<Config/>', '<Resources/>', current_date - 2 FROM server;"
				+ "INSERT INTO contract (ref_application_id, name, config, resource, enabled) SELECT id, 'serve_closed',"
				+ " '<Config><Authentication><Public/></Authentication></Config>', '<Resources/>', false FROM application WHERE name='shared'");
		TestServer.reload();
		// Their codes are 511 for disabled, 512 for expired and 515 for a disabled contract.
		assertEquals("511", code(TestServer.get("serve_off/public/DS.Base.Connect")));
		assertEquals("512", code(TestServer.get("serve_old/public/DS.Base.Connect")));
		assertEquals("515", code(TestServer.get("demo/serve_closed/DS.Base.Connect")));
	}

	/** info, dad and sm hand out pooled server connections: they must go back to the pool (3 by default). */
	@Test
	public void pooledConnectionsGoBackToThePool() throws Exception {
		// Five calls in a row is more than the pool holds. Each must finish within 20 seconds and
		// answer 503 for the unknown batch x, so a connection not returned would show as a
		// timeout.
		for (int i = 0; i < 5; i++) {
			String r = CompletableFuture.supplyAsync(() -> {
				try {
					return TestServer.get("demo/info/DS.Base.CancelBatch?body=%3CR%3E%3CBatchID%3Ex%3C/BatchID%3E%3C/R%3E");
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}).get(20, TimeUnit.SECONDS);
			assertEquals("503", code(r));
		}
	}
}
