package ischool.dsa.server;

import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import org.junit.Test;

public class StartupTest {
	private static final String SM = "manager/sm/DS.Base.Connect?rsptype=DSResponse&stt=basic&username=admin&password=";

	@Test
	public void basicSignInToManager() throws Exception {
		String ok = TestServer.get(SM + "admin");
		System.out.println(ok);
		assertTrue(ok, ok.contains("<Code>0</Code>") && ok.contains("<UserInfo "));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String refused = TestServer.get(SM + "wrong");
		System.out.println(refused);
		assertTrue(refused, refused.contains("<Code>505</Code>"));
	}
}
