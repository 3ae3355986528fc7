/*
 * Serves one folder's files over HTTP on the loopback address and counts the requests; start
 * launches it and stop shuts it down without delay.
 */
package com.tormeren.bts_kpop_piano;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's track host: a small HTTP server on this machine's loopback address that
 * serves the files of one folder (stubs/tracks) at http://localhost:PORT/NAME, and 404 for others.
 */
public final class TrackHost {
	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	private TrackHost(int port, File dir) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			File file = new File(dir, exchange.getRequestURI().getPath().substring(1));
			if (!file.isFile() || !file.getParentFile().equals(dir)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type",
					file.getName().endsWith(".html") ? "text/html" : "audio/x-wav");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static TrackHost start(int port, File dir) throws IOException {
		return new TrackHost(port, dir.getAbsoluteFile());
	}

	public int requests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}
}
