package ischool.dsa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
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
	public static final String SERVER_DB = "dsa_test_server";
	public static final String APP_DB = "dsa_test_app";
	private static String base;

	public static synchronized String url() throws Exception {
		if (base != null)
			return base;
		recreate(SERVER_DB);
		recreate(APP_DB);
		sql(SERVER_DB, new String(Files.readAllBytes(Paths.get("src/main/sql/server.sql")), StandardCharsets.UTF_8));
		Path root = Paths.get("target/test-webroot");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp"))) {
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
		Files.write(serverXml, xml.replace("localhost:5432/dsa_server", "127.0.0.1:5432/" + SERVER_DB).getBytes(StandardCharsets.UTF_8));

		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/dsa");
		context.setResourceBase(root.toAbsolutePath().toString());
		ServletHolder holder = new ServletHolder(DSAServlet.class);
		holder.setInitOrder(1);
		context.addServlet(holder, "/*");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/dsa/";
		return base;
	}

	public static void recreate(String db) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", ""); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + db);
		}
	}

	public static void sql(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + db, "postgres", ""); Statement st = c.createStatement()) {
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
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}
}
