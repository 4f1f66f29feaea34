// Stand-in for Twitter, a sign-in service that can't be had here.
package org.melvoBex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A plain stand-in for Twitter, a sign-in service that can't be had here. It answers the calls that
 * twitter4j makes: oauth/request_token; oauth/authenticate, the login page, which signs in the
 * account of stubs/data/twitter.json and sends the browser on to the app's callback with a
 * verifier; oauth/access_token, which trades the verifier for a token that starts with the
 * account's id; account/verify_credentials.json and users/show.json; statuses/update.json, whose
 * statuses it keeps; and users/profile_image/NAME, the avatar stubs/data/avatar.png.
 */
public class TwitterStub implements HttpHandler {
	public final List<String> statuses = new ArrayList<String>();
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.indexOf('/', 1) + 1);
		Map<String, String> args = Stubs.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				+ "&" + exchange.getRequestURI().getRawQuery());
		// Twitter rejects a request whose OAuth signature does not check out, with a 401; this
		// stub never checks signatures, nonces or timestamps and only takes oauth_token and the
		// other fields from the Authorization header.
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			args.putAll(Stubs.form(authorization.replaceFirst("^OAuth ", "").replace("\"", "").replaceAll(",\\s*", "&")));
		}
		try {
			JSONObject account = new JSONObject(Stubs.read("twitter.json"));
			String token = args.get("oauth_token");
			if (call.equals("oauth/request_token")) {
				token = Stubs.token();
				callbacks.put(token, args.get("oauth_callback"));
				Stubs.answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + Stubs.token()
						+ "&oauth_callback_confirmed=true");
			} else if (call.equals("oauth/authenticate") && callbacks.containsKey(token)) {
				String verifier = Stubs.token();
				verifiers.put(token, verifier);
				exchange.getResponseHeaders().set("Location", callbacks.remove(token) + "?oauth_token=" + token
						+ "&oauth_verifier=" + verifier);
				Stubs.answer(exchange, 302, "");
			} else if (call.equals("oauth/access_token") && verifiers.containsKey(token)
					&& verifiers.remove(token).equals(args.get("oauth_verifier"))) {
				Stubs.answer(exchange, 200, "oauth_token=" + account.getLong("id") + "-" + Stubs.token()
						+ "&oauth_token_secret=" + Stubs.token() + "&user_id=" + account.getLong("id")
						+ "&screen_name=" + account.getString("screen_name"));
			} else if (call.equals("1.1/users/profile_image/" + account.getString("screen_name"))) {
				Stubs.answer(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs", "data", "avatar.png")));
			} else if (token == null || !token.startsWith(account.getLong("id") + "-")) {
				Stubs.answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			} else if (call.equals("1.1/account/verify_credentials.json")
					|| call.equals("1.1/users/show.json") && account.getString("screen_name").equals(args.get("screen_name"))) {
				Stubs.answer(exchange, 200, account.toString());
			} else if (call.equals("1.1/statuses/update.json") && args.containsKey("status")) {
				// Twitter refuses a status that repeats a recent one; this stub keeps duplicates
				// and gives each status the id of its place in statuses.
				statuses.add(args.get("status"));
				Stubs.answer(exchange, 200, new JSONObject().put("id", statuses.size()).put("text", args.get("status"))
						.put("user", account).toString());
			} else {
				Stubs.answer(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			}
		} catch (Exception e) {
			Stubs.answer(exchange, 400, e.toString());
		}
	}
}
