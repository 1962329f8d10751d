// Stand-in for DSNS, iSchool's name server, which DSA reaches at server.xml's <DsnsURL> (here http://127.0.0.1:<port>/dsns/dsns).
// It knows the applications it is told about (DSNS name -> the application's URL on a DSA server) and answers:
//   POST <DsnsURL>[/<contract>]  envelope with TargetService
//        AccessPoint.GetPublicKey    <Request><ApplicationName>name[:contract]</ApplicationName></Request> -> <RSAKeyValue>,
//                                    taken from the application's own info contract: Public.GetApplicationPublicKey,
//                                    or Public.GetPublicKey of the contract when the name carries ":contract"
//                                    (a contract signs its passports with its own key);
//        DS.NameService.GetDoorwayURL <a>name</a> -> <DoorwayURL>application URL</DoorwayURL>
//   GET  <DsnsURL>/info/Public.GetApplicationPublicKey -> this DSNS's own public key (<RSAKeyValue>)
//   GET  /register?name=N&url=U  tells it about an application; like DSNS it then sets the application's DSNS name
//        by calling U/dad Public.SetApplicationName, signed in as Enhanced user "dad" with its own key, and answers that response.
//
// Run (JDK 11 or later, nothing to build): java stubs/DsnsStub.java [port] [name=applicationURL ...]
// Port 0 takes a free port. It prints "DsnsStub listening on <port>" once it answers, then registers the names given.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DsnsStub {

	private static final Map<String, String> names = new ConcurrentHashMap<>();
	private static KeyPair keys;

	public static void main(String[] args) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", DsnsStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("DsnsStub listening on " + server.getAddress().getPort());
		for (int i = 1; i < args.length; i++) {
			String[] nameUrl = args[i].split("=", 2);
			try {
				System.out.println(register(nameUrl[0], nameUrl[1]));
			} catch (Exception e) {
				System.out.println("Can not register " + args[i] + " : " + e);
			}
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String answer;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/register")) {
				String query = ex.getRequestURI().getRawQuery();
				answer = register(param(query, "name"), param(query, "url"));
			} else if (path.endsWith("/info/Public.GetApplicationPublicKey")) {
				answer = envelope("0", "", keyValue());
			} else {
				answer = service(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			answer = envelope("500", e.toString(), "");
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String service(String request) throws Exception {
		String service = text(request, "TargetService");
		if (service.equals("DS.NameService.GetDoorwayURL")) {
			String name = text(request, "a");
			String url = names.get(name.toLowerCase());
			return url == null ? envelope("404", "Unknown name : " + name, "")
					: envelope("0", "", "<DoorwayURL>" + esc(url) + "</DoorwayURL>");
		}
		if (service.equals("AccessPoint.GetPublicKey")) {
			String name = text(request, "ApplicationName");
			String[] appContract = name.split(":", 2);
			String url = names.get(appContract[0].toLowerCase());
			if (url == null)
				return envelope("404", "Unknown name : " + name, "");
			String answer = appContract.length == 1 ? post(url + "/info", "Public.GetApplicationPublicKey", "", "<Request/>")
					: post(url + "/info", "Public.GetPublicKey", "", "<Request><Contract>" + esc(appContract[1])
							+ "</Contract><Format>PKCS8</Format></Request>");
			Matcher m = Pattern.compile("<RSAKeyValue>.*?</RSAKeyValue>", Pattern.DOTALL).matcher(answer);
			return m.find() ? envelope("0", "", m.group()) : envelope("500", "No public key from " + url + " : " + answer, "");
		}
		return envelope("404", "Service not found : " + service, "");
	}

	/** Remembers the application, then sets its DSNS name through its dad contract, signed in as "dad" (Enhanced). */
	private static String register(String name, String url) throws Exception {
		names.put(name.toLowerCase(), url);
		String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(("dad" + "" + timestamp).getBytes(Charset.defaultCharset()));
		String token = "<SecurityToken Type=\"Enhanced\"><UserName>dad</UserName><Password></Password><Timestamp>" + timestamp
				+ "</Timestamp><SignatureValue>" + Base64.getEncoder().encodeToString(signature.sign()) + "</SignatureValue></SecurityToken>";
		return post(url + "/dad", "Public.SetApplicationName", token, "<Request><ApplicationName>" + esc(name) + "</ApplicationName></Request>");
	}

	private static String post(String url, String service, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<Envelope><Header><TargetService>" + service + "</TargetService>" + token + "</Header><Body>" + body
					+ "</Body></Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String keyValue() {
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		return "<RSAKeyValue><Modulus>" + b64(key.getModulus()) + "</Modulus><Exponent>" + b64(key.getPublicExponent())
				+ "</Exponent></RSAKeyValue>";
	}

	private static String b64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
		return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, skip, bytes.length));
	}

	private static String envelope(String code, String message, String content) {
		return "<Envelope><Header><Status><Code>" + code + "</Code><Message>" + esc(message) + "</Message></Status></Header><Body>"
				+ content + "</Body></Envelope>";
	}

	private static String text(String xml, String element) {
		Matcher m = Pattern.compile("<" + element + "(\\s[^>]*)?>(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2).trim() : "";
	}

	private static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
