/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP server on 127.0.0.1
 * holding users, friendships, plans, comments, places, deals, chats, notifications and
 * channels in memory. It checks the Basic auth that com.bridenia.mitmi.Connection sends
 * (URL-safe Base64) and answers each call with the JSON that the app's parsers read.
 * The calls live in one class an area (AccountApi, FriendsApi, PlansApi, PlacesApi,
 * ChatApi, FeedApi, ChannelsApi); this class holds the server, the routing, the request parsing and
 * the data shared by all areas.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

	/** The path roots the app's screens use before "/api/". */
	private static final String ROOTS = "(AppServer|server|Server|BrideniaServer|PlacesServer)";

	/** A call: answers a String (sent as it is), a JSONObject or JSONArray, or null (empty body). */
	public interface Handler {
		Object handle(Request request) throws Exception;
	}

	/** One request: its path groups, its parameters (query, form or multipart) and its files. */
	public static class Request {
		public String method;
		public String root;
		public String path;
		public Matcher match;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/** The user whose Basic auth came with the call, or null. */
		public JSONObject user;

		public String group(int i) {
			return match.group(i);
		}

		public String param(String name) {
			return params.get(name);
		}

		public String param(String name, String fallback) {
			String value = params.get(name);
			return value == null ? fallback : value;
		}
	}

	private static class Route {
		String method;
		Pattern pattern;
		boolean open;
		Handler handler;
	}

	private static Backend running;

	private final List<Route> routes = new ArrayList<Route>();
	private HttpServer server;
	private String baseUrl;
	private int port;
	private boolean offline;
	private int nextId = 1000;

	/** Every record the areas keep, by table name and id, in creation order. */
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<String, Map<String, JSONObject>>();
	/** Stored pictures by file name. */
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	public Backend() {
		AccountApi.register(this);
		FriendsApi.register(this);
		PlansApi.register(this);
		PlacesApi.register(this);
		ChatApi.register(this);
		FeedApi.register(this);
		ChannelsApi.register(this);
		routeRaw("GET", "/pictures/(.+)", true, new Handler() {
			public Object handle(Request request) {
				return pictures.get(request.group(1));
			}
		});
	}

	/** Starts the backend once in this JVM on 127.0.0.1 (port 0: any free port) and returns it. */
	public static synchronized Backend start(int port) throws IOException {
		if (running == null) {
			Backend backend = new Backend();
			backend.listen(port);
			running = backend;
		}
		return running;
	}

	/** Stops answering, as a device without a connection sees it (false), or answers again at the same address (true). */
	public void setOnline(boolean online) throws IOException {
		if (online == offline) {
			if (online) {
				listen(port);
			} else {
				server.stop(0);
			}
			offline = !online;
		}
	}

	/** The running backend, or null. */
	public static Backend get() {
		return running;
	}

	/** Starts the backend and prints its address: java standin.backend.Backend [port] */
	public static void main(String[] args) throws IOException {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in backend on " + backend.url());
	}

	private void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		this.port = server.getAddress().getPort();
		baseUrl = "http://127.0.0.1:" + this.port + "/";
	}

	public void stop() {
		server.stop(0);
		synchronized (Backend.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	/** The base URL, ending in "/": what Connection.SERVER_IP is set to. */
	public String url() {
		return baseUrl;
	}

	// ----------------------------------------------------------------- routes

	/** A call under /{root}/api/; path is a regex after "api/" (groups 1.. are its own). */
	public void route(String method, String path, Handler handler) {
		add(method, "/" + ROOTS + "/api/" + path, false, handler);
	}

	/** A call that needs no signed-in user (login, registration...). */
	public void routeOpen(String method, String path, Handler handler) {
		add(method, "/" + ROOTS + "/api/" + path, true, handler);
	}

	/** A call on a whole path (no root), e.g. "/maps/api/geocode/json". */
	public void routeRaw(String method, String path, boolean open, Handler handler) {
		Route route = new Route();
		route.method = method;
		route.pattern = Pattern.compile(path);
		route.open = open;
		route.handler = handler;
		routes.add(route);
	}

	private void add(String method, String regex, boolean open, final Handler handler) {
		// Group 1 is the root: shift the caller's groups by one.
		routeRaw(method, regex, open, new Handler() {
			public Object handle(Request request) throws Exception {
				request.root = request.match.group(1);
				request.match = Pattern.compile(regex.substring(regex.indexOf("/api/") + 5))
						.matcher(request.path.substring(request.path.indexOf("/api/") + 5));
				request.match.matches();
				return handler.handle(request);
			}
		});
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().getRawPath();
			readParams(exchange, request);
			Route found = null;
			for (Route route : routes) {
				Matcher m = route.pattern.matcher(request.path);
				if (route.method.equals(request.method) && m.matches()) {
					found = route;
					request.match = m;
					break;
				}
			}
			Object result;
			synchronized (this) {
				request.user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
				if (found == null) {
					status = 404;
					result = null;
				} else if (!found.open && request.user == null) {
					status = 401;
					result = null;
				} else {
					result = found.handler.handle(request);
				}
			}
			if (result instanceof byte[]) {
				body = (byte[]) result;
				type = "image/jpeg";
			} else {
				body = result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The user of a Basic header ("Basic " + URL-safe Base64 of email:password), or null. */
	private JSONObject authenticate(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String pair;
		try {
			pair = new String(Base64.getUrlDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = pair.indexOf(':');
		if (colon < 0) {
			return null;
		}
		JSONObject user = userByEmail(pair.substring(0, colon));
		return user != null && user.optString("password").equals(pair.substring(colon + 1)) ? user : null;
	}

	// ------------------------------------------------------------ parameters

	private static void readParams(HttpExchange exchange, Request request) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, request.params);
		}
		byte[] body = readAll(exchange.getRequestBody());
		if (body.length == 0) {
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
			if (boundary.find()) {
				parseMultipart(body, boundary.group(1), request);
			}
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), request.params);
		}
	}

	private static void parseForm(String form, Map<String, String> into) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// Not URL-encoded (e.g. a raw '%'): keep it as sent.
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request request) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0 || partStart >= body.length) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			int contentEnd = next - 2;
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, contentEnd);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (headers.contains("filename=")) {
					request.files.put(name.group(1), content);
				} else {
					request.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------ shared data

	/** The records under key in a data file of the stand-in's (standin/backend in stubs/resources). */
	static JSONArray data(String name, String key) {
		try (InputStream in = Backend.class.getResourceAsStream(name)) {
			return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray(key);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** A new id, unique in this backend. */
	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** Seconds since the epoch, as the app's timestamps are. */
	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The records of a table by id, in creation order; made on first use. */
	public synchronized Map<String, JSONObject> table(String name) {
		Map<String, JSONObject> table = tables.get(name);
		if (table == null) {
			table = new LinkedHashMap<String, JSONObject>();
			tables.put(name, table);
		}
		return table;
	}

	/** Adds a record under a new id (written to its "id") and returns it. */
	public JSONObject insert(String table, JSONObject record) throws Exception {
		String id = newId();
		record.put("id", id);
		table(table).put(id, record);
		return record;
	}

	public JSONObject user(String id) {
		return id == null ? null : table("users").get(id);
	}

	public JSONObject userByEmail(String email) {
		for (JSONObject user : table("users").values()) {
			if (user.optString("email").equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** Keeps a picture sent as a file part and answers its URL. */
	public String savePicture(byte[] data) {
		String name = newId() + ".jpg";
		pictures.put(name, data);
		return baseUrl + "pictures/" + name;
	}

	/** A JSON array of the given records. */
	public static JSONArray array(Iterable<JSONObject> records) {
		JSONArray array = new JSONArray();
		for (JSONObject record : records) {
			array.put(record);
		}
		return array;
	}
}
