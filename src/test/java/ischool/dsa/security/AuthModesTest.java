/*
 * Sets up one contract per authentication mode under the application named shared, then signs in
 * to each one the way a client would and checks whether the server lets the caller in. setUp runs
 * once per class. It writes users into the application database and contracts into the server
 * database, then reloads the server so the contracts are live. Several contracts name others: pat
 * and pp_trust point at pp_issuer, and ext_local, ext_remote and ext_sess extend other contracts,
 * so all of them must exist before the one reload. Each test builds envelopes with the string
 * helpers, posts them through call or connect, and reads the reply as text. assertUser and
 * assertRefused hold the pass rule. Some tests change shared rows or server configuration in
 * mid-test, so their steps run in a fixed order.
 */
package ischool.dsa.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;
import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.AESHelper;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.TripleDESHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** Each authentication mode a contract of the demo application can select, called as a client would. */
public class AuthModesTest {
	/**
	 * Queries for the Database user store. The user query renames its columns to username,
	 * password and Property_dept, so the department comes back as a property named dept. The role
	 * query renames role to RoleName. pp_sql reuses this text with the WHERE clause switched to
	 * match on email.
	 */
	static final String USERS = "<GetUserDataQuery>SELECT name AS username, pwd AS password, dept AS \"Property_dept\""
			+ " FROM auth_user WHERE name=@UserName</GetUserDataQuery>"
			+ "<GetUserRoleQuery>SELECT role AS \"RoleName\" FROM auth_role WHERE user_name=@UserName</GetUserRoleQuery>";
	/**
	 * Built once when the class loads. Its public half goes into ENHANCED_KEY_FILE, which the enh
	 * contract reads. enhancedToken signs with its private half, so both sides use the same pair.
	 */
	static final KeyPair ENHANCED_KEYS = KeyPairUtil.generatorKeyPair();
	/**
	 * This path is relative to the working directory of the tests; setUp creates target before
	 * writing to it.
	 */
	static final Path ENHANCED_KEY_FILE = Paths.get("target/enhanced-eve.xml");
	/**
	 * Guards setUp so the inserts run only once, since a second run would add duplicate contracts
	 * and users.
	 */
	private static boolean ready;

	/** Inserts contracts of the shared application (served by demo) and the users they read, then reloads once. */
	@BeforeClass
	public static synchronized void setUp() throws Exception {
		if (ready)
			return;
		ready = true;
		// The returned URL is thrown away, so this call is made only for what it does before the
		// databases are touched.
		TestServer.url();
		// Passwords are stored as MD5 text of pa, pb, pc, pd and pf. The rows cover the cases that
		// the proc restrictions tell apart. alice is in IT, admin, active and has an email. bob is
		// in HR. carol has no role. dave is inactive. frank starts active and is set inactive
		// later. alice@demo is the email that mapping and sql account linking match.
		TestServer.sql(TestServer.APP_DB, "CREATE TABLE auth_user (name varchar(50), pwd varchar(100), dept varchar(20),"
				+ " active boolean, email varchar(50));"
				+ "CREATE TABLE auth_role (user_name varchar(50), role varchar(20));"
				+ "INSERT INTO auth_user VALUES ('alice','" + Converter.toMD5String("pa") + "','IT',true,'alice@demo'),"
				+ " ('bob','" + Converter.toMD5String("pb") + "','HR',true,'bob@demo'),"
				+ " ('carol','" + Converter.toMD5String("pc") + "','IT',true,NULL),"
				+ " ('dave','" + Converter.toMD5String("pd") + "','IT',false,NULL),"
				+ " ('frank','" + Converter.toMD5String("pf") + "','IT',true,NULL);"
				+ "INSERT INTO auth_role VALUES ('alice','admin'),('bob','admin'),('dave','admin'),('frank','admin');");
		// The XmlFile store keeps the SHA1 text of pw, so contracts using the SHA1 hash provider
		// accept ann with password pw.
		String xmlUsers = "<User Name=\"ann\" Password=\"" + Converter.toSHA1String("pw") + "\"/>";
		contract("b_sha1", basic("XmlFile", xmlUsers, "SHA1"));
		// Here the stored password is pw encoded by TripleDESHelper under the given key string,
		// and the contract selects the TripleDes provider.
		contract("b_3des", basic("XmlFile", "<User Name=\"ann\" Password=\"" + TripleDESHelper.encode("pw", "TRIPLE_DES_KEY_PLACEHOLDER")
				+ "\"/>", "TripleDes"));
		contract("b_md5", basic("Database", USERS, "MD5"));
		// s_db is the b_sha1 setup plus database-backed sessions with a timeout of 20.
		// dbSessionFromConnect expires sessions by editing their rows rather than waiting.
		contract("s_db", basic("XmlFile", xmlUsers, "SHA1")
				+ "<Session><SessionManager Type=\"DBSessionManager\"><Timeout>20</Timeout></SessionManager></Session>");
		// s_inj keeps sessions in the injection manager and adds a SQL restriction that compares
		// the substituted user name with 'ann'. s_inj2 has the same store and manager type but no
		// timeout, and it must still refuse ids issued by s_inj.
		contract("s_inj", basic("XmlFile", xmlUsers, "SHA1")
				+ "<Session><SessionManager Type=\"InjectionSessionManager\"><Timeout>20</Timeout></SessionManager></Session>"
				+ "<UserInfoProcessors><Processor Type=\"Restrict\"><Restrict Type=\"SQL\">SELECT '@@UserName'='ann'</Restrict></Processor></UserInfoProcessors>");
		contract("s_inj2", basic("XmlFile", xmlUsers, "SHA1") + "<Session><SessionManager Type=\"InjectionSessionManager\"/></Session>");
		contract("internal", "<Internal/>");
		// The issuer's user name is an email address so that the linking contracts can look it up
		// in auth_user.email and find alice.
		String issuerUsers = "<User Name=\"alice@demo\" Password=\"" + Converter.toSHA1String("pw") + "\"/>";
		// pp_issuer issues passports with a timeout of 60 and also keeps database sessions, which
		// pat later uses as access tokens. pp_short sets the timeout to -1, so every passport it
		// issues is already out of date.
		contractConfig("pp_issuer", "<Authentication>" + basic("XmlFile", issuerUsers, "SHA1") + "<Passport/>"
				+ "<Session><SessionManager Type=\"DBSessionManager\"/></Session></Authentication>"
				+ "<CertificateProvider><Timeout>60</Timeout></CertificateProvider>");
		contractConfig("pp_short", "<Authentication>" + basic("XmlFile", issuerUsers, "SHA1") + "<Passport/></Authentication>"
				+ "<CertificateProvider><Timeout>-1</Timeout></CertificateProvider>");
		// pp_trust has no account linking, so the user name stays the passport subject,
		// alice@demo.
		contract("pp_trust", trust(""));
		// Finds the auth_user row whose email equals the passport subject. The user comes back as
		// that row's name, and dept is returned under the alias Dept, with a capital D, which
		// passportAccountLinking checks.
		String mapping = "<TableName>auth_user</TableName><UserNameField>name</UserNameField><MappingField>email</MappingField>"
				+ "<Properties><Property Field=\"dept\" Alias=\"Dept\"/></Properties>";
		// In pp_multi, its first UserProvider matches on name instead of email. Given alice@demo
		// it finds no row, and the second provider (email) finds alice.
		contract("pp_map", trust("<AccountLinking Type=\"mapping\">" + mapping + "</AccountLinking>"));
		// the IssuerList form: each Issuer has its own AccountLinking
		contract("pp_multi", "<Passport><IssuerList>" + issuer("<AccountLinking Type=\"multi-mapping\"><UserProvider>" + mapping.replace("email", "name")
				+ "</UserProvider><UserProvider>" + mapping + "</UserProvider></AccountLinking>") + "</IssuerList></Passport>");
		// The subject alice@demo matches alice's email, so the user gets the dept property and the
		// admin role from USERS.
		contract("pp_sql", trust("<AccountLinking Type=\"sql\">" + USERS.replace("WHERE name=@UserName", "WHERE email=@UserName") + "</AccountLinking>"));
		Files.createDirectories(Paths.get("target"));
		// The key file holds the public key as XML. enh names it by absolute path, so the server
		// reads the same file whatever its own working directory is.
		Files.write(ENHANCED_KEY_FILE, XmlHelper.convertToString(KeyPairUtil.genPubKeyElement(ENHANCED_KEYS)).getBytes(StandardCharsets.UTF_8));
		// enh accepts signed timestamps for 30 seconds, and enhancedSignedWithKeyFromFile sends
		// one that is 60 seconds old to fall outside.
		contract("enh", "<Enhanced><TimeoutSecond>30</TimeoutSecond><UserInfoStorage Type=\"xml\"><User Name=\"eve\"><Password>pe</Password>"
				+ "<PublicKey SourceType=\"file\">" + ENHANCED_KEY_FILE.toAbsolutePath() + "</PublicKey></User></UserInfoStorage></Enhanced>");
		// pat asks pp_issuer for a passport, using the token's AccessToken as a session id in
		// place of {AccessToken}, then checks it like pp_trust. The ampersands are escaped because
		// the URL sits inside XML.
		contract("pat", "<PassportAccessToken><DefaultPassportProvider>" + TestServer.url() + "demo/pp_issuer/DS.Base.GetPassportToken"
				+ "?rsptype=XmlContent&amp;stt=session&amp;sessionid={AccessToken}</DefaultPassportProvider></PassportAccessToken>" + trust(""));
		// TokenType Knock ties tokens of type Knock to the nested class below, which is loaded by
		// its binary name.
		contract("custom", "<CustomAuthenticator TokenType=\"Knock\" DriverClass=\"" + KnockAuthenticator.class.getName() + "\"/>");
		// This restriction only lets in users who hold the admin role.
		String admins = "<UserInfoProcessors><Processor Type=\"Restrict\"><Restrict Type=\"RoleContain\" Role=\"admin\"/></Processor></UserInfoProcessors>";
		// ext_local takes b_md5's Basic mode and adds the admin restriction. ext_remote does the
		// same through a URL of this server, and ext_sess inherits s_db's sessions.
		contractConfig("ext_local", "<Authentication Extends=\"b_md5\">" + admins + "</Authentication>");
		contractConfig("ext_sess", "<Authentication Extends=\"s_db\"/>");
		contractConfig("ext_remote", "<Authentication Extends=\"" + TestServer.url() + "demo/b_md5\">" + admins + "</Authentication>");
		// proc chains its processors. Skippable Session skips them for session tokens.
		// ExtendProperty adds email. The restrictions then require dept IT, the admin role and
		// active set to true. Traced through: alice passes, bob fails on dept, carol fails on
		// role, and dave fails on active.
		contract("proc", basic("Database", USERS, "MD5") + "<Session><SessionManager Type=\"DBSessionManager\"/></Session>"
				+ "<UserInfoProcessors><Skippable Type=\"Session\"/>"
				+ "<Processor Type=\"ExtendProperty\"><ExtendProperty Type=\"sql\">SELECT email FROM auth_user WHERE name=@@UserName</ExtendProperty></Processor>"
				+ "<Processor Type=\"Restrict\"><Restrict Type=\"PropertyEquals\" Property=\"dept\" Value=\"IT\"/><Restrict Type=\"RoleContain\" Role=\"admin\"/>"
				+ "<Restrict Type=\"SQL\">SELECT active FROM auth_user WHERE name='@@UserName'</Restrict></Processor></UserInfoProcessors>");
		// One reload after all inserts lets the server pick up every new contract together.
		TestServer.reload();
	}

	/** A contract's own authenticator: lets in whoever knocks with the word "sesame". */
	public static class KnockAuthenticator implements IAuthenticator {
		/**
		 * This field is set by init and given to each UserInfo that authenticate builds.
		 */
		private IContract _contract;

		/**
		 * Only the contract is kept here; the config element is not read.
		 */
		@Override
		public void init(IContract contract, Element config) {
			_contract = contract;
		}

		/**
		 * Any word other than sesame throws CredentialInvalid. Otherwise it returns a user of type
		 * Knock named by the token's UserName, with no password check.
		 */
		@Override
		public IUserInfo authenticate(Element securityToken, String location) {
			if (!XmlUtil.getElementText(securityToken, "Word").equals("sesame"))
				throw new DSAServerException(DSStatus.CredentialInvalid("Wrong word."));
			UserInfo user = new UserInfo(_contract, "Knock");
			user.setUserName(XmlUtil.getElementText(securityToken, "UserName"));
			return user;
		}
	}

	/** Passport mode trusting pp_issuer, whose public key this server's info contract serves. */
	static String trust(String linking) throws Exception {
		return "<Passport>" + issuer("") + linking + "</Passport>";
	}

	/**
	 * The Issuer name must equal the Issuer the passport carries, which is dsa.demo.pp_issuer. The
	 * certificate is fetched over HTTP from the info contract with a URL-encoded Request naming
	 * pp_issuer. Any inner text, such as AccountLinking, follows the provider inside the Issuer.
	 */
	static String issuer(String inner) throws Exception {
		return "<Issuer Name=\"dsa.demo.pp_issuer\"><CertificateProvider Type=\"HttpGet\">" + TestServer.url()
				+ "demo/info/Public.GetPublicKey?rsptype=XmlContent&amp;content=%3CRequest%3E%3CContract%3Epp_issuer%3C/Contract%3E%3C/Request%3E"
				+ "</CertificateProvider>" + inner + "</Issuer>";
	}

	/**
	 * The version-only form adds no scope.
	 */
	static String passportToken(String contract, String version) throws Exception {
		return passportToken(contract, version, "");
	}

	/**
	 * Signs in to the issuing contract as alice@demo with pw and asks for a passport of the given
	 * version, with optional extra request elements such as Authorized. The regex is greedy with
	 * DOTALL, so it takes everything from the first DSAPassport opening tag to the last closing
	 * tag. That text is then wrapped as a Passport token.
	 */
	static String passportToken(String contract, String version, String scope) throws Exception {
		String rsp = call(contract, "DS.Base.GetPassportToken", basicToken("alice@demo", "pw"), "<Request><Version>" + version
				+ "</Version>" + scope + "</Request>");
		return "<SecurityToken Type=\"Passport\">" + find("(<DSAPassport.*</DSAPassport>)", rsp) + "</SecurityToken>";
	}

	/**
	 * Builds a Basic mode from a store type, its inner user XML and a hash provider name.
	 */
	static String basic(String store, String users, String hash) {
		return "<Basic><UserInfoStorage Type=\"" + store + "\">" + users + "</UserInfoStorage><PasswordHashProvider DriverClass=\""
				+ hash + "\"/></Basic>";
	}

	/** A contract of the shared application whose Authentication holds the given modes. */
	static void contract(String name, String auth) throws Exception {
		contractConfig(name, "<Authentication>" + auth + "</Authentication>");
	}

	/**
	 * The contract is attached to the application named shared. Single quotes in the body are
	 * doubled so they survive inside the SQL literal. The server does not see the contract until
	 * TestServer.reload.
	 */
	static void contractConfig(String name, String configBody) throws Exception {
		TestServer.sql(TestServer.SERVER_DB, "INSERT INTO contract (ref_application_id, name, config, resource) SELECT id, '" + name
				+ "', '<Config>" + configBody.replace("'", "''") + "</Config>', '<Resources/>' FROM application WHERE name='shared'");
	}

	static String basicToken(String user, String password) {
		return "<SecurityToken Type=\"Basic\"><UserName>" + user + "</UserName><Password>" + password + "</Password></SecurityToken>";
	}

	/**
	 * Only the less-than sign is escaped, enough for the XML-shaped ids the injection manager
	 * hands out to sit as text inside SessionID.
	 */
	static String sessionToken(String id) {
		return "<SecurityToken Type=\"Session\"><SessionID>" + id.replace("<", "&lt;") + "</SessionID></SecurityToken>";
	}

	/** POSTs a request envelope to demo/{contract}. */
	static String call(String contract, String service, String token, String body) throws Exception {
		return TestServer.post("demo/" + contract, envelope(service, token, body));
	}

	/**
	 * The token, if any, goes inside Header after TargetService. An empty string sends no token.
	 */
	static String envelope(String service, String token, String body) {
		return "<Envelope><Header><TargetService>" + service + "</TargetService>" + token + "</Header><Body>" + body + "</Body></Envelope>";
	}

	/**
	 * Connect with an empty body answers with the caller's UserInfo, which the assertions read.
	 */
	static String connect(String contract, String token) throws Exception {
		return call(contract, "DS.Base.Connect", token, "");
	}

	/**
	 * Both substrings must be present. With an empty user this checks for UserName="", as the
	 * public contract does.
	 */
	static void assertUser(String rsp, String user) {
		assertTrue(rsp, rsp.contains("<Code>0</Code>") && rsp.contains("UserName=\"" + user + "\""));
	}

	/**
	 * A refusal must have neither status code 0 nor a UserInfo element.
	 */
	static void assertRefused(String rsp) {
		assertFalse(rsp, rsp.contains("<Code>0</Code>"));
		assertFalse(rsp, rsp.contains("<UserInfo"));
	}

	/**
	 * DOTALL lets a dot cross line breaks. The first match's group 1 is returned. With no match
	 * the assertion fails, showing the full text.
	 */
	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	/** POSTs as if from another address (the server reads X-Forwarded-For first). */
	static String postFrom(String ip, String path, String body) throws Exception {
		// Opens its own connection instead of TestServer.post so it can set the forwarding header.
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
		c.setRequestProperty("X-Forwarded-For", ip);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Replies with status 400 or above are read from the error stream, because getInputStream
		// throws for them.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void publicLetsAnyoneIn() throws Exception {
		// The public contract accepts an empty header, and its user has an empty name.
		String rsp = connect("public", "");
		assertUser(rsp, "");
		assertTrue(rsp, rsp.contains("Contract=\"public\""));
	}

	@Test
	public void basicWithEachStoreAndHash() throws Exception {
		// Covers each store and hash pair. The refusals cover a wrong password, another user's
		// password and an unknown user.
		assertUser(connect("b_sha1", basicToken("ann", "pw")), "ann");
		assertUser(connect("b_3des", basicToken("ann", "pw")), "ann");
		String db = connect("b_md5", basicToken("alice", "pa"));
		assertUser(db, "alice");
		assertTrue(db, db.contains("<Property Name=\"dept\">IT</Property>") && db.contains("<Role Name=\"admin\"/>"));
		assertRefused(connect("b_sha1", basicToken("ann", "wrong")));
		assertRefused(connect("b_md5", basicToken("alice", "pb")));
		assertRefused(connect("b_md5", basicToken("nobody", "pa")));
	}

	@Test
	public void dbSessionFromConnect() throws Exception {
		// RequestSessionID in the body makes Connect return a SessionID alongside the user.
		String id = find("<SessionID>([^<]+)</SessionID>", call("s_db", "DS.Base.Connect", basicToken("ann", "pw"), "<RequestSessionID/>"));
		assertUser(connect("s_db", sessionToken(id)), "ann");
		assertRefused(connect("s_db", sessionToken("no-such-session")));
		call("s_db", "DS.Base.SetSessionProperties", sessionToken(id), "<Request><Color>red</Color></Request>");
		String props = call("s_db", "DS.Base.GetSessionProperties", sessionToken(id), "");
		assertTrue(props, props.contains("<Color>red</Color>"));
		// Moving the expiry a minute into the past tests timeout without waiting the 20 configured
		// minutes.
		TestServer.sql(TestServer.SERVER_DB, "UPDATE session SET expired=current_timestamp - interval '1 minute' WHERE session_id='" + id + "'");
		assertRefused(connect("s_db", sessionToken(id)));
		// A second session is opened so that explicit invalidation is tested apart from expiry.
		// 000 is the success result.
		String other = find("<SessionID>([^<]+)</SessionID>", call("s_db", "DS.Base.Connect", basicToken("ann", "pw"), "<RequestSessionID/>"));
		assertTrue(call("s_db", "DS.Base.InvalidateSession", sessionToken(other), "").contains("<Result>000</Result>"));
		assertRefused(connect("s_db", sessionToken(other)));
	}

	@Test
	public void injectionSessionWithoutCryptoKey() throws Exception {
		String rsp = call("s_inj", "DS.Base.Connect", basicToken("ann", "pw"), "<RequestSessionID/>");
		// The injection session id is XML, so the greedy match runs up to the closing Body, and
		// the escaped angle brackets are turned back before reuse.
		String id = find("<SessionID>(.+)</SessionID></Body>", rsp).replace("&lt;", "<").replace("&gt;", ">");
		assertUser(connect("s_inj", sessionToken(id)), "ann");
		// Dropping the first four characters of the Content text must make the id unusable.
		String content = find("<Content>([^<]+)</Content>", id);
		assertRefused(connect("s_inj", sessionToken(id.replace(content, content.substring(4)))));
		// An id from s_inj is refused by s_inj2, even though both contracts use the same manager
		// type.
		assertRefused(connect("s_inj2", sessionToken(id)));
	}

	@Test
	public void internalOnlyFromLoadBalanceServers() throws Exception {
		String token = "<SecurityToken Type=\"Internal\"/>";
		String lb = "<LoadBalanceSetup/>";
		// Swaps the empty LoadBalanceSetup for one listing this server's manager URL, then reloads
		// so Internal tokens are accepted from it.
		String listed = "<LoadBalanceSetup><ServerManagerURL>" + TestServer.url() + "manager/sm</ServerManagerURL></LoadBalanceSetup>";
		TestServer.sql(TestServer.SERVER_DB, "UPDATE server SET configuration=replace(configuration, '" + lb + "', '" + listed + "')");
		TestServer.reload();
		try {
			// From the local address, the user name is the caller's address, 127.0.0.1.
			assertUser(connect("internal", token), "127.0.0.1");
			assertRefused(postFrom("10.1.2.3", "demo/internal", envelope("DS.Base.Connect", token, "")));
			// This address ends like the local one but must still be refused.
			assertRefused(postFrom("27.0.0.1", "demo/internal", envelope("DS.Base.Connect", token, "")));
		} finally {
			// Runs in finally so the server configuration is restored and reloaded even when an
			// assertion fails.
			TestServer.sql(TestServer.SERVER_DB, "UPDATE server SET configuration=replace(configuration, '" + listed + "', '" + lb + "')");
			TestServer.reload();
		}
	}

	@Test
	public void passportIssuedThenTrusted() throws Exception {
		String token = passportToken("pp_issuer", "1.0");
		assertTrue(token, token.contains("<Issuer>dsa.demo.pp_issuer</Issuer>"));
		// The issuing contract accepts its own passport as well.
		assertUser(connect("pp_issuer", token), "alice@demo");
		assertUser(connect("pp_trust", token), "alice@demo");
		assertUser(connect("pp_trust", passportToken("pp_issuer", "2.0")), "alice@demo");
		// Changing the subject after signing must make pp_trust refuse the passport.
		assertRefused(connect("pp_trust", token.replace("<Subject>alice@demo<", "<Subject>bob@demo<")));
		// With a timeout of -1 the passport is refused even by pp_short, the contract that issued
		// it.
		assertRefused(connect("pp_short", passportToken("pp_short", "1.0")));
		assertRefused(connect("pp_trust", passportToken("pp_short", "1.0")));
		// A passport scoped to demo:pp_trust is accepted there and refused by pp_map.
		String scoped = passportToken("pp_issuer", "1.0", "<Authorized><Scope>demo:pp_trust</Scope></Authorized>");
		assertUser(connect("pp_trust", scoped), "alice@demo");
		assertRefused(connect("pp_map", scoped));
	}

	@Test
	public void passportAccountLinking() throws Exception {
		String token = passportToken("pp_issuer", "1.0");
		// Both the single mapping and the multi-mapping resolve alice@demo to alice with Dept IT.
		for (String contract : new String[] { "pp_map", "pp_multi" }) {
			String rsp = connect(contract, token);
			assertUser(rsp, "alice");
			assertTrue(rsp, rsp.contains("<Property Name=\"Dept\">IT</Property>"));
		}
		String sql = connect("pp_sql", token);
		assertUser(sql, "alice");
		assertTrue(sql, sql.contains("<Property Name=\"dept\">IT</Property>") && sql.contains("<Role Name=\"admin\"/>"));
	}

	@Test
	public void enhancedSignedWithKeyFromFile() throws Exception {
		assertUser(connect("enh", enhancedToken(new Date())), "eve");
		// A timestamp 60 seconds old is past the 30-second limit that enh sets.
		assertRefused(connect("enh", enhancedToken(new Date(System.currentTimeMillis() - 60000))));
	}

	/**
	 * The signature covers user name, password and timestamp joined in that order, and the same
	 * timestamp text is sent in the token.
	 */
	static String enhancedToken(Date time) {
		String ts = Converter.toDateString(time);
		return "<SecurityToken Type=\"Enhanced\"><UserName>eve</UserName><Password>pe</Password><Timestamp>" + ts + "</Timestamp><SignatureValue>"
				+ KeyPairUtil.sign(ENHANCED_KEYS.getPrivate(), "eve" + "pe" + ts) + "</SignatureValue></SecurityToken>";
	}

	@Test
	public void passportAccessTokenFetchedFromProvider() throws Exception {
		// A pp_issuer session id serves as the access token that pat hands to its passport
		// provider.
		String id = find("<SessionID>([^<]+)</SessionID>", call("pp_issuer", "DS.Base.Connect", basicToken("alice@demo", "pw"), "<RequestSessionID/>"));
		String token = "<SecurityToken Type=\"PassportAccessToken\"><AccessToken>%s</AccessToken></SecurityToken>";
		assertUser(connect("pat", String.format(token, id)), "alice@demo");
		assertRefused(connect("pat", String.format(token, "no-such-session")));
	}

	@Test
	public void customAuthenticatorAndExtends() throws Exception {
		String knock = "<SecurityToken Type=\"Knock\"><UserName>kim</UserName><Word>%s</Word></SecurityToken>";
		assertUser(connect("custom", String.format(knock, "sesame")), "kim");
		assertRefused(connect("custom", String.format(knock, "please")));
		// The local and remote Extends forms must act alike. alice is let in, a wrong password is
		// refused, and carol is refused for lacking the admin role.
		for (String contract : new String[] { "ext_local", "ext_remote" }) {
			String rsp = connect(contract, basicToken("alice", "pa"));
			assertUser(rsp, "alice");
			assertTrue(rsp, rsp.contains("Contract=\"" + contract + "\"") && rsp.contains("<Role Name=\"admin\"/>"));
			assertRefused(connect(contract, basicToken("alice", "pb")));
			assertRefused(connect(contract, basicToken("carol", "pc")));
		}
		// A session opened through ext_sess is accepted by s_db, whose session setup it inherits.
		String id = find("<SessionID>([^<]+)</SessionID>", call("ext_sess", "DS.Base.Connect", basicToken("ann", "pw"), "<RequestSessionID/>"));
		assertUser(connect("ext_sess", sessionToken(id)), "ann");
		assertUser(connect("s_db", sessionToken(id)), "ann");
	}

	@Test
	public void userInfoProcessors() throws Exception {
		String rsp = connect("proc", basicToken("alice", "pa"));
		assertUser(rsp, "alice");
		// ExtendProperty added the email property from its SQL.
		assertTrue(rsp, rsp.contains("<Property Name=\"email\">alice@demo</Property>"));
		assertRefused(connect("proc", basicToken("bob", "pb")));
		assertRefused(connect("proc", basicToken("carol", "pc")));
		assertRefused(connect("proc", basicToken("dave", "pd")));
		// frank's session is opened while he is still active.
		String id = find("<SessionID>([^<]+)</SessionID>", call("proc", "DS.Base.Connect", basicToken("frank", "pf"), "<RequestSessionID/>"));
		TestServer.sql(TestServer.APP_DB, "UPDATE auth_user SET active=false WHERE name='frank'");
		// After deactivation, a password sign-in fails on the SQL restriction. The session token
		// is still accepted because Skippable Session bypasses the processors.
		assertRefused(connect("proc", basicToken("frank", "pf")));
		assertUser(connect("proc", sessionToken(id)), "frank");
	}

	@Test
	public void cryptoTokenRequestAndResponse() throws Exception {
		// Fetches b_sha1's public key in PKCS8 form to encrypt the request secret.
		String key = TestServer.get("demo/info/Public.GetPublicKey?rsptype=XmlContent&content=%3CRequest%3E%3CContract%3Eb_sha1%3C/Contract%3E"
				+ "%3CFormat%3EPKCS8%3C/Format%3E%3C/Request%3E");
		KeyPair client = KeyPairUtil.generatorKeyPair();
		String secret = "client-secret";
		String plain = envelope("DS.Base.Connect", basicToken("ann", "pw"), "");
		// The plain envelope and the client's public key are AES-encrypted with the secret. The
		// secret itself is RSA-encrypted with the contract's public key, and the body is left
		// empty.
		String rsp = TestServer.post("demo/b_sha1", "<Envelope><Header><CryptoToken Type=\"dynamic\"><Cipher>" + AESHelper.encrypt(plain, secret)
				+ "</Cipher><SecretKey>" + KeyPairUtil.encrypt(KeyPairUtil.loadPubKey(XmlHelper.parseXml(key)), secret) + "</SecretKey><PublicKey>"
				+ AESHelper.encrypt(XmlHelper.convertToString(KeyPairUtil.genPubKeyElement(client)), secret) + "</PublicKey></CryptoToken></Header><Body/></Envelope>");
		// The user name must not appear in the encrypted reply.
		assertFalse(rsp, rsp.contains("ann"));
		// The reply's secret is encrypted with the client's public key and unlocks its Cipher
		// text.
		String answerKey = KeyPairUtil.decrypt(client.getPrivate(), find("<SecretKey>([^<]+)</SecretKey>", rsp));
		String answer = AESHelper.decrypt(find("<Cipher>([^<]+)</Cipher>", rsp), answerKey);
		assertUser(answer, "ann");
	}
}
