/*
 * Calls contracts of the demo application on the running test server, covering authentication,
 * sessions, messages, events, notifications and passports, which reach outside servers on
 * loopback. start edits the stored server configuration by filling LoadBalanceSetup with this
 * server's manager URL and appending a dma property. It also inserts four contracts under the
 * shared application, reloads, and registers demo with the DSNS, keeping the reply for a later
 * test. restore undoes the edits by matching the exact same strings, so lbSetup and dmaProperty
 * must be unchanged between the two.
 */
package ischool.dsa.dma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs that reach outside servers, with the stand-ins of stubs/ on loopback: the DMA (server property dma),
 * the DSNS (server.xml DsnsURL, application demo registered as "demo.test") and this DSA server as the other one.
 * Contracts of the shared application, called in demo: chat (Basic alice/bob, Memory sessions, issues passports), guest (passports of demo.test:chat),
 * local (extends chat), remote (extends demo.test:chat through the DSNS).
 */
public class OutsideServersTest {
	/**
	 * Success code in a response; refusals are checked by its absence.
	 */
	private static final String OK = "<Code>0</Code>";
	/**
	 * Kept so restore can replace exactly the text that start inserted.
	 */
	private static String dmaProperty, lbSetup, registered;

	@BeforeClass
	public static void start() throws Exception {
		String base = TestServer.url();
		dmaProperty = "<Property Name=\"dma\"><URL>" + TestServer.dma() + "</URL></Property>";
		lbSetup = "<LoadBalanceSetup><ServerManagerURL>" + base + "manager</ServerManagerURL></LoadBalanceSetup>";
		// The inner replace fills the empty LoadBalanceSetup element, and the outer one inserts
		// the dma property just before </Server>. A configuration without <LoadBalanceSetup/> is
		// left unchanged by the first replace.
		TestServer.sql(TestServer.SERVER_DB, "UPDATE server SET configuration = replace(replace(configuration, '<LoadBalanceSetup/>', '"
				+ lbSetup + "'), '</Server>', '" + dmaProperty + "</Server>')");
		contract("chat", "<Authentication><Basic><UserInfoStorage Type=\"XmlFile\"><User Name=\"alice\" Password=\"a\"/>"
				+ "<User Name=\"bob\" Password=\"b\"/></UserInfoStorage></Basic><Session><SessionManager Type=\"MemorySessionManager\">"
				+ "<Timeout>20</Timeout></SessionManager></Session></Authentication><CertificateProvider/>");
		// guest accepts only passports whose issuer is demo.test:chat.
		contract("guest", "<Authentication><Passport><Issuer Name=\"demo.test:chat\"/></Passport></Authentication>");
		contract("local", "<Authentication Extends=\"chat\"/>");
		contract("remote", "<Authentication Extends=\"demo.test:chat\"/>");
		TestServer.reload();
		// The register URL is built from the DSNS URL by swapping its /dsns/dsns path. It names
		// demo as demo.test at this server's demo URL, and base is not URL-encoded.
		URL register = new URL(TestServer.dsns().replace("/dsns/dsns", "/register?name=demo.test&url=") + base + "demo");
		try (InputStream in = register.openStream()) {
			registered = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@AfterClass
	public static void restore() throws Exception {
		// Three semicolon-separated statements: restore the configuration, drop the four
		// contracts, and delete demo's dsns_name parameter row.
		TestServer.sql(TestServer.SERVER_DB, "UPDATE server SET configuration = replace(replace(configuration, '" + lbSetup
				+ "', '<LoadBalanceSetup/>'), '" + dmaProperty + "', '');"
				+ "DELETE FROM contract WHERE name IN ('chat', 'guest', 'local', 'remote') AND ref_application_id=(SELECT id FROM application WHERE name='shared');"
				+ "DELETE FROM application_params WHERE application_name='demo' AND param_name='dsns_name'");
		TestServer.reload();
	}

	private static void contract(String name, String config) throws Exception {
		// INSERT ... SELECT takes the shared application's id, so nothing is inserted if that
		// application is missing.
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO contract (ref_application_id, name, config, resource) SELECT id, '" + name
				+ "', '<Config>" + config + "</Config>', '<Resources/>' FROM application WHERE name='shared'");
	}

	/**
	 * An empty token sends no SecurityToken, as the info calls do.
	 */
	private static String call(String contract, String service, String token, String body) throws Exception {
		return TestServer.post("demo/" + contract, "<Envelope><Header><TargetService>" + service + "</TargetService>" + token
				+ "</Header><Body>" + body + "</Body></Envelope>");
	}

	private static String basic(String user, String password) {
		return "<SecurityToken Type=\"Basic\"><UserName>" + user + "</UserName><Password>" + password + "</Password></SecurityToken>";
	}

	private static String session(String id) {
		return "<SecurityToken Type=\"Session\"><SessionID>" + id + "</SessionID></SecurityToken>";
	}

	private static String find(String regex, String text) {
		// DOTALL lets . span lines; a failed match fails the test with the whole text, otherwise
		// group 1 is returned.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void memorySessionSignInPropertiesAndInvalidation() throws Exception {
		// RequestSessionID asks the Basic sign-in to return a session ID, which later calls send
		// instead of a password.
		String id = find("<SessionID>([^<]+)</SessionID>", call("chat", "DS.Base.Connect", basic("alice", "a"), "<RequestSessionID/>"));
		String set = call("chat", "DS.Base.SetSessionProperties", session(id), "<Request><Color>blue</Color></Request>");
		assertTrue(set, set.contains("<Result>000</Result>"));
		String get = call("chat", "DS.Base.GetSessionProperties", session(id), "");
		assertTrue(get, get.contains("<Color>blue</Color>"));
		String other = call("local", "DS.Base.Connect", session(id), "");
		// local extends chat's authentication, yet chat's session is not accepted there.
		assertFalse("a session of chat is no session of another contract: " + other, other.contains(OK));
		String done = call("chat", "DS.Base.InvalidateSession", session(id), "");
		assertTrue(done, done.contains("<Result>000</Result>"));
		String refused = call("chat", "DS.Base.Connect", session(id), "");
		assertFalse(refused, refused.contains(OK));
	}

	@Test
	public void messagesAndOnlineStatus() throws Exception {
		String status = call("chat", "DS.Message.SetOnlineStatus", basic("alice", "a"), "<Request><Status>Busy</Status></Request>");
		assertTrue(status, status.contains(OK));
		// &amp; arrives as a plain & in the stored message, which is what the read checks.
		String sent = call("chat", "DS.Message.Send", basic("alice", "a"), "<Request><Message>hi &amp; bye+1</Message><Target>bob</Target></Request>");
		assertTrue(sent, sent.contains(OK));
		String got = call("chat", "DS.Message.Get", basic("bob", "b"), "");
		assertTrue(got, got.contains("Sender=\"alice\"") && got.contains("hi & bye+1"));
		// A second Get shows that a message is gone once it has been read.
		String again = call("chat", "DS.Message.Get", basic("bob", "b"), "");
		assertFalse("a read message is gone: " + again, again.contains("bye"));
		// carol never set a status and is reported Offline.
		String list = call("chat", "DS.Message.GetStatusList", basic("bob", "b"), "<Request><Target>alice</Target><Target>carol</Target></Request>");
		assertTrue(list, list.contains("<alice>Busy</alice>") && list.contains("<carol>Offline</carol>"));
	}

	@Test
	public void serviceEventsAndNotifications() throws Exception {
		// The EventCaller header tags the test events, so ListenEvent with the same Caller
		// receives them.
		String caller = "<Parameters><EventCaller>ui-7</EventCaller></Parameters>";
		String test = call("chat", "DS.Event.TestEvent", basic("bob", "b") + caller, "<Request><Argument>x y</Argument></Request>");
		assertTrue(test, test.contains(OK));
		String heard = call("chat", "DS.Event.ListenEvent", basic("bob", "b"), "<Request><Caller>ui-7</Caller></Request>");
		assertTrue(heard, heard.contains("<EventType>ischool.dsa.event.test</EventType>") && heard.contains("x y")
				&& heard.contains("<EventType>ischool.dsa.event.completed</EventType>"));

		String added = call("chat", "DS.Notify.AddNotification", basic("bob", "b"),
				"<Request><Key>k1</Key><Version>2</Version><Information>new &lt;data&gt;</Information></Request>");
		assertTrue(added, added.contains(OK));
		// info is called without a token; asking from version 1 returns the newer version 2.
		String checked = call("info", "Public.CheckNotify", "", "<Request><Key>k1</Key><Version>1</Version></Request>");
		assertTrue(checked, checked.contains("<Version>2</Version>") && checked.contains("new <data>"));
		// The public add raises the key to version 3, which chat's CheckNotify must then report.
		call("info", "Public.AddNotification", "", "<Request><Key>k1</Key><Version>3</Version><Information>v3</Information></Request>");
		String back = call("chat", "DS.Notify.CheckNotify", basic("bob", "b"), "<Request><Key>k1</Key><Version>2</Version></Request>");
		assertTrue(back, back.contains("<Version>3</Version>") && back.contains("v3"));
	}

	@Test
	public void dsnsSetsTheApplicationNameThroughDad() throws Exception {
		assertTrue(registered, registered.contains(OK) && registered.contains("<Succeed"));
		String passport = call("chat", "DS.Base.GetPassportToken", basic("alice", "a"), "");
		assertTrue(passport, passport.contains("<Issuer>demo.test:chat</Issuer>"));
		// An Enhanced token with an arbitrary signature must not let SetApplicationName succeed.
		String forged = call("dad", "Public.SetApplicationName", "<SecurityToken Type=\"Enhanced\"><UserName>dad</UserName><Password/>"
				+ "<Timestamp>2099/01/01 00:00:00</Timestamp><SignatureValue>AAAA</SignatureValue></SecurityToken>",
				"<Request><ApplicationName>evil</ApplicationName></Request>");
		assertFalse(forged, forged.contains(OK));
	}

	@Test
	public void passportOfAnotherIssuerCheckedWithTheDsnsKey() throws Exception {
		// Greedy .* captures from the first opening DSAPassport tag to the last closing one.
		String passport = find("(<DSAPassport.*</DSAPassport>)", call("chat", "DS.Base.GetPassportToken", basic("alice", "a"), ""));
		String in = call("guest", "DS.Base.Connect", "<SecurityToken Type=\"Passport\">" + passport + "</SecurityToken>", "");
		assertTrue(in, in.contains(OK) && in.contains("UserName=\"alice\""));
		// Changing only the subject must make the passport fail its check.
		String forged = passport.replace("<Subject>alice</Subject>", "<Subject>bob</Subject>");
		String refused = call("guest", "DS.Base.Connect", "<SecurityToken Type=\"Passport\">" + forged + "</SecurityToken>", "");
		assertFalse(refused, refused.contains(OK));
	}

	@Test
	public void extendSignInAndLoadBalanceReachAnotherServer() throws Exception {
		// The session comes from local's own sign-in, which extends chat.
		String id = find("<SessionID>([^<]+)</SessionID>", call("local", "DS.Base.Connect", basic("alice", "a"), "<RequestSessionID/>"));
		String local = call("local", "DS.Base.Connect", session(id), "");
		assertTrue(local, local.contains(OK) && local.contains("UserName=\"alice\""));
		// remote extends demo.test:chat, so bob's Basic credentials are checked through the DSNS.
		String remote = call("remote", "DS.Base.Connect", basic("bob", "b"), "");
		assertTrue(remote, remote.contains(OK) && remote.contains("UserName=\"bob\""));
		String wrong = call("remote", "DS.Base.Connect", basic("bob", "x"), "");
		assertFalse(wrong, wrong.contains(OK));
		String lb = TestServer.get("manager/sm/LoadBalance.GetThreadsStatus?rsptype=DSResponse&" + TestServer.SM_BASIC);
		// Status 0 for this server's manager URL shows load balancing reached the configured
		// ServerManagerURL.
		assertTrue(lb, lb.contains(OK) && lb.contains("<Result Status=\"0\" URL=\"" + TestServer.url() + "manager\">"));
	}
}
