// Stand-in for the vendor anti-theft report service (not the real thing), on loopback.
package standin.antitheft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * A stand-in for the vendor's anti-theft cloud service, not the real thing. It answers the app's
 * form POSTs (field "action", fields joined by '{') on any path:
 * <ul>
 * <li>"1{regId{key{device{login{password{..." (login): "1{&lt;next due&gt;{0{" when login and
 * password match the one account it was given, else "0{0{0{";</li>
 * <li>"2{regId{key{device{..." (poll for the next command): "&lt;sync id&gt;{&lt;feature bits&gt;{&lt;next
 * due&gt;{0{", the first line ("&lt;sync id&gt;{&lt;feature bits&gt;", e.g. "1{2" to lock) taken off its queue
 * file; "0{0{&lt;next due&gt;{0{", no command, while the queue is empty;</li>
 * <li>"3{..." (a command's result) and "4{..." (anti-theft on or off): recorded, answered "1{".</li>
 * </ul>
 * Every action is recorded. It listens on plain HTTP at the given port (the app's login and status
 * URLs) and on https at 443 (the poll and result URLs), with the key of the JVM's javax.net.ssl.keyStore
 * (the build makes target/antitheft-standin.p12 with keytool). The app's host names reach it through
 * a host file (-Djdk.net.hosts.file).
 * Start: java -Djavax.net.ssl.keyStore=target/antitheft-standin.p12 -Djavax.net.ssl.keyStorePassword=standin
 * -cp target/classes standin.antitheft.AntiTheftServer &lt;host&gt; &lt;port&gt; &lt;email&gt; &lt;password&gt; &lt;queue file&gt;.
 */
public class AntiTheftServer {

	private final String email, password;
	private final int nextDue;
	private final Path queue;
	private final List<String> actions = new CopyOnWriteArrayList<>();
	private HttpServer http, https;

	public AntiTheftServer(String email, String password, int nextDueMinutes, Path queue) {
		this.email = email;
		this.password = password;
		this.nextDue = nextDueMinutes;
		this.queue = queue;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: AntiTheftServer <host> <port> <email> <password> <queue file>");
			System.exit(2);
		}
		AntiTheftServer server = new AntiTheftServer(args[2], args[3], 15, Path.of(args[4]));
		server.startHttp(args[0], Integer.parseInt(args[1]));
		server.startHttps(args[0], 443);
		System.out.println("anti-theft stand-in on " + args[0] + " port " + args[1] + " and https 443, queue " + args[4]);
	}

	public void startHttp(String host, int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void startHttps(String host, int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::handle);
		server.start();
		https = server;
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
	}

	/** The "action" field of each request so far. */
	public List<String> getActions() {
		return actions;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String action = formField(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), "action");
			actions.add(action);
			System.out.println("[anti-theft stand-in] " + ex.getRequestURI() + " action=" + action);
			String[] f = action.split("\\{");
			String reply;
			if (f[0].equals("1")) {
				boolean ok = f.length > 5 && f[4].equals(email) && f[5].equals(password);
				reply = ok ? "1{" + nextDue + "{0{" : "0{0{0{";
			} else if (f[0].equals("2")) {
				reply = nextCommand() + "{" + nextDue + "{0{";
			} else {
				reply = "1{";
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** Takes the first line off the queue file, or "0{0" (no command) when there is none. */
	private synchronized String nextCommand() throws IOException {
		List<String> lines = Files.exists(queue) ? Files.readAllLines(queue) : List.of();
		if (lines.isEmpty()) return "0{0";
		Files.write(queue, lines.subList(1, lines.size()));
		return lines.get(0).trim();
	}

	private static String formField(String body, String name) throws IOException {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
