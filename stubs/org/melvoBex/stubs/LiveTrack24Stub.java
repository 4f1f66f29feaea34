// Stand-in for LiveTrack24's API v2, which can't be had here.
package org.melvoBex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for LiveTrack24's API v2, at ApplicationContext.LT24_API, with the key, the secret, the
 * accounts and the users of stubs/data/lt24.json. Every call ends in /ak/KEY/vc/REPLY, and may
 * go on with /di/DEVICE/ut/TOKEN. REPLY is the first 16 hex digits of the HMAC-SHA256, under the
 * secret, of a question (qwe) that this server asked; each question is answered once. Every
 * answer asks the next question. A wrong or stale reply is answered with newqwe; a call outside a
 * logged-in session with reLogin; login/username/U/pass/P answers the session's token, ut; the
 * explore call 30/lat/LAT/lon/LON/radius/METRES/.../limit/N answers the userlist near that point.
 */
public class LiveTrack24Stub implements HttpHandler {
	/** The expected reply to each open question, with the session it was asked in. */
	private final Map<String, String> questions = new HashMap<String, String>();
	private final Set<String> sessions = new HashSet<String>();

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String[] parts = path.substring(path.indexOf("/op/") + 4).split("/");
		Map<String, String> args = new HashMap<String, String>();
		for (int i = 1; i + 1 < parts.length; i += 2) {
			args.put(parts[i], URLDecoder.decode(parts[i + 1], StandardCharsets.UTF_8));
		}
		try {
			JSONObject data = new JSONObject(Stubs.read("lt24.json"));
			JSONObject answer = new JSONObject();
			String session = args.get("ut");
			if (!data.getString("key").equals(args.get("ak"))) {
				answer.put("error", "unknown API key");
			} else if (!questions.containsKey(args.get("vc"))) {
				answer.put("newqwe", 1);
			} else {
				String askedIn = questions.remove(args.get("vc"));
				if (!sessions.contains(session)) {
					session = askedIn;
				}
				if (parts[0].equals("login")) {
					session = null;
					if (args.get("pass") != null && args.get("pass").equals(data.getJSONObject("accounts").optString(args.get("username"), null))) {
						session = Stubs.token();
						sessions.add(session);
						answer.put("ut", session);
					} else {
						answer.put("reLogin", 1);
					}
				} else if (!sessions.contains(session)) {
					answer.put("reLogin", 1);
				} else if (parts[0].equals("30")) {
					answer.put("userlist", near(data.getJSONArray("userlist"), args));
				} else {
					answer.put("error", "unknown call " + parts[0]);
				}
			}
			String question = Stubs.token();
			questions.put(reply(data.getString("secret"), question), session);
			answer.put("qwe", question);
			Stubs.answer(exchange, 200, answer.toString());
		} catch (Exception e) {
			Stubs.answer(exchange, 400, e.toString());
		}
	}

	static String reply(String secret, String question) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
		return HexFormat.of().formatHex(mac.doFinal(question.getBytes())).substring(0, 16);
	}

	private static JSONArray near(JSONArray users, Map<String, String> args) throws JSONException {
		double lat = Math.toRadians(Double.parseDouble(args.get("lat")));
		double lon = Math.toRadians(Double.parseDouble(args.get("lon")));
		JSONArray found = new JSONArray();
		for (int i = 0; i < users.length() && found.length() < Integer.parseInt(args.get("limit")); i++) {
			JSONObject user = users.getJSONObject(i);
			double userLat = Math.toRadians(user.getDouble("lat"));
			double cos = Math.sin(lat) * Math.sin(userLat)
					+ Math.cos(lat) * Math.cos(userLat) * Math.cos(Math.toRadians(user.getDouble("lon")) - lon);
			if (6371000 * Math.acos(Math.min(1, cos)) <= Double.parseDouble(args.get("radius"))) {
				found.put(user);
			}
		}
		return found;
	}
}
