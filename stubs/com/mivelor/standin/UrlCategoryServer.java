// Stand-in for the URL-categorisation server (not the real thing): speaks the SDK protocol on loopback.
package com.mivelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not the real thing: a small replacement for the URL-categorisation center
 * (webres%d.mcw.ctmail.com) that the com.mivelor.sdk client talks to. It speaks the SDK's own
 * wire protocol as the SDK's classes write and read it:
 * <ul>
 * <li>POST /SpamResolverNG/SpamResolverNG.dll?DoNewRequest with a key request (item 4): the
 * licence key is refused (HTTP 403), whatever it is: this is a licence server and grants nothing;</li>
 * <li>the same POST with a classify request (item 22): looks the key (registrable domain) up in
 * the domain table and answers its category ids as groups.</li>
 * </ul>
 * Data comes from a directory (default stubs/urlcat): domains.txt ("domain id[,id]" lines).
 * It listens on the address its host name resolves to; the JVM host file stubs/urlcat/hosts
 * (-Djdk.net.hosts.file) points the SDK's center names at a loopback address of this machine.
 * Start: java -Djdk.net.hosts.file=stubs/urlcat/hosts -cp target/classes
 *        com.mivelor.standin.UrlCategoryServer [dataDir] [host] [port]
 */
public final class UrlCategoryServer {

	private static final int PROTOCOL_ID = 279;
	private static final int MAGIC = 0x87654321;

	private final Map<String, int[]> domains = new LinkedHashMap<String, int[]>();
	private HttpServer server;

	public UrlCategoryServer(File dataDir) throws IOException {
		for (String line : Files.readAllLines(new File(dataDir, "domains.txt").toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\s+");
			String[] ids = parts[1].split(",");
			int[] cats = new int[ids.length];
			for (int i = 0; i < ids.length; i++)
				cats[i] = Integer.parseInt(ids[i].trim());
			domains.put(parts[0].toLowerCase(), cats);
		}
	}

	public void start(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 50);
		// threaded: the SDK's center probe opens sockets it never closes
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "url-category-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/SpamResolverNG/SpamResolverNG.dll")) {
				body = answer(new DataInputStream(ex.getRequestBody()));
			} else {
				send(ex, 404, new byte[0]);
				return;
			}
			send(ex, 200, body);
		} catch (SecurityException e) {
			send(ex, 403, new byte[0]);
		} catch (IOException | RuntimeException e) {
			send(ex, 400, new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	/** Reads the request envelope and items, and writes the matching response. */
	private byte[] answer(DataInputStream in) throws IOException {
		if (in.readUnsignedShort() != PROTOCOL_ID || in.readInt() != MAGIC)
			throw new IOException("not a request");
		in.readByte(); // version
		in.readInt(); // request id
		readShortString(in); // client name (session key)
		readShortString(in); // client version

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		int type;
		while ((type = in.readUnsignedByte()) != 0) {
			switch (type) {
			case 4: // key request: licence key, local ip; refused, whatever the key
				throw new SecurityException("licence key refused");
			case 3: // empty item
				break;
			case 22: // classify request: hash, key, raw url, level, flagged
				readShortString(in);
				String key = readShortString(in);
				int len = in.readInt();
				byte[] raw = new byte[len];
				in.readFully(raw);
				in.readInt();
				in.readByte();
				writeClassify(out, key);
				break;
			default:
				throw new IOException("unknown item " + type);
			}
		}
		out.close();
		return bos.toByteArray();
	}

	private void writeClassify(DataOutputStream out, String key) throws IOException {
		int[] cats = lookup(key);
		out.writeByte(1); // complete family
		out.writeShort(0); // client priority
		out.writeInt(0); // children
		out.writeInt(0); // rules
		out.writeByte(cats.length);
		for (int c : cats)
			out.writeShort(c);
		writeString(out, key); // the SDK caches the answer under this name
		out.writeInt(0); // priority
		out.writeInt(0); // flags
	}

	/** Categories of the key: the key itself, else its host, else its parent domains. */
	int[] lookup(String key) {
		String host = key.toLowerCase();
		int scheme = host.indexOf("://");
		if (scheme != -1)
			host = host.substring(scheme + 3);
		int slash = host.indexOf('/');
		if (slash != -1)
			host = host.substring(0, slash);
		while (host.length() > 0) {
			int[] cats = domains.get(host);
			if (cats != null)
				return cats;
			int dot = host.indexOf('.');
			if (dot == -1)
				break;
			host = host.substring(dot + 1);
		}
		return new int[0];
	}

	private static String readShortString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) ((b[i] & 0xFF) >> 1);
		return new String(b, StandardCharsets.US_ASCII);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		out.writeShort(b.length);
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (b[i] << 1);
		out.write(b);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/urlcat");
		String host = args.length > 1 ? args[1] : "webres1.mcw.ctmail.com";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		UrlCategoryServer s = new UrlCategoryServer(dir);
		s.start(host, port);
		System.out.println("URL category stand-in listening on " + s.server.getAddress());
	}
}
