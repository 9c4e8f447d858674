package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.command;
import static com.Meldator.Sounds.Notification.Effects.Music.Ringtones.AndroidHost.extra;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A host and an HTTP server on 127.0.0.1: "missing*" answers 404, "*.html" is text/html, anything
 * else audio/mpeg, and "slow*" sends its second half only once gate opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	AndroidHost host;
	HttpServer server;
	/**
	 * A concurrent map is needed because the handler updates counts from server pool threads.
	 */
	final Map<String, Integer> requests = new ConcurrentHashMap<>();
	volatile String accept;
	/**
	 * A count of zero makes gate.await return at once, so slow responses flow freely unless a test
	 * installs a closed latch.
	 */
	volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		// Port 0 lets the system pick a free port; url() reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// The name is the request path without its leading slash, e.g. "/a.mp3" becomes
			// "a.mp3".
			String name = exchange.getRequestURI().getPath().substring(1);
			requests.merge(name, 1, Integer::sum);
			accept = exchange.getRequestHeaders().getFirst("Accept");
			byte[] body = content(name);
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(name.startsWith("missing") ? 404 : 200, name.startsWith("missing") ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Flushing after the first half lets the client receive partial data while the
				// rest is held.
				out.write(body, 0, body.length / 2);
				out.flush();
				if (name.startsWith("slow")) {
					// The ten-second cap keeps a test that never opens the gate from hanging the
					// server thread forever.
					gate.await(10, TimeUnit.SECONDS);
				}
				// The remainder is body.length minus half, so odd lengths are covered: 9 bytes go
				// out as 4 then 5.
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		host.close();
		server.stop(0);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	static byte[] content(String name) {
		// Content depends only on the name, e.g. "a.mp3" gives 15000 bytes, so tests can recompute
		// it and compare with the saved file.
		return name.repeat(3000).getBytes();
	}

	Intent download(String name) {
		return command("DOWNLOAD").putExtra(extra("FROM_URI"), url(name));
	}

	/**
	 * Downloads the named files and awaits their DOWNLOADED broadcasts.
	 */
	void downloadAll(String... names) throws InterruptedException {
		for (String name : names) {
			host.send(download(name));
		}
		host.await("DOWNLOADED", names.length);
	}
}
