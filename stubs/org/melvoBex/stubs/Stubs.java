// Stand-in: starts the stand-ins of stubs/ for the tests and the start example.
package org.melvoBex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Starts the stand-ins of stubs/ on one HTTP server on this machine's loopback address and points
 * the app and twitter4j at them through their settings (system properties): AppServerStub for the
 * app's own server, LiveTrack24Stub for LiveTrack24's API v2, TwitterStub for Twitter. They answer
 * from the data files in stubs/data.
 */
public class Stubs {
	public static TwitterStub twitter;
	private static HttpServer server;
	private static final SecureRandom random = new SecureRandom();

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		twitter = new TwitterStub();
		server.createContext("/api/", new AppServerStub());
		server.createContext("/lt24/", new LiveTrack24Stub());
		server.createContext("/twitter/", twitter);
		server.start();
		System.setProperty("melvobex.api", base + "/api/");
		System.setProperty("melvobex.lt24", base + "/lt24/api/v2/op/");
		System.setProperty("twitter4j.restBaseURL", base + "/twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/twitter/oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "/twitter/oauth/authenticate");
	}

	static String read(String name) throws IOException {
		return Files.readString(Path.of("stubs", "data", name));
	}

	/** The fields of an application/x-www-form-urlencoded text. */
	static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
						URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static String token() {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
