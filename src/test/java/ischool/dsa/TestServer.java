/*
 * Test fixture that brings up a local environment once per JVM and drives it over HTTP. Every
 * other helper goes through url(). On its first call it recreates both PostgreSQL databases from
 * the SQL scripts and inserts the demo application, a public contract and its packages. It then
 * copies the web root, patches server.xml, starts Jetty and caches the base URL. addService and
 * developMode edit the server database directly and then call reload so the running servlet picks
 * up the change. stub starts helper processes and keeps their URLs in a map.
 */
package ischool.dsa;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the DSA servlet once per test JVM, as the program starts it: a web root holding
 * WEB-INF/conf/server.xml that points at a server database created from src/main/sql/server.sql.
 */
public class TestServer {
	public static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	/** Database names; -Ddsa.test.db=prefix keeps test runs of several work trees apart. */
	public static final String SERVER_DB = System.getProperty("dsa.test.db", "dsa_test") + "_server";
	public static final String APP_DB = System.getProperty("dsa.test.db", "dsa_test") + "_app";
	public static final String DEMO_CONNECTION = "<Driver>org.postgresql.Driver</Driver><URL>" + PG + APP_DB
			+ "</URL><UserName>postgres</UserName><Password></Password>";
	/** The demo application: its database is APP_DB, holding src/main/sql/application.sql. */
	public static final String DEMO_CONFIG = "<Config><DefaultConnection>" + DEMO_CONNECTION + "</DefaultConnection></Config>";
	public static final String SM_BASIC = "stt=basic&username=admin&password=admin";
	/** The port of server.xml's DsnsURL (http://127.0.0.1:DSNS_PORT/dsns/dsns); dsns() starts the DSNS stand-in there. */
	public static final int DSNS_PORT = freePort();
	private static final Map<String, String> stubs = new HashMap<String, String>();
	private static String base;

	public static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	/** Adds a service to a contract of the shared application, then reloads the server through manager/sm. */
	public static void addService(String contract, String fullName, String definition) throws Exception {
		url();
		// The text after the last dot becomes the service name, so Demo.GetList gives GetList; a
		// name with no dot is used whole, because lastIndexOf returns -1.
		String name = fullName.substring(fullName.lastIndexOf('.') + 1);
		// The INSERT selects from contract joined to application, so when shared has no contract
		// of that name no row is added and no error is raised.
		sql(SERVER_DB, "INSERT INTO service (name, full_name, definition, ref_contract_id) SELECT '" + name + "', '" + fullName
				+ "', '" + definition.replace("'", "''") + "', c.id FROM contract c JOIN application a ON a.id=c.ref_application_id"
				+ " WHERE a.name='shared' AND c.name='" + contract + "'");
		reload();
	}

	private static final String DEVELOP = "<Property Name=\"Mode\">Develop</Property>";
	public static final String ROLES = "<Resource Name=\"Owner\">postgres</Resource><Resource Name=\"Sharer\">postgres</Resource>";

	/**
	 * Switches the server to Develop mode (the _dev contract), with the Owner and Sharer roles of new UDT tables
	 * in the shared application's resources, or back to Online; then reloads.
	 */
	public static void developMode(boolean on) throws Exception {
		url();
		if (on)
			sql(SERVER_DB, "UPDATE application SET resource=replace(replace(resource, '<Resources/>', '<Resources></Resources>'), '</Resources>', '"
					+ ROLES + "</Resources>') WHERE name='shared';"
					+ "UPDATE server SET configuration=replace(configuration, '</Server>', '" + DEVELOP + "</Server>')");
		else
			sql(SERVER_DB, "UPDATE application SET resource=replace(resource, '" + ROLES + "', '') WHERE name='shared';"
					+ "UPDATE server SET configuration=replace(configuration, '" + DEVELOP + "', '')");
		reload();
	}

	/**
	 * The response body is discarded, so a failed reload is not reported here.
	 */
	public static void reload() throws Exception {
		get("manager/sm/Server.ReloadServer?rsptype=DSResponse&" + SM_BASIC);
	}

	public static synchronized String url() throws Exception {
		// base is set only after Jetty has started and the method is synchronized, so concurrent
		// first callers wait and setup runs once; if setup throws, base stays null and the next
		// call starts over.
		if (base != null)
			return base;
		recreate(SERVER_DB);
		recreate(APP_DB);
		sql(SERVER_DB, read("src/main/sql/server.sql"));
		sql(APP_DB, read("src/main/sql/application.sql"));
		sql(SERVER_DB, "INSERT INTO application (ref_server_id, name, config, resource) SELECT id, 'demo', '" + DEMO_CONFIG
				+ "', '<Resources/>' FROM server;"
				+ "INSERT INTO contract (ref_application_id, name, config, resource, app_default) SELECT id, 'public',"
				+ " '<Config><Authentication><Public/></Authentication></Config>', '<Resources/>', true FROM application WHERE name='shared';"
				+ "INSERT INTO package (name, full_name, ref_contract_id) SELECT '.', '.', id FROM contract WHERE name='public';"
				+ "INSERT INTO package (name, full_name, ref_contract_id) SELECT 'Demo', 'Demo', id FROM contract WHERE name='public';");
		Path root = Paths.get("target/test-webroot");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp"))) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before files are copied into it; REPLACE_EXISTING overwrites what an earlier run
			// left behind.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = root.resolve(Paths.get("src/main/webapp").relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path serverXml = root.resolve("WEB-INF/conf/server.xml");
		String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8);
		xml = xml.replace("</Server>", "\t<DsnsURL>http://127.0.0.1:" + DSNS_PORT + "/dsns/dsns</DsnsURL>\n</Server>");
		// Both edits are plain string replaces, so if server.xml lacks the expected text it stays
		// unchanged without any error.
		Files.write(serverXml, xml.replace("localhost:5432/dsa_server", "127.0.0.1:5432/" + SERVER_DB).getBytes(StandardCharsets.UTF_8));

		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/dsa");
		context.setResourceBase(root.toAbsolutePath().toString());
		ServletHolder holder = new ServletHolder(DSAServlet.class);
		// A non-negative init order makes Jetty load the servlet during start, so the servlet is
		// initialized against the patched server.xml before base is published.
		holder.setInitOrder(1);
		context.addServlet(holder, "/*");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/dsa/";
		return base;
	}

	/** The DSNS stand-in (stubs/DsnsStub.java) at server.xml's DsnsURL, started once; returns that URL. */
	public static String dsns() throws Exception {
		return stub("DsnsStub", DSNS_PORT) + "/dsns/dsns";
	}

	/** The DMA stand-in (stubs/DmaStub.java) on a free port, started once; returns its URL. */
	public static String dma() throws Exception {
		return stub("DmaStub", 0) + "/";
	}

	/** Starts a stand-in once per JVM as its README command does (java stubs/NAME.java port), returns http://127.0.0.1:port. */
	public static synchronized String stub(String name, int port) throws Exception {
		if (stubs.containsKey(name))
			return stubs.get(name);
		// Runs the stub as a single-file Java source with the same JVM and passes it the port;
		// stderr is merged into stdout so one reader sees all output.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/" + name + ".java",
				String.valueOf(port)).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line, said = "";
		// Reads output until the line "NAME listening on PORT"; earlier lines are kept only for
		// the error message in case the process ends first.
		while ((line = out.readLine()) != null && !line.startsWith(name + " listening on "))
			said += line + "\n";
		if (line == null)
			throw new IllegalStateException(name + " did not start: " + said);
		// The rest of the output is read and discarded on a daemon thread, so the child does not
		// block on a full pipe and the thread does not keep the JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
		drain.setDaemon(true);
		drain.start();
		stubs.put(name, "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1));
		return stubs.get(name);
	}

	private static int freePort() {
		// Binding port 0 on loopback lets the OS choose a free port, which is returned after the
		// socket closes.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void recreate(String db) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", ""); Statement st = c.createStatement()) {
			// WITH (FORCE) ends sessions still connected to the database, so they do not block the
			// drop.
			st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + db);
		}
	}

	public static void sql(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + db, "postgres", ""); Statement st = c.createStatement()) {
			// A whole script of semicolon-separated statements goes through one execute call,
			// which the PostgreSQL driver accepts.
			st.execute(sql);
		}
	}

	public static String get(String path) throws Exception {
		return call(path, null);
	}

	public static String post(String path, String body) throws Exception {
		return call(path, body);
	}

	private static String call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// For status 400 and above the error stream is read, so tests get the error body instead
		// of an IOException; that stream can be null, which yields an empty string.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}
}
