/*
 * Signs in to the manager contract sm as admin/admin, by GET with a query string and by POST with
 * an envelope. The tests also check refusals, session reuse, the public services of manager/info,
 * and whether a reset drops users added through the database. admin posts any service call as
 * admin, and SM takes the password at the end. resetConfigurationFallsBackToServerXml changes
 * server state in steps: add a user, reload, reset, reload.
 */
package ischool.dsa.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The server starts from server.xml and the server database; manager/sm and manager/info answer. */
public class StartupTest {
	/**
	 * Query-string sign-in: rsptype asks for a full DSResponse and stt=basic selects Basic. The
	 * caller appends the password.
	 */
	private static final String SM = "manager/sm/DS.Base.Connect?rsptype=DSResponse&stt=basic&username=admin&password=";

	/**
	 * This overload targets DS.Base.Connect.
	 */
	private static String envelope(String token, String body) {
		return envelope("DS.Base.Connect", token, body);
	}

	private static String envelope(String service, String token, String body) {
		return "<Envelope><Header><TargetService>" + service + "</TargetService>" + token + "</Header><Body>" + body + "</Body></Envelope>";
	}

	/**
	 * Posts the given service as admin/admin, for manager services that need a signed-in caller.
	 */
	private static String admin(String service, String body) throws Exception {
		return TestServer.post("manager/sm", envelope(service,
				"<SecurityToken Type=\"Basic\"><UserName>admin</UserName><Password>admin</Password></SecurityToken>", body));
	}

	@Test
	public void basicSignInToManagerByGetAndPost() throws Exception {
		String ok = TestServer.get(SM + "admin");
		assertTrue(ok, ok.contains("<Code>0</Code>") && ok.contains("UserName=\"admin\""));
		String posted = TestServer.post("manager/sm", envelope(
				"<SecurityToken Type=\"Basic\"><UserName>admin</UserName><Password>admin</Password></SecurityToken>", ""));
		assertTrue(posted, posted.contains("<Code>0</Code>") && posted.contains("UserName=\"admin\""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String refused = TestServer.get(SM + "wrong");
		// 505 is the code returned for a wrong password.
		assertTrue(refused, refused.contains("<Code>505</Code>"));
		assertFalse(refused, refused.contains("<UserInfo"));
	}

	@Test
	public void sessionFromConnectIsAccepted() throws Exception {
		String connect = TestServer.post("manager/sm", envelope(
				"<SecurityToken Type=\"Basic\"><UserName>admin</UserName><Password>admin</Password></SecurityToken>",
				"<RequestSessionID/>"));
		Matcher m = Pattern.compile("<SessionID>([^<]+)</SessionID>").matcher(connect);
		assertTrue(connect, m.find());
		String withSession = TestServer.post("manager/sm", envelope(
				"<SecurityToken Type=\"Session\"><SessionID>" + m.group(1) + "</SessionID></SecurityToken>", ""));
		assertTrue(withSession, withSession.contains("<Code>0</Code>") && withSession.contains("UserName=\"admin\""));
		String unknown = TestServer.post("manager/sm", envelope(
				"<SecurityToken Type=\"Session\"><SessionID>no-such-session</SessionID></SecurityToken>", ""));
		// An unknown id only has to be something other than success.
		assertFalse(unknown, unknown.contains("<Code>0</Code>"));
	}

	@Test
	public void managerInfoAnswersPublicServices() throws Exception {
		String echo = TestServer.post("manager/info", "<Envelope><Header><TargetService>Public.Echo</TargetService></Header>"
				+ "<Body><Request><Hello>world</Hello></Request></Body></Envelope>");
		assertTrue(echo, echo.contains("<Code>0</Code>") && echo.contains("<Hello>world</Hello>"));
		// The public key reply must carry its RSA Modulus.
		String key = TestServer.get("manager/info/Public.GetApplicationPublicKey?rsptype=DSResponse");
		assertTrue(key, key.contains("<Code>0</Code>") && key.contains("Modulus"));
	}

	@Test
	public void resetConfigurationFallsBackToServerXml() throws Exception {
		String signIn = "manager/sm/DS.Base.Connect?rsptype=DSResponse&stt=basic&username=resetuser&password=pw";
		// The new manager user only becomes usable after the reload that follows.
		admin("LoadBalance.AddManagerUser", "<Request><UserName>resetuser</UserName><Password>pw</Password></Request>");
		admin("Server.ReloadServer", "");
		assertTrue(TestServer.get(signIn).contains("<Code>0</Code>"));

		// After the reset and a reload, resetuser is refused with 505 while admin, who comes from
		// server.xml, still signs in.
		admin("LoadBalance.ResetConfiguration", "");
		String reloaded = admin("Server.ReloadServer", "");
		assertTrue(reloaded, reloaded.contains("<Code>0</Code>"));
		assertTrue(TestServer.get(signIn).contains("<Code>505</Code>"));
		assertTrue(TestServer.get(SM + "admin").contains("<Code>0</Code>"));
	}
}
