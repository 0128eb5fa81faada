// Stand-in for the beacon SDK's web API (a server); part of stubs/, not of the app.
// A small HTTP server on 127.0.0.1 that answers the URLs BeaconConfig builds, computing each answer
// from the request and the data in api-data.json, and keeping what it is sent (tokens, logs).
package stub.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves each request in handle while holding this object's lock: it records the request with key
 * values masked, sends terms_of_use to an HTML page and other POSTs under the prefix to answer,
 * which wraps results as status OK with data or status NG with a message. auth_apikey hands out
 * one rising sequence of device ids shared by all keys. Most other calls pass refusal first, so
 * the device must already be registered for the same key. Each new uuid, major, minor and address
 * found by a wildcard lookup gets a new id and then appears in get_monitoring_beacons.
 * get_notified_contents reads contents ids back from earlier send_logs bodies.
 */
public final class WebApiStub {
	private static final String PREFIX = "/bbsdkapi/v1/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final JsonObject data;
	private final HttpServer server;
	/** device id → the API key it was registered for; ids start at 1 and grow. */
	private final Map<Long, String> deviceKeys = new HashMap<>();
	private long lastDevice;
	/** "UUID|major|minor|address" → beacon id given to that wildcard-matched beacon. */
	private final Map<String, Long> assignedIds = new HashMap<>();
	private final JsonArray assignedBeacons = new JsonArray();
	private long nextBeaconId;
	private final Map<Long, List<String>> tokens = new HashMap<>();
	private final Map<Long, List<String>> logs = new HashMap<>();
	private final List<String> requests = new ArrayList<>();

	private WebApiStub(JsonObject data) throws IOException {
		this.data = data;
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Loads api-data.json (class path, else stubs/api-data.json), starts the server and points "bb.api.base" at it. */
	public static WebApiStub start() {
		try (InputStream in = open()) {
			JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			WebApiStub stub = new WebApiStub(data);
			System.setProperty("bb.api.base", "http://127.0.0.1:" + stub.server.getAddress().getPort());
			return stub;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static InputStream open() throws IOException {
		InputStream in = WebApiStub.class.getResourceAsStream("/api-data.json");
		return in != null ? in : Files.newInputStream(Path.of("stubs", "api-data.json"));
	}

	/** Forgets every device, assigned beacon, token, log and request: back to the data file's state. */
	public synchronized void reset() {
		deviceKeys.clear();
		lastDevice = 0;
		assignedIds.clear();
		assignedBeacons.asList().clear();
		nextBeaconId = 0;
		for (String list : new String[]{"beacons", "wildcard_beacons"}) {
			for (JsonElement b : data.getAsJsonArray(list)) {
				nextBeaconId = Math.max(nextBeaconId, b.getAsJsonObject().get("id").getAsLong());
			}
		}
		nextBeaconId++;
		tokens.clear();
		logs.clear();
		requests.clear();
	}

	public synchronized List<String> tokens(long deviceId) {
		return new ArrayList<>(tokens.getOrDefault(deviceId, List.of()));
	}

	/** The raw JSON bodies send_logs received from the device. */
	public synchronized List<String> logs(long deviceId) {
		return new ArrayList<>(logs.getOrDefault(deviceId, List.of()));
	}

	/** The newest device id registered for the key, 0 if none. */
	public synchronized long newestDevice(String key) {
		long newest = 0;
		for (Map.Entry<Long, String> e : deviceKeys.entrySet()) {
			if (e.getValue().equals(key)) newest = Math.max(newest, e.getKey());
		}
		return newest;
	}

	/** One line per request: path and body, API key values shown as ***. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String type = "application/json; charset=utf-8";
		String out;
		synchronized (this) {
			requests.add(mask(path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body)));
			try {
				if (path.equals(PREFIX + "terms_of_use")) {
					if (knownKey(form(query).get("key"))) {
						type = "text/html; charset=utf-8";
						out = termsPage();
					} else {
						code = 403;
						type = "text/plain; charset=utf-8";
						out = "Unknown API key.";
					}
				} else if (!path.startsWith(PREFIX)) {
					code = 404;
					out = GSON.toJson(ng("Unknown URL."));
				} else if (!"POST".equals(ex.getRequestMethod())) {
					code = 405;
					out = GSON.toJson(ng("POST only."));
				} else {
					out = GSON.toJson(answer(path.substring(PREFIX.length()), body));
				}
			} catch (RuntimeException e) {
				code = 400;
				out = GSON.toJson(ng("Bad request: " + e.getMessage()));
			}
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JsonObject answer(String name, String body) {
		if (name.equals("send_logs")) {
			JsonObject in = JsonParser.parseString(body).getAsJsonObject();
			String key = in.has("key") ? in.get("key").getAsString() : null;
			String device = in.has("userdevice_id") ? in.get("userdevice_id").getAsString() : null;
			String refusal = refusal(key, device);
			if (refusal != null) return ng(refusal);
			logs.computeIfAbsent(num(device, 0), d -> new ArrayList<>()).add(body);
			return ok(null);
		}
		Map<String, String> f = form(body);
		String key = f.get("key");
		switch (name) {
			case "auth_apikey": {
				if (!knownKey(key)) return ng("Unknown API key.");
				deviceKeys.put(++lastDevice, key);
				JsonObject d = new JsonObject();
				d.addProperty("user_id", lastDevice);
				return ok(d);
			}
			case "get_status": {
				if (!knownKey(key)) return ng("Unknown API key.");
				JsonObject d = new JsonObject();
				d.addProperty("user_id", newestDevice(key));
				for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("status").entrySet()) {
					d.add(e.getKey(), e.getValue().deepCopy());
				}
				d.add("holidays", data.get("holidays").deepCopy());
				return ok(d);
			}
			case "get_monitoring_beacons": {
				String refusal = refusal(key, f.get("userdevice_id"));
				if (refusal != null) return ng(refusal);
				JsonArray beacons = data.getAsJsonArray("beacons").deepCopy();
				beacons.addAll(data.getAsJsonArray("wildcard_beacons").deepCopy());
				beacons.addAll(assignedBeacons.deepCopy());
				JsonObject d = new JsonObject();
				d.add("beacons", beacons);
				for (String list : new String[]{"geofences", "groups", "user_groups", "contents"}) {
					d.add(list, data.get(list).deepCopy());
				}
				return ok(d);
			}
			case "get_wildcard_beaconinfo":
				return wildcard(f);
			case "register_device_token": {
				String refusal = refusal(key, f.get("userdevice_id"));
				if (refusal != null) return ng(refusal);
				String token = f.get("token");
				if (token == null || token.isEmpty()) return ng("No token.");
				tokens.computeIfAbsent(num(f.get("userdevice_id"), 0), d -> new ArrayList<>()).add(token);
				return ok(null);
			}
			case "get_notified_contents":
				return notified(f);
			default:
				return ng("Unknown URL.");
		}
	}

	/** Finds the wildcard row for uuid (ignoring case and dashes) and major, and gives the beacon an id. */
	private JsonObject wildcard(Map<String, String> f) {
		String refusal = refusal(f.get("key"), f.get("userdevice_id"));
		if (refusal != null) return ng(refusal);
		String uuid = f.getOrDefault("uuid", "");
		long major = num(f.get("major"), 0);
		long minor = num(f.get("minor"), 0);
		String address = f.getOrDefault("address", "");
		JsonObject row = null;
		for (JsonElement e : data.getAsJsonArray("wildcard_beacons")) {
			JsonObject w = e.getAsJsonObject();
			boolean anyMajor = !w.has("major") || w.get("major").isJsonNull();
			if (plain(w.get("uuid").getAsString()).equals(plain(uuid)) && (anyMajor || w.get("major").getAsLong() == major)) {
				row = w;
				break;
			}
		}
		if (row == null) return ng("No wildcard beacon.");
		double lat = dbl(f.get("lat"), row.get("latitude").getAsDouble());
		double lng = dbl(f.get("lng"), row.get("longitude").getAsDouble());
		String four = plain(uuid) + "|" + major + "|" + minor + "|" + address;
		Long id = assignedIds.get(four);
		if (id == null) {
			id = nextBeaconId++;
			assignedIds.put(four, id);
			JsonObject b = row.deepCopy();
			b.addProperty("id", id);
			b.addProperty("wildcard_id", 0);
			b.addProperty("uuid", uuid);
			b.addProperty("major", major);
			b.addProperty("minor", minor);
			b.addProperty("address", address);
			b.addProperty("latitude", lat);
			b.addProperty("longitude", lng);
			assignedBeacons.add(b);
		}
		Set<String> groupIds = ids(row.get("group_ids").getAsString());
		JsonArray groups = new JsonArray();
		JsonArray userGroups = new JsonArray();
		Set<String> contentIds = new LinkedHashSet<>();
		Set<String> userGroupIds = new LinkedHashSet<>();
		for (JsonElement e : data.getAsJsonArray("groups")) {
			JsonObject g = e.getAsJsonObject();
			if (!groupIds.contains(g.get("id").getAsString())) continue;
			groups.add(g.deepCopy());
			contentIds.addAll(ids(g.get("content_ids").getAsString()));
			userGroupIds.addAll(ids(g.get("user_group_ids").getAsString()));
		}
		for (JsonElement e : data.getAsJsonArray("user_groups")) {
			JsonObject u = e.getAsJsonObject();
			if (userGroupIds.contains(u.get("id").getAsString()) || groupIds.contains(u.get("group_id").getAsString())) {
				userGroups.add(u.deepCopy());
				contentIds.addAll(ids(u.get("content_ids").getAsString()));
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("beacon_id", id);
		d.add("wildcard_id", row.get("wildcard_id").deepCopy());
		d.add("group_ids", row.get("group_ids").deepCopy());
		d.add("proximity", row.get("proximity").deepCopy());
		d.add("popup_ng", row.get("popup_ng").deepCopy());
		d.addProperty("latitude", lat);
		d.addProperty("longitude", lng);
		d.add("attributes_json", row.get("attributes_json").deepCopy());
		d.add("contents", contents(contentIds, 0, Integer.MAX_VALUE));
		d.add("user_groups", userGroups);
		d.add("beacon_groups", groups);
		return ok(d);
	}

	/** Pages the contents whose ids appear in the "contents" logs the device sent. */
	private JsonObject notified(Map<String, String> f) {
		String device = f.get("userdevice_id");
		String refusal = refusal(f.get("key"), device);
		if (refusal != null) return ng(refusal);
		Set<String> sent = new LinkedHashSet<>();
		for (String log : logs.getOrDefault(num(device, 0), List.of())) {
			JsonElement items = JsonParser.parseString(log).getAsJsonObject().get("contents");
			if (items == null || !items.isJsonArray()) continue;
			for (JsonElement item : items.getAsJsonArray()) {
				JsonElement cid = item.getAsJsonObject().get("contents_id");
				if (cid != null && !cid.isJsonNull()) sent.add(cid.getAsString());
			}
		}
		long page = Math.max(0, num(f.get("page"), 0));
		long size = num(f.get("page_size"), 0);
		JsonObject d = new JsonObject();
		// page_size 0 (the worker's default when none is given) means one page with everything
		d.add("contents", size > 0 ? contents(sent, page * size, size) : contents(sent, 0, Integer.MAX_VALUE));
		return ok(d);
	}

	/** The data's contents whose ids are in wanted, in wanted's order, skipping first and taking up to count. */
	private JsonArray contents(Set<String> wanted, long first, long count) {
		Map<String, JsonObject> byId = new LinkedHashMap<>();
		for (JsonElement e : data.getAsJsonArray("contents")) {
			byId.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
		JsonArray out = new JsonArray();
		long index = 0;
		for (String id : wanted) {
			JsonObject c = byId.get(id);
			if (c == null) continue;
			if (index++ >= first && out.size() < count) out.add(c.deepCopy());
		}
		return out;
	}

	private String termsPage() {
		JsonObject terms = data.getAsJsonObject("terms");
		String title = escape(terms.get("title").getAsString());
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>\n");
		int n = 0;
		for (JsonElement article : terms.getAsJsonArray("articles")) {
			sb.append("<h2>第").append(++n).append("条</h2>\n<p>").append(escape(article.getAsString())).append("</p>\n");
		}
		return sb.append("</body></html>\n").toString();
	}

	/** null when key is known and device is one of its devices, else the refusal message. */
	private String refusal(String key, String device) {
		if (!knownKey(key)) return "Unknown API key.";
		long id = num(device, 0);
		if (id == 0 || !key.equals(deviceKeys.get(id))) return "Unknown device id.";
		return null;
	}

	private boolean knownKey(String key) {
		for (JsonElement k : data.getAsJsonArray("api_keys")) {
			if (k.getAsString().equals(key)) return true;
		}
		return false;
	}

	private static JsonObject ok(JsonObject d) {
		JsonObject o = new JsonObject();
		o.addProperty("status", "OK");
		if (d != null) o.add("data", d);
		return o;
	}

	private static JsonObject ng(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", "NG");
		o.addProperty("message", message);
		return o;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static Set<String> ids(String list) {
		Set<String> s = new LinkedHashSet<>();
		for (String id : list.split(",")) {
			if (!id.trim().isEmpty()) s.add(id.trim());
		}
		return s;
	}

	private static String plain(String uuid) {
		return uuid.replace("-", "").toUpperCase();
	}

	private static long num(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dbl(String s, double def) {
		try {
			return s == null ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String mask(String line) {
		return line.replaceAll("((?:^|[?&\\s])key=)[^&\\s]*", "$1***")
				.replaceAll("(\"key\"\\s*:\\s*)\"[^\"]*\"", "$1\"***\"");
	}
}
