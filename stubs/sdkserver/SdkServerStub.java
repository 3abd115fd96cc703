/*
 * Reads five-field rows not starting with # from products.csv, then serves every path through one
 * handler on a free loopback port. Paths are answered under the object's lock; an unknown path
 * gives 404 and a JSONException 400, while refusals carry code 1 and msg.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the TV SDK's server (a game's billing and sign-in server, not rebuilt here): a
 * small HTTP server on loopback that answers NetHander's form posts with JSON, "code" 0 when it
 * took the request. It keeps devices, signed-in users, prop notices and orders in memory and
 * serves the product table in products.csv.
 */
public class SdkServerStub {
	public final Map<String, String> devices = new ConcurrentHashMap<>(); // mac -> device id
	public final Map<String, Long> signedIn = new ConcurrentHashMap<>(); // sdkUserId -> last seen
	public final List<String> propNotices = new CopyOnWriteArrayList<>(); // userId:code
	public final Map<String, String> orders = new ConcurrentHashMap<>(); // order code -> status
	private final Map<String, String[]> products = new LinkedHashMap<>();
	private int sequence = 0;
	private HttpServer server;

	/** Starts on a free loopback port and gives it. */
	public int start() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				SdkServerStub.class.getResourceAsStream("products.csv"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] row = line.split(",");
			if (!line.startsWith("#") && row.length == 5) {
				products.put(row[0], row);
			}
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				form.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
			}
		}
		int status = 200;
		String answer;
		try {
			JSONObject jo = answer(exchange.getRequestURI().getPath().substring(1), form,
					"http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
			answer = jo == null ? "not found" : jo.toString();
			status = jo == null ? 404 : 200;
		} catch (JSONException e) {
			answer = e.toString();
			status = 400;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized JSONObject answer(String path, Map<String, String> form, String base) throws JSONException {
		String session = form.get("sdkUserId");
		switch (path) {
		case "device":
			if (!devices.containsKey(form.get("mac"))) {
				devices.put(form.get("mac"), "tv" + (++sequence));
			}
			return ok().put("threeRdUserId", devices.get(form.get("mac")));
		case "login":
			if (session == null || session.isEmpty()) {
				return refuse("no sdkUserId");
			}
			signedIn.put(session, System.currentTimeMillis());
			return ok();
		case "config":
			JSONArray table = new JSONArray();
			for (String[] row : products.values()) {
				table.put(new JSONObject().put("productId", row[0]).put("threeRdProductId", row[1])
						.put("price", Integer.parseInt(row[2])).put("name", row[3]).put("info", row[4]));
			}
			return ok().put("products", table).put("notifyUrl", base + "result");
		case "order":
			if (!products.containsKey(form.get("productId"))) {
				return refuse("unknown product " + form.get("productId"));
			}
			String code = "T" + System.currentTimeMillis() + (++sequence);
			orders.put(code, "created");
			return ok().put("threeRdOrderCode", code);
		case "result":
			if (!orders.containsKey(form.get("threeRdOrderCode"))) {
				return refuse("unknown order");
			}
			String paid = "true".equals(form.get("payResult")) ? "paid" : "failed";
			orders.put(form.get("threeRdOrderCode"), paid);
			return ok().put("status", paid);
		case "status":
			JSONArray codes = new JSONArray(form.get("orders"));
			JSONArray states = new JSONArray();
			for (int i = 0; i < codes.length(); i++) {
				String state = orders.get(codes.getString(i));
				states.put(new JSONObject().put("orderCode", codes.getString(i))
						.put("status", state == null ? "unknown" : state));
			}
			return ok().put("orders", states);
		case "prop":
			propNotices.add(form.get("userId") + ":" + form.get("code"));
			return ok();
		case "heartbeat":
			if (signedIn.replace(session, System.currentTimeMillis()) == null) {
				return refuse("not signed in");
			}
			return ok();
		case "logout":
			return signedIn.remove(session) == null ? refuse("not signed in") : ok();
		default:
			return null;
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0);
	}

	private static JSONObject refuse(String why) throws JSONException {
		return new JSONObject().put("code", 1).put("msg", why);
	}
}
