package com.renralia.start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * The host's part: the game's server on 127.0.0.1. "/echo" answers with the request's method, its
 * X-Game header and its body; "/status/N" answers with status N; other paths answer with the file
 * put there, or 404.
 */
public class LocalServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public LocalServer() throws IOException {
		// Port 0 takes any free port; url reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves the lines gzipped, as a list for the integrity check. */
	public void putGzipLines(String path, String... lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		}
		files.put(path, bytes.toByteArray());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Looked up first, but "/echo" and "/status/" paths replace it, so files put at those
		// paths are never served.
		byte[] body = files.get(path);
		int status = 200;
		if (path.equals("/echo")) {
			try (InputStream in = exchange.getRequestBody()) {
				// A request without the X-Game header echoes "null" in its place.
				body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
						+ new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.startsWith("/status/")) {
			// 8 is the length of "/status/", so "/status/500" answers 500. A path that is not a
			// number there throws, and no response is sent.
			status = Integer.parseInt(path.substring(8));
			body = ("status " + status).getBytes(StandardCharsets.UTF_8);
		} else if (body == null) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		// A length of 0 would make the JDK server use chunked encoding; the bodies here are never
		// empty.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// A delay of 0 closes the server without waiting for exchanges still running.
		server.stop(0);
	}
}
