// Stand-in for the management server (not the real thing): serves policy files, takes events and uploads, refuses licences.
package standin.mdm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A stand-in for the management server, not the real thing. It serves what the app asks of it
 * from a folder it is given and records what the app sends:
 * <ul>
 * <li>HTTP on the admin port (the app's server_port): GET/HEAD of any file under the folder
 * (policy files under MDM_Policy/&lt;group&gt;_Policy/, info.txt, SysAppPer_Blocked.txt,
 * mdm_backup/&lt;device&gt;/&lt;type&gt;/&lt;file&gt;), with Content-Length; the query links
 * /isinmanage ("OK" for a device listed in the folder's devices.txt, lines "&lt;mobile number&gt;
 * &lt;group type 1-4&gt;", the number being the first field of the app's User-Agent; else "Device not
 * enrolled"), /mdm/policy (the first MDM_Policy/*_Policy folder), /GetMDMAppListPath
 * ("/MDM_Policy/"), /GetDeviceGroupType (the listed group type, else "Device not enrolled"),
 * /antitheft (the folder's antitheft.txt, else
 * "0|0", no command), /mdm/backup (GET "OK", POST stores an upload under
 * mdm_backup/&lt;CompName&gt;/&lt;Type&gt;/&lt;FileName&gt;), POST /MDMGetFiles (cloud events: a
 * zip of event lines, recorded like TCP events). Licence links (/ValidateLicense and the like)
 * always answer NOTLICENSED: the licence check stays in force.</li>
 * <li>TCP events on the event port (the app uses 2225): greets "Welcome", answers each line
 * with "250 Line Accepted" and records it.</li>
 * <li>HTTP on the app-store port (the app uses 10443): the same files (app/, pub/, setup/).</li>
 * </ul>
 * Every request is logged with its User-Agent. A connection that sends no HTTP request within
 * sun.net.httpserver.maxReqTime seconds (main sets 3; the tests set it in surefire's argLine) is
 * closed. Start: java -cp target/classes
 * standin.mdm.ManagementServer &lt;folder&gt; [host] [adminPort] [eventPort] [appStorePort].
 */
public class ManagementServer {

	private static final String NOT_ENROLLED = "Device not enrolled";
	private final File root;
	private final InetAddress host;
	private final int adminPort, eventPort, appStorePort;
	private HttpServer admin, appStore;
	private ServerSocket events;
	private Thread eventThread;
	private final List<String> receivedEvents = new CopyOnWriteArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	public ManagementServer(File root, String host, int adminPort, int eventPort, int appStorePort) throws IOException {
		this.root = root;
		this.host = InetAddress.getByName(host);
		this.adminPort = adminPort;
		this.eventPort = eventPort;
		this.appStorePort = appStorePort;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ManagementServer <folder> [host=127.0.0.1] [adminPort=8080] [eventPort=2225] [appStorePort=10443]");
			System.exit(2);
		}
		System.setProperty("sun.net.httpserver.maxReqTime", "3");
		ManagementServer server = new ManagementServer(new File(args[0]),
				args.length > 1 ? args[1] : "127.0.0.1",
				args.length > 2 ? Integer.parseInt(args[2]) : 8080,
				args.length > 3 ? Integer.parseInt(args[3]) : 2225,
				args.length > 4 ? Integer.parseInt(args[4]) : 10443);
		server.start();
		System.out.println("management server stand-in on " + server.host.getHostAddress() + ": admin " + server.getAdminPort()
				+ ", events " + server.eventPort + ", app store " + server.appStorePort + ", folder " + server.root);
	}

	/** Starts the listeners; a port of -1 leaves that listener off, 0 picks a free port. */
	public void start() throws IOException {
		admin = HttpServer.create(new InetSocketAddress(host, adminPort), 0);
		admin.createContext("/", this::handle);
		admin.start();
		if (appStorePort >= 0) {
			appStore = HttpServer.create(new InetSocketAddress(host, appStorePort), 0);
			appStore.createContext("/", this::handle);
			appStore.start();
		}
		if (eventPort >= 0) {
			events = new ServerSocket();
			events.setReuseAddress(true);
			events.bind(new InetSocketAddress(host, eventPort));
			eventThread = new Thread(this::acceptEvents, "event-port");
			eventThread.setDaemon(true);
			eventThread.start();
		}
	}

	public void stop() {
		if (admin != null) admin.stop(0);
		if (appStore != null) appStore.stop(0);
		try {
			if (events != null) events.close();
		} catch (IOException ignored) {
		}
	}

	public int getAdminPort() {
		return admin.getAddress().getPort();
	}

	/** Event lines received so far, over TCP or in cloud uploads. */
	public List<String> getEvents() {
		return Collections.unmodifiableList(receivedEvents);
	}

	/** "METHOD path?query" of each HTTP request so far. */
	public List<String> getRequests() {
		return Collections.unmodifiableList(requests);
	}

	private void acceptEvents() {
		while (!events.isClosed()) {
			try (Socket socket = events.accept()) {
				socket.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.print("220 Welcome\r\n");
				out.flush();
				String line;
				while ((line = in.readLine()) != null) {
					line = line.replace("\r", "");
					if (line.isEmpty()) continue;
					receivedEvents.add(line);
					log("EVENT " + line);
					out.print("250 Line Accepted\r\n");
					out.flush();
				}
			} catch (IOException e) {
				if (!events.isClosed()) log("event connection: " + e.getMessage());
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(method + " " + path + (query == null ? "" : "?" + query));
		log(method + " " + ex.getRequestURI() + " UA=" + ex.getRequestHeaders().getFirst("User-Agent"));
		try {
			String lower = path.toLowerCase();
			if (lower.contains("license") || lower.contains("licence")) {
				text(ex, 200, "NOTLICENSED");
			} else if (path.equals("/isinmanage")) {
				text(ex, 200, groupType(ex).equals(NOT_ENROLLED) ? NOT_ENROLLED : "OK");
			} else if (path.equals("/mdm/policy")) {
				text(ex, 200, policyDir());
			} else if (path.equals("/GetMDMAppListPath")) {
				text(ex, 200, "/MDM_Policy/");
			} else if (path.equals("/GetDeviceGroupType")) {
				text(ex, 200, groupType(ex));
			} else if (path.equals("/antitheft")) {
				File command = new File(root, "antitheft.txt");
				text(ex, 200, command.isFile() ? new String(Files.readAllBytes(command.toPath()), StandardCharsets.UTF_8).trim() : "0|0");
			} else if (path.equals("/mdm/backup") && method.equals("POST")) {
				store(ex, "mdm_backup/" + param(query, "CompName") + "/" + param(query, "Type") + "/" + param(query, "FileName"), false);
			} else if (path.equals("/mdm/backup")) {
				text(ex, 200, "OK");
			} else if (path.equals("/MDMGetFiles") && method.equals("POST")) {
				store(ex, "uploads/" + param(query, "CompName") + "/" + param(query, "FileName"), true);
			} else {
				serveFile(ex, path, method.equals("HEAD"));
			}
		} catch (Exception e) {
			log("error " + e);
			text(ex, 500, "error");
		} finally {
			ex.close();
		}
	}

	/** The group type devices.txt lists for the asking device (the User-Agent's first field), else NOT_ENROLLED. */
	private String groupType(HttpExchange ex) throws IOException {
		File devices = new File(root, "devices.txt");
		String device = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")).split("\\|")[0];
		for (String line : devices.isFile() ? Files.readAllLines(devices.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && fields[0].equals(device)) return fields[1];
		}
		return NOT_ENROLLED;
	}

	private String policyDir() {
		File[] groups = new File(root, "MDM_Policy").listFiles(f -> f.isDirectory() && f.getName().endsWith("_Policy"));
		if (groups == null || groups.length == 0) return "/MDM_Policy/Default_Policy";
		java.util.Arrays.sort(groups);
		return "/MDM_Policy/" + groups[0].getName();
	}

	private void serveFile(HttpExchange ex, String path, boolean head) throws IOException {
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
			text(ex, 404, "not found");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Stores the first multipart part (or the raw body) under the folder; zips of events are read. */
	private void store(HttpExchange ex, String relative, boolean eventZip) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		byte[] content = firstPart(body);
		File target = new File(root, relative.replace("..", ""));
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), content);
		if (eventZip) {
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					BufferedReader r = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
					String line;
					while ((line = r.readLine()) != null) {
						if (!line.trim().isEmpty()) {
							receivedEvents.add(line);
							log("EVENT (cloud) " + line);
						}
					}
				}
			}
		}
		text(ex, 200, "OK");
	}

	/** The content of the first part of a multipart body; the body itself if it is not multipart. */
	static byte[] firstPart(byte[] body) {
		if (body.length < 2 || body[0] != '-' || body[1] != '-') return body;
		int lineEnd = indexOf(body, "\r\n".getBytes(), 0);
		if (lineEnd < 0) return body;
		byte[] delimiter = ("\r\n" + new String(body, 0, lineEnd, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, "\r\n\r\n".getBytes(), lineEnd);
		if (start < 0) return body;
		start += 4;
		int end = indexOf(body, delimiter, start);
		if (end < 0) end = body.length;
		byte[] part = new byte[end - start];
		System.arraycopy(body, start, part, 0, part.length);
		return part;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8").replace("/", "_");
				}
			}
		}
		return "unknown";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void text(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private void log(String message) {
		System.out.println("[mdm stand-in] " + message);
	}
}
