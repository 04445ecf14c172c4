/*
 * Tests VHttpPlugin against a LocalServer. It covers choosing GET or POST, sending headers and
 * params, mapping server errors, refused connections and timeouts to status codes, and dropping a
 * request whose headers are not JSON. request() starts a call and idles the main looper until the
 * state leaves 0, the pending value.
 */
package com.renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renralia.start.Host;
import com.renralia.start.LocalServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

public class VHttpPluginTest extends GameTestBase {
	private final LocalServer server = new LocalServer();

	public VHttpPluginTest() throws Exception {}

	@After
	public void stopServer() {
		server.close();
	}

	private VHttpPlugin request(String url, int timeout, String headers, String params) throws InterruptedException {
		VHttpPlugin plugin = new VHttpPlugin();
		plugin.vhttpRequest(url, timeout, headers, params);
		Host.waitFor(() -> plugin.vhttpGetState() != 0);
		return plugin;
	}

	@Test
	public void getSendsHeadersAndPostSendsParams() throws Exception {
		VHttpPlugin get = request(server.url("/echo"), 5, "{\"X-Game\":\"ropng\"}", "");
		assertEquals(200, get.vhttpGetState());
		assertEquals(1f, get.vhttpGetProgress(), 0f);
		assertEquals("GET ropng ", new String(get.vhttpGetResponse()));

		VHttpPlugin post = request(server.url("/echo"), 5, "", "{\"user\":\"alice\",\"score\":\"42\"}");
		assertEquals(200, post.vhttpGetState());
		// /echo answers with "method header body". No X-Game header is sent here, so the parts are
		// POST, null and the body, and response[2] holds the params.
		String[] response = new String(post.vhttpGetResponse()).split(" ");
		assertEquals("POST", response[0]);
		// The params are compared as a set because their order in the body is not fixed:
		// "user=alice&score=42" and the reverse both pass.
		assertEquals(new HashSet<>(Arrays.asList("user=alice", "score=42")), new HashSet<>(Arrays.asList(response[2].split("&"))));
	}

	@Test
	public void failuresMapToStatusCodes() throws Exception {
		VHttpPlugin missing = request(server.url("/missing"), 5, "", "");
		assertEquals(404, missing.vhttpGetState());
		assertEquals("not found", new String(missing.vhttpGetResponse()));
		VHttpPlugin serverError = request(server.url("/status/500"), 5, "", "");
		assertEquals(500, serverError.vhttpGetState());
		assertEquals("status 500", new String(serverError.vhttpGetResponse()));

		int closedPort;
		// Takes a free port and closes it at once, so nothing listens there; the refused
		// connection maps to 404.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(404, request("http://127.0.0.1:" + closedPort + "/", 5, "", "").vhttpGetState());

		// This socket is bound but never accepts and never answers, so the one-second timeout runs
		// out and gives 408.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			VHttpPlugin timedOut = request("http://127.0.0.1:" + silent.getLocalPort() + "/", 1, "", "");
			assertEquals(408, timedOut.vhttpGetState());
		}
	}

	@Test
	public void malformedHeadersDropTheRequest() throws Exception {
		VHttpPlugin plugin = new VHttpPlugin();
		// The header string is not valid JSON, so the request is dropped: after one idle, the
		// state stays 0 and there is no response.
		plugin.vhttpRequest(server.url("/echo"), 5, "{not json", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, plugin.vhttpGetState());
		assertNull(plugin.vhttpGetResponse());
	}
}
