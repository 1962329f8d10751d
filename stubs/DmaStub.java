// Stand-in for the DMA memory server, the outside server that DSA reaches over HTTP through
// ischool.dsa.dma.http.HttpMemoryAccess (server configuration: <Property Name="dma"><URL>http://host:port/</URL></Property>).
// It answers the same GET requests (type=session|mq|event|notify|dictionary, action=...) and keeps
// sessions, message queues, online status, service events, notifications and a dictionary in memory.
//
// Run (JDK 11 or later, nothing to build): java stubs/DmaStub.java [port]
// Port 0 takes a free port. It prints "DmaStub listening on <port>" once it answers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class DmaStub {

	static class Session {
		String user, properties;
		long expires;
	}

	private static final Map<String, Session> sessions = new HashMap<>();
	private static final Map<String, List<String>> queues = new HashMap<>();
	private static final Map<String, String> status = new HashMap<>();
	private static final Map<String, List<String>> events = new HashMap<>();
	private static final Map<String, String[]> notes = new HashMap<>();
	private static final Map<String, String> dictionary = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", DmaStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("DmaStub listening on " + server.getAddress().getPort());
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> q = parse(ex.getRequestURI().getRawQuery());
		String answer;
		int code = 200;
		try {
			synchronized (DmaStub.class) {
				answer = answer(q);
			}
		} catch (RuntimeException e) {
			code = 400;
			answer = String.valueOf(e.getMessage());
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String answer(Map<String, List<String>> q) {
		String type = one(q, "type"), action = one(q, "action");
		switch (type + "." + action) {
		case "session.set": {
			Session s = new Session();
			s.user = one(q, "user");
			s.properties = one(q, "properties");
			s.expires = expires(q);
			sessions.put(key(q), s);
			return "";
		}
		case "session.get": {
			Session s = live(q);
			return s == null ? "" : s.user;
		}
		case "session.getProperty": {
			Session s = live(q);
			return s == null ? "" : s.properties;
		}
		case "session.setProperty": {
			Session s = live(q);
			if (s != null)
				s.properties = one(q, "properties");
			return "";
		}
		case "session.invalid":
			sessions.keySet().removeIf(k -> k.endsWith("|" + one(q, "session")));
			return "";
		case "session.clearExpired":
			sessions.values().removeIf(s -> s.expires < System.currentTimeMillis());
			return "";
		case "mq.set":
			for (String target : all(q, "target"))
				queues.computeIfAbsent(target, k -> new ArrayList<>()).add("<Message Sender=\"" + esc(one(q, "sender"))
						+ "\" Time=\"" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\"><Content>"
						+ esc(one(q, "message")) + "</Content></Message>");
			return "";
		case "mq.get": {
			List<String> list = queues.remove(one(q, "target"));
			return list == null ? "" : "<MessageList>" + String.join("", list) + "</MessageList>";
		}
		case "mq.setStatus":
			status.put(one(q, "target"), one(q, "status"));
			return "";
		case "mq.checkStatus": {
			StringBuilder sb = new StringBuilder("<StatusList>");
			for (String target : all(q, "target"))
				sb.append("<User Name=\"").append(esc(target)).append("\">").append(status.getOrDefault(target, "Offline"))
						.append("</User>");
			return sb.append("</StatusList>").toString();
		}
		case "event.raise":
			events.computeIfAbsent(one(q, "caller"), k -> new ArrayList<>()).add("<ServiceEvent><TriggerTime>"
					+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + "</TriggerTime><EventType>"
					+ esc(one(q, "etype")) + "</EventType><Caller>" + esc(one(q, "caller")) + "</Caller><Argument>"
					+ esc(one(q, "args")) + "</Argument></ServiceEvent>");
			return "";
		case "event.check": {
			List<String> list = events.get(one(q, "caller"));
			return list == null ? "" : "<ServiceEventList>" + String.join("", list) + "</ServiceEventList>";
		}
		case "event.completed":
			events.remove(one(q, "caller"));
			return "";
		case "notify.notify":
			notes.put(one(q, "contractid") + "|" + one(q, "key"), new String[] { one(q, "key"), one(q, "version"), one(q, "info") });
			return "";
		case "notify.check": {
			String[] n = notes.get(one(q, "contractid") + "|" + one(q, "key"));
			if (n == null || n[1].equals(one(q, "version")))
				return "";
			return "<Notification><Key>" + esc(n[0]) + "</Key><Information>" + esc(n[2]) + "</Information><Version>" + esc(n[1])
					+ "</Version></Notification>";
		}
		case "dictionary.set":
			dictionary.put(one(q, "key"), one(q, "value"));
			return "";
		case "dictionary.get":
			return dictionary.getOrDefault(one(q, "key"), "");
		case "dictionary.keyset": {
			StringBuilder sb = new StringBuilder("<Keys>");
			for (String key : dictionary.keySet())
				sb.append("<Key>").append(esc(key)).append("</Key>");
			return sb.append("</Keys>").toString();
		}
		case "dictionary.remove":
			for (String key : all(q, "key"))
				dictionary.remove(key);
			return "";
		default:
			throw new IllegalArgumentException("Unknown type/action : " + type + "/" + action);
		}
	}

	/** A session belongs to one server, application and contract: the same id may name sessions of several contracts. */
	private static String key(Map<String, List<String>> q) {
		return one(q, "server") + "|" + one(q, "application") + "|" + one(q, "contract") + "|" + one(q, "session");
	}

	/** The session named in the request when it has not expired; its expiry is renewed. */
	private static Session live(Map<String, List<String>> q) {
		Session s = sessions.get(key(q));
		if (s == null || s.expires < System.currentTimeMillis())
			return null;
		s.expires = expires(q);
		return s;
	}

	private static long expires(Map<String, List<String>> q) {
		String timeout = one(q, "timeout");
		return System.currentTimeMillis() + (timeout.isEmpty() ? 20 : Integer.parseInt(timeout)) * 60000L;
	}

	private static Map<String, List<String>> parse(String query) {
		Map<String, List<String>> map = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				String name = i < 0 ? pair : pair.substring(0, i);
				String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
				map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		return map;
	}

	private static String one(Map<String, List<String>> q, String name) {
		List<String> values = q.get(name);
		return values == null ? "" : values.get(0);
	}

	private static List<String> all(Map<String, List<String>> q, String name) {
		return q.getOrDefault(name, new ArrayList<>());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
