// Stand-in for the app's own server, which can't be had here.
package org.melvoBex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server, at ApplicationContext.API: get.php answers the people of
 * stubs/data/people.json inside the box around the posted centre (lat, lng) that is degree wide,
 * getBalises.php the weather stations of balises.json inside it, getNumber.php the number of
 * people it holds, and version.txt the version text.
 */
public class AppServerStub implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = Stubs.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try {
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "get.php":
				Stubs.answer(exchange, 200, inside("people.json", form));
				break;
			case "getBalises.php":
				Stubs.answer(exchange, 200, inside("balises.json", form));
				break;
			case "getNumber.php":
				Stubs.answer(exchange, 200, new JSONArray(Stubs.read("people.json")).length() + "\n");
				break;
			case "version.txt":
				Stubs.answer(exchange, 200, Stubs.read("version.txt"));
				break;
			default:
				Stubs.answer(exchange, 404, "not found");
			}
		} catch (JSONException | RuntimeException e) {
			Stubs.answer(exchange, 400, e.toString());
		}
	}

	private static String inside(String file, Map<String, String> form) throws IOException, JSONException {
		double lat = Double.parseDouble(form.get("lat"));
		double lng = Double.parseDouble(form.get("lng"));
		double half = Double.parseDouble(form.get("degree")) / 2;
		JSONArray all = new JSONArray(Stubs.read(file));
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			if (Math.abs(item.getDouble("latitude") - lat) <= half && Math.abs(item.getDouble("longitude") - lng) <= half) {
				found.put(item);
			}
		}
		return found.toString();
	}
}
