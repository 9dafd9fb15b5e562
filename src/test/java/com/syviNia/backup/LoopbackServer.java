package com.syviNia.backup;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test HTTP server on loopback: serves the bodies put under a path, answers 404 otherwise, and keeps each upload. */
public class LoopbackServer implements AutoCloseable {

	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	/** Paths answered with 500. */
	public final java.util.Set<String> failing = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public LoopbackServer(int port) throws IOException {
		this("127.0.0.1", port);
	}

	/** On a loopback address of the test's own, where the code fixes the port. */
	public LoopbackServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) {
				body = files.get(path);
			} else {
				uploads.put(path, readAll(ex.getRequestBody()));
				body = new byte[0];
			}
			if (failing.contains(path)) {
				ex.sendResponseHeaders(500, -1);
			} else if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else if ("HEAD".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				ex.sendResponseHeaders(200, -1);
			} else {
				ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
