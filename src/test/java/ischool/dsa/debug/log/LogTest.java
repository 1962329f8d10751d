/*
 * Exercises request logging on the running test server. Each test rewrites the DSALog property in
 * the server's stored configuration and reloads the server. It then makes manager/sm calls under
 * chosen LogIDs and reads the saved records straight from PostgreSQL. The configuration text is
 * read once before any test and written back after all of them, so setLog always edits that
 * original text and not an earlier test's change. Records are saved after the response is sent, so
 * reads go through await, which polls until a row or file appears.
 */
package ischool.dsa.debug.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Request logging by the DSALog server configuration, and the Log.* services of manager/sm. */
public class LogTest {
	/**
	 * Both extra log databases are named from this prefix; for example "dsa_test" gives
	 * "dsa_test_log" and "dsa_test_remote".
	 */
	private static final String PREFIX = System.getProperty("dsa.test.db", "dsa_test");
	/**
	 * Callers append a LogID and then credentials, so the server files the call's record under
	 * that identity.
	 */
	private static final String SM = "manager/sm/DS.Base.Connect?rsptype=DSResponse&LogID=";
	/**
	 * Makes the server keep the process log, which several tests read back from process_log.
	 */
	private static final String PROCESS = "<Property Name=\"LogProcess\">true</Property>";
	/**
	 * Captured in keepConfig; setLog derives every test configuration from it and restoreConfig
	 * writes it back unchanged.
	 */
	private static String config;

	@BeforeClass
	public static void keepConfig() throws Exception {
		TestServer.url();
		config = row(TestServer.SERVER_DB, "SELECT configuration FROM server");
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		TestServer.sql(TestServer.APP_DB, "DELETE FROM _uds_contract WHERE name='logtest'");
		// Single quotes are doubled so the XML fits inside an SQL string literal; for example it's
		// becomes it''s.
		TestServer.sql(TestServer.SERVER_DB, "UPDATE server SET configuration='" + config.replace("'", "''") + "'");
		// The reload makes the server pick up the restored configuration; without it the last
		// test's logging setup would stay active.
		TestServer.reload();
	}

	/** Sets the server configuration's DSALog to Enabled="true" with these properties, then reloads the server. */
	private static void setLog(String properties) throws Exception {
		// Enabled is always true here; each test switches behaviour only through the child
		// properties.
		String log = "<Property Name=\"DSALog\"><DSALog Enabled=\"true\">" + properties + "</DSALog></Property>";
		// (?s) lets the lazy .*? cross lines, so everything from the DSALog property up to the
		// whitespace before SMAuthentication is replaced. When nothing matches, replaceFirst
		// returns config unchanged and the reload keeps the original logging.
		String xml = config.replaceFirst("(?s)<Property Name=\"DSALog\">.*?(?=\\s*<Property Name=\"SMAuthentication\")", log);
		TestServer.sql(TestServer.SERVER_DB, "UPDATE server SET configuration='" + xml.replace("'", "''") + "'");
		TestServer.reload();
	}

	/**
	 * The attributes choose the store type; the children carry its connection details, as RemoteDB
	 * needs.
	 */
	private static String target(String attributes, String children) {
		return "<Property Name=\"TargetConfig\"><Target " + attributes + ">" + children + "</Target></Property>";
	}

	/** The first row of a query, its columns joined by "|"; null when there is none. */
	private static String row(String db, String sql) throws Exception {
		// The connection uses user postgres with an empty password; try-with-resources closes both
		// the connection and the result set.
		try (Connection c = DriverManager.getConnection(TestServer.PG + db, "postgres", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			if (!rs.next())
				return null;
			// String.join writes a null column as "null", so "||" for three columns means all
			// three are empty strings.
			List<String> cols = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				cols.add(rs.getString(i));
			return String.join("|", cols);
		}
	}

	/**
	 * The service goes in TargetService with Basic admin credentials, and content is placed inside
	 * Request.
	 */
	private static String sm(String service, String content) throws Exception {
		return TestServer.post("manager/sm", "<Envelope><Header><TargetService>" + service + "</TargetService><SecurityToken Type=\"Basic\">"
				+ "<UserName>admin</UserName><Password>admin</Password></SecurityToken></Header><Body><Request>" + content
				+ "</Request></Body></Envelope>");
	}

	/** Calls manager/sm DS.Base.Connect as admin with a new LogID and returns that LogID. */
	private static String connect() throws Exception {
		// A fresh UUID makes the record findable by identity without colliding with rows left by
		// earlier runs.
		String id = UUID.randomUUID().toString();
		TestServer.get(SM + id + "&" + TestServer.SM_BASIC);
		return id;
	}

	/**
	 * Lets await poll a database query or a file read alike; a null result means "not yet".
	 */
	private interface Probe {
		String get() throws Exception;
	}

	/** Polls for up to 20 s: the server saves the record after it has sent the response. */
	private static String await(Probe probe) throws Exception {
		// 200 tries with a 100 ms sleep give the 20 s bound; after that it returns null and the
		// caller's assertion fails.
		for (int i = 0; i < 200; i++) {
			String found = probe.get();
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		return null;
	}

	private static String logRow(String db, String id, String columns) throws Exception {
		// The id is spliced into the SQL text; callers pass UUIDs or fixed words.
		return await(() -> row(db, "SELECT " + columns + " FROM log WHERE identity='" + id + "'"));
	}

	private static String logRow(String id, String columns) throws Exception {
		return logRow(TestServer.SERVER_DB, id, columns);
	}

	/** No record of this LogID, once a later call's record is saved. */
	private static boolean unsaved(String id) throws Exception {
		// A later call's record is awaited first, so an absent row afterwards means the earlier
		// call was not logged, not merely not yet saved.
		assertNotNull(logRow(connect(), "id"));
		return row(TestServer.SERVER_DB, "SELECT id FROM log WHERE identity='" + id + "'") == null;
	}

	@Test
	public void serviceCallLeavesRecordInServerDatabase() throws Exception {
		setLog(PROCESS + target("Type=\"Database\"", ""));
		String rsp = sm("DS.Base.Connect", "<Hello>world</Hello>");
		// Takes the LogID from the response header. If there is no match, replaceAll returns the
		// whole response and the 36-character length check fails.
		String id = rsp.replaceAll("(?s).*<Header>.*<LogID>(.+?)</LogID>.*", "$1");
		assertTrue(rsp, rsp.contains("<Code>0</Code>") && id.length() == 36);
		// The last selected expression is a boolean, which PostgreSQL returns as "t"; that is why
		// the record must end with "|t".
		String rec = logRow(id, "dsa_application_name, dsa_contract_name, dsa_service_name, dsrequest, dsresponse, process_log,"
				+ " process_time >= 0 AND total_time >= 0 AND log_time > now() - interval '1 minute'");
		assertTrue(rec, rec.startsWith("manager|sm|DS.Base.Connect|") && rec.endsWith("|t"));
		assertTrue(rec, rec.contains("<Hello>world</Hello>") && rec.contains("UserName=\"admin\"") && rec.contains("<Processes><Log "));
	}

	@Test
	public void logServicesReadAndRemoveRecords() throws Exception {
		setLog(PROCESS);
		String id = connect();
		assertNotNull(logRow(id, "id"));
		String log = sm("Log.GetLog", "<LogID>" + id + "</LogID>");
		assertTrue(log, log.contains("<Log LogID=\"" + id + "\">") && log.contains("<Property Name=\"DSRequest\"><Envelope>"));
		String process = sm("Log.GetProcessLog", "<LogID>" + id + "</LogID>");
		assertTrue(process, process.contains("<Property Name=\"ProcessLog\"><Processes>") && !process.contains("Name=\"DSRequest\""));
		String logs = sm("Log.GetLogs", "<LogID>" + id + "</LogID><LogID>none</LogID>");
		// One known and one unknown ID are asked for; splitting on "<Log LogID=" gives exactly two
		// parts only when a single record came back.
		assertTrue(logs, logs.split("<Log LogID=").length == 2 && logs.contains(id));
		assertTrue(sm("Log.GetCount", "<ServiceName>DS.Base.Connect</ServiceName>").matches("(?s).*<Count>[1-9]\\d*</Count>.*"));
		assertTrue(sm("Log.Rank", "<Target>Service</Target><Top>5</Top>").contains("Name=\"DS.Base.Connect\""));
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Start times one minute before and one minute after now bracket the new record: the first
		// includes it and the second excludes it.
		String minuteAgo = f.format(new Date(System.currentTimeMillis() - 60000));
		assertTrue(sm("Log.GetRangeLog", "<StartTime>" + minuteAgo + "</StartTime>").contains(id));
		String later = f.format(new Date(System.currentTimeMillis() + 60000));
		assertFalse(sm("Log.GetRangeLog", "<StartTime>" + later + "</StartTime>").contains(id));
		// Log.Command runs the given SQL on the log store; the change is then checked through
		// Log.Query.
		assertTrue(sm("Log.Command", "<Command>UPDATE log SET dsa_server_name='moved' WHERE identity='" + id + "'</Command>").contains("<Succeed/>"));
		String query = sm("Log.Query", "<Command>SELECT dsa_server_name FROM log WHERE identity='" + id + "'</Command>");
		assertTrue(query, query.contains("<Record Index=\"0\"><dsa_server_name>moved</dsa_server_name></Record>"));
		String tried = sm("Log.TryLog", "");
		assertTrue(tried, tried.contains("<Test Name=\"Insert\">Succeed</Test>") && tried.contains("<Config Enabled=\"true\">"));
		assertTrue(sm("Log.RemoveLog", "<StartTime>" + minuteAgo + "</StartTime>").contains("<Succeed/>"));
		// Read directly, so the removal is confirmed without relying on the Log services.
		assertNull(row(TestServer.SERVER_DB, "SELECT id FROM log WHERE identity='" + id + "'"));
	}

	@Test
	public void optionsChangeWhatIsKept() throws Exception {
		setLog("<Property Name=\"LogDataOption\">Never</Property>");
		String id = connect();
		// With Never, the row still exists but all three data columns are empty.
		assertEquals("||", logRow(id, "dsrequest, dsresponse, process_log"));

		setLog(PROCESS + "<Property Name=\"LogDataOption\">OccuredException</Property>");
		id = connect();
		// A successful call under OccuredException keeps the process log but leaves dsrequest and
		// exception empty, hence the leading "||".
		assertTrue(logRow(id, "dsrequest, exception, process_log").matches("(?s)\\|\\|<Processes>.*"));
		String failed = UUID.randomUUID().toString();
		// The wrong password makes the call fail, so both the request and the exception are kept.
		TestServer.get(SM + failed + "&stt=basic&username=admin&password=wrong");
		assertTrue(logRow(failed, "dsrequest, exception").matches("(?s)<Envelope>.*\\|.+"));

		setLog(PROCESS + "<Property Name=\"CompressData\">true</Property>");
		id = connect();
		// Compressed values are base64 gzip text, which cannot contain "|", so the split yields
		// exactly three fields.
		String[] rec = logRow(id, "data_compressed, dsrequest, process_log").split("\\|");
		assertEquals("t", rec[0]);
		assertTrue(rec[1], unzip(rec[1]).contains("<LogID>" + id + "</LogID>"));
		assertTrue(rec[2], unzip(rec[2]).startsWith("<Processes>"));

		// A UDS contract's call is kept only with LogUDS; Log.* on sm never is
		TestServer.sql(TestServer.APP_DB, "INSERT INTO _uds_contract (name, definition) VALUES ('logtest', '<Definition/>') ON CONFLICT DO NOTHING");
		String uds = "demo/logtest/DS.Base.Connect?rsptype=DSResponse&LogID=";
		TestServer.get(uds + "uds-off");
		assertTrue(unsaved("uds-off"));
		// setLog replaces the whole DSALog, so this configuration has LogUDS without PROCESS.
		setLog("<Property Name=\"LogUDS\">true</Property>");
		TestServer.get(uds + "uds-on");
		assertEquals("demo|logtest", logRow("uds-on", "dsa_application_name, dsa_contract_name"));
		TestServer.get("manager/sm/Log.GetCount?rsptype=DSResponse&LogID=log-on-sm&" + TestServer.SM_BASIC);
		assertTrue(unsaved("log-on-sm"));
	}

	@Test
	public void logServicesGiveBackCompressedProcessLogAndException() throws Exception {
		setLog(PROCESS + "<Property Name=\"CompressData\">true</Property>");
		String id = UUID.randomUUID().toString();
		TestServer.get(SM + id + "&stt=basic&username=admin&password=wrong");
		// The limit of 2 keeps any "|" inside the exception text in the second field.
		String[] stored = logRow(id, "process_log, exception").split("\\|", 2);
		// The service is expected to return both values exactly as stored, still compressed.
		String log = sm("Log.GetProcessLog", "<LogID>" + id + "</LogID>");
		assertTrue(log, log.contains("<Property Name=\"ProcessLog\">" + stored[0] + "</Property>")
				&& log.contains("<Property Name=\"Exception\">" + stored[1] + "</Property>"));
	}

	private static String unzip(String base64) throws Exception {
		// The MIME decoder tolerates line breaks in the base64 text; the unzipped bytes are read
		// as UTF-8.
		return new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	@Test
	public void otherTargetsKeepRecordWhereTheySay() throws Exception {
		String neighbor = PREFIX + "_log";
		TestServer.recreate(neighbor);
		setLog(target("Type=\"NeighborDB\" Database=\"" + neighbor + "\"", ""));
		String id = connect();
		// The subquery counts indexes on table log in the neighbor database; three are expected
		// once the logger has saved there.
		assertEquals("DS.Base.Connect|3", logRow(neighbor, id, "dsa_service_name, (SELECT count(*) FROM pg_indexes WHERE tablename='log')"));
		assertTrue(sm("Log.GetLog", "<LogID>" + id + "</LogID>").contains("<Log LogID=\"" + id + "\">"));

		String remote = PREFIX + "_remote";
		TestServer.recreate(remote);
		setLog(target("Type=\"RemoteDB\"", "<Driver>org.postgresql.Driver</Driver><URL>" + TestServer.PG + remote
				+ "</URL><UserName>postgres</UserName><Password></Password>"));
		id = connect();
		assertEquals("sm", logRow(remote, id, "dsa_contract_name"));
		assertTrue(sm("Log.GetLog", "<LogID>" + id + "</LogID>").contains("<Log LogID=\"" + id + "\">"));

		setLog(target("Type=\"XmlFile\"", ""));
		id = connect();
		// The XmlFile target writes one file per record, named after the LogID, under
		// target/test-webroot.
		Path file = Paths.get("target/test-webroot", id + ".xml");
		// the saver creates the file, then writes it: wait for the whole record
		String xml = await(() -> {
			String read = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
			// Returning null until the closing Logger tag appears makes await keep polling while
			// the file is still being written.
			return read.contains("</Logger>") ? read : null;
		});
		assertNotNull(xml);
		// The file is removed so reruns start without it.
		Files.delete(file);
		assertTrue(xml, xml.contains("<Property Name=\"Service\">DS.Base.Connect</Property>") && xml.contains("<Log StepSpend=\"0\""));
	}

	@Test
	public void failedSaveMailsTheErrorReport() throws Exception {
		// Port 0 with dynamicPort takes a free port; the mail.smtp properties point mail at it and
		// are cleared in finally.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		try {
			// Nothing listens on port 1, so the remote save fails; OnErrorReport lists two
			// recipients.
			setLog(target("Type=\"RemoteDB\"", "<Driver>org.postgresql.Driver</Driver><URL>jdbc:postgresql://127.0.0.1:1/none</URL>")
					+ "<Property Name=\"OnErrorReport\"><OnErrorReport Enabled=\"true\"><Email>ops@example.test</Email>"
					+ "<Email>dev@example.test</Email></OnErrorReport></Property>");
			// The call still succeeds although its record cannot be saved.
			assertTrue(TestServer.get(SM + "unsaved&" + TestServer.SM_BASIC).contains("<Code>0</Code>"));
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Oops, Log 寫入失敗", mail.getSubject());
			// getHeader with "," joins every To value into one string.
			assertEquals("ops@example.test, dev@example.test", mail.getHeader("To", ","));
			String body = mail.getContent().toString();
			assertTrue(body, body.contains("Logger information : jdbc:postgresql://127.0.0.1:1/none"));
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
