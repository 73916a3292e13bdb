// Stand-in for the messaging/presence/rooms/call-settings server (not a rebuild of it): the app's HTTP protocol on in-memory state.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * In-process HTTP stand-in for the app's server (JDK HttpServer, Gson). State is loaded from
 * standin-data.json at start and kept in memory: sessions, hub tokens, message queues, rooms,
 * attachments. Sign-in is a sign-in stand-in: a known user id, no password; its reply carries the branding.
 */
public final class StandInServer implements HttpHandler {
	private static final Gson GSON = new Gson();
	private static final String SSO = "BroadWorksSSO ";
	private static final List<String> SHOWN = Arrays.asList("userId", "language", "platform", "services", "authorization");
	private final HttpServer server;
	private final ExecutorService pool;
	private final String base;
	private final JsonObject config;
	private final JsonObject branding;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, String> byJid = new HashMap<>();
	private final Map<String, JsonObject> vcards = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, JsonArray> queues = new HashMap<>();
	private final Map<String, Map<String, JsonObject>> rooms = new HashMap<>();
	private final Map<String, Attachment> attachments = new HashMap<>();
	private final Map<String, Integer> hits = new HashMap<>();
	/** Headers of the request being answered. */
	private Headers headers;

	/** An uploaded file with its uploader and the JIDs allowed to fetch it. */
	private static final class Attachment {
		String type, owner;
		Set<String> allowed = new HashSet<>();
		byte[] data;
	}

	/** What a request is answered with. */
	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String location;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** Starts a server on the port (0 = a free one) with the state of the data file. */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** "http://localhost:&lt;port&gt;/". */
	public String url() {
		return base;
	}

	/** How many requests the path (e.g. "hub/token") has had: the server's request log. */
	public synchronized int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private StandInServer(int port) throws IOException {
		JsonObject data = load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("users").entrySet()) {
			JsonObject u = e.getValue().getAsJsonObject();
			users.put(e.getKey(), u);
			byJid.put(str(u, "impId").toLowerCase(), e.getKey());
			u.getAsJsonObject("presence").addProperty("jid", str(u, "impId"));
			queues.put(e.getKey(), new JsonArray());
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("vcards").entrySet()) {
			vcards.put(e.getKey().toLowerCase(), e.getValue().getAsJsonObject());
		}
		config = data.getAsJsonObject("config");
		// A relative call-settings URL is given out resolved against this server.
		config.addProperty("webCallSettingsUrl", URI.create(base).resolve(str(config, "webCallSettingsUrl")).toString());
		branding = data.getAsJsonObject("branding"); // given out with each sign-in, its logo path resolved like that URL
		JsonObject images = branding.getAsJsonObject("branding").getAsJsonObject("images");
		images.addProperty("src", URI.create(base).resolve(str(images, "src")).toString());
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("rooms").entrySet()) {
			for (JsonElement jid : e.getValue().getAsJsonArray()) {
				room(e.getKey()).put(jid.getAsString().toLowerCase(), participant(jid.getAsString()));
			}
		}
		long now = System.currentTimeMillis();
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("messages").entrySet()) {
			JsonArray seed = e.getValue().getAsJsonArray();
			for (int i = 0; i < seed.size(); i++) {
				JsonObject m = seed.get(i).getAsJsonObject();
				if (!m.has("createdTs")) {
					m.addProperty("createdTs", now - 60000L * (seed.size() - i)); // a minute apart, the last a minute ago
				}
				queues.get(e.getKey()).add(received(m));
			}
		}
		server.createContext("/", this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
	}

	/** The classpath resource /standin/standin-data.json, else stubs/standin/standin-data.json from the working dir. */
	private static JsonObject load() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("/standin/standin-data.json");
		if (in == null) {
			in = new FileInputStream("stubs/standin/standin-data.json");
		}
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return GSON.fromJson(r, JsonObject.class); // lenient: the leading comment is allowed
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String p : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			synchronized (this) {
				headers = ex.getRequestHeaders();
				r = route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1), q,
						ex.getRequestHeaders().getFirst("X-Session"), ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
		} catch (RuntimeException e) {
			r = text(400, String.valueOf(e));
		}
		if (r.type != null) {
			ex.getResponseHeaders().set("Content-Type", r.type);
		}
		if (r.location != null) {
			ex.getResponseHeaders().set("Location", r.location);
		}
		boolean hasBody = r.body != null && r.body.length > 0;
		ex.sendResponseHeaders(r.code, hasBody ? r.body.length : -1);
		if (hasBody) {
			ex.getResponseBody().write(r.body);
		}
		ex.close();
	}

	private Reply route(String method, String path, Map<String, String> q, String session, String type, byte[] body) {
		boolean post = "POST".equals(method), get = "GET".equals(method);
		hits.merge(path, 1, Integer::sum);
		if (path.startsWith("redirect/")) {
			Reply r = new Reply(Integer.parseInt(path.substring(9)), null, null);
			r.location = q.get("to");
			return r;
		}
		if (get && path.startsWith("logos/") && path.endsWith(".png")) {
			return new Reply(200, "image/png", logo(path.substring(6)));
		}
		if (post && (path.equals("signin") || path.equals("callsettings"))) {
			return path.equals("signin") ? signIn(obj(body)) : callSettings(obj(body));
		}
		if (post && path.equals("signout")) {
			sessions.remove(session);
			return json(200, new JsonObject());
		}
		String user = session == null ? null : sessions.get(session);
		if (user == null) {
			return text(401, "unknown or missing session");
		}
		String me = str(users.get(user), "impId");
		if (post && path.equals("hub/token")) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			return json(200, o("token", token));
		}
		if (post && path.equals("messages")) {
			return json(200, send(obj(body), me, user));
		}
		if (get && path.equals("messages")) {
			return json(200, queues.put(user, new JsonArray()));
		}
		if (get && path.equals("presence")) {
			String id = byJid.get(String.valueOf(q.get("jid")).toLowerCase());
			JsonArray list = new JsonArray();
			if (id != null) {
				list.add(users.get(id).get("presence"));
			}
			return json(200, o("users", list));
		}
		if (path.startsWith("rooms/room-")) {
			String id = path.substring(6), action = "";
			int slash = id.indexOf('/');
			if (slash >= 0) {
				action = id.substring(slash + 1);
				id = id.substring(0, slash);
			}
			if (post && action.equals("join")) {
				room(id).put(me.toLowerCase(), participant(me));
			} else if (post && action.equals("leave")) {
				room(id).remove(me.toLowerCase());
			} else if (!get || !action.isEmpty()) {
				return text(404, "not found");
			}
			return json(200, roomJson(id));
		}
		if (post && path.equals("attachments")) {
			Attachment a = new Attachment();
			a.type = type != null ? type : "application/octet-stream";
			a.owner = me.toLowerCase();
			a.data = body;
			for (String jid : String.valueOf(q.get("allowed")).split(",")) {
				a.allowed.add(jid.trim().toLowerCase());
			}
			String id = UUID.randomUUID().toString();
			attachments.put(id, a);
			return json(200, o("id", id, "url", base + "attachments/" + id));
		}
		if (get && path.startsWith("attachments/")) {
			Attachment a = attachments.get(path.substring(12));
			if (a == null) {
				return text(404, "no such attachment");
			}
			boolean allowed = a.owner.equals(me.toLowerCase()) || a.allowed.contains(me.toLowerCase());
			return allowed ? new Reply(200, a.type, a.data) : text(403, "not allowed");
		}
		return text(404, "not found");
	}

	private Reply signIn(JsonObject req) {
		String id = str(req, "userId");
		JsonObject u = id == null ? null : users.get(id);
		if (u == null) {
			return text(401, "unknown user");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, id);
		JsonObject r = u.deepCopy();
		r.addProperty("session", session);
		r.addProperty("userId", id);
		JsonObject cards = new JsonObject();
		addVCard(cards, str(u, "impId"));
		for (JsonElement c : u.getAsJsonArray("contacts")) {
			addVCard(cards, str(c.getAsJsonObject(), "impId"));
		}
		r.add("vcards", cards);
		r.add("config", config);
		r.add("branding", branding);
		return json(200, r);
	}

	private void addVCard(JsonObject cards, String jid) {
		JsonObject card = jid == null ? null : vcards.get(jid.toLowerCase());
		if (card != null) {
			cards.add(jid, card);
		}
	}

	/** 401 unless the authorization carries an issued hub token; else an HTML page of what was posted (parameters as JSON, so types show) and its headers. */
	private Reply callSettings(JsonObject p) {
		String auth = str(p, "authorization");
		if (auth == null || !auth.startsWith(SSO) || !tokens.containsKey(auth.substring(SSO.length()))) {
			return new Reply(401, "text/html; charset=utf-8", "<html><body><h1>Unauthorized</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Call Settings</title></head><body><h1>Call Settings</h1><dl>");
		for (String k : new String[]{"userId", "language", "platform"}) {
			h.append("<dt>").append(k).append("</dt><dd id=\"").append(k).append("\">").append(esc(str(p, k))).append("</dd>");
		}
		for (String k : new String[]{"X-BELRITO-PROTOCOL-VERSION", "User-Agent"}) {
			h.append("<dt>").append(k).append("</dt><dd id=\"").append(k).append("\">").append(esc(headers.getFirst(k))).append("</dd>");
		}
		h.append("</dl><h2>Services</h2><ul id=\"services\">");
		if (p.has("services")) {
			for (JsonElement e : p.getAsJsonArray("services")) {
				JsonObject s = e.getAsJsonObject();
				boolean visible = s.has("visible") && s.get("visible").getAsBoolean();
				h.append("<li>").append(esc(str(s, "name"))).append(visible ? " (visible)" : " (hidden)").append("</li>");
			}
		}
		h.append("</ul><h2>Parameters</h2><table id=\"parameters\">");
		for (Map.Entry<String, JsonElement> e : p.entrySet()) {
			if (!SHOWN.contains(e.getKey())) {
				JsonElement v = e.getValue();
				h.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(esc(v.toString()))
						.append("</td></tr>");
			}
		}
		h.append("</table></body></html>");
		return new Reply(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Queues a copy for each recipient (room participants, group members or `to`), never the sender. */
	private JsonObject send(JsonObject m, String me, String user) {
		if (str(m, "msgId") == null) {
			m.addProperty("msgId", UUID.randomUUID().toString());
		}
		if (str(m, "from") == null) {
			m.addProperty("from", me);
		}
		if (!m.has("createdTs")) {
			m.addProperty("createdTs", System.currentTimeMillis());
		}
		String to = str(m, "to"), type = String.valueOf(str(m, "type")).toLowerCase();
		boolean room = to != null && to.startsWith("room-"), group = type.startsWith("group") && m.has("members") && m.get("members").isJsonArray();
		Set<String> rcpt = new LinkedHashSet<>();
		if (room) {
			for (String jid : room(to).keySet()) {
				rcpt.add(byJid.get(jid));
			}
		} else if (group) {
			for (JsonElement e : m.getAsJsonArray("members")) {
				rcpt.add(byJid.get(String.valueOf(str(e.getAsJsonObject(), "jid")).toLowerCase()));
			}
		} else if (to != null) {
			rcpt.add(byJid.get(to.toLowerCase()));
		}
		rcpt.remove(null);
		rcpt.remove(user);
		for (String r : rcpt) {
			JsonObject c = received(m.deepCopy());
			if (room) {
				// As a room delivers it: from the room's address (its owner's JID), sent by the participant.
				if (str(c, "participant") == null) {
					c.addProperty("participant", str(m, "from"));
				}
				c.addProperty("from", to.substring(5));
			} else if (!group) {
				// One-to-one: the recipient's window and contact are the sender.
				c.addProperty("windowId", str(m, "from").toLowerCase());
				c.addProperty("contactId", str(m, "from"));
			}
			queues.get(r).add(c);
		}
		return o("msgId", str(m, "msgId"));
	}

	/** The recipient's copy: an id, not sent by them, unread, status sent (0). */
	private static JsonObject received(JsonObject m) {
		if (str(m, "msgId") == null) {
			m.addProperty("msgId", UUID.randomUUID().toString());
		}
		m.addProperty("isSender", false);
		m.addProperty("read", false);
		m.addProperty("status", 0);
		return m;
	}

	private Map<String, JsonObject> room(String id) {
		return rooms.computeIfAbsent(id.toLowerCase(), k -> new LinkedHashMap<>());
	}

	/** MUCParticipant JSON for a JID, named from the user record when known. */
	private JsonObject participant(String jid) {
		JsonObject u = users.getOrDefault(byJid.get(jid.toLowerCase()), new JsonObject());
		return o("jid", jid, "firstName", u.get("firstName"), "lastName", u.get("lastName"), "nickname", jid);
	}

	private JsonObject roomJson(String id) {
		JsonArray list = new JsonArray();
		for (JsonObject p : room(id).values()) {
			list.add(p);
		}
		return o("roomId", id, "owner", id.substring(5), "active", list.size() > 0, "participants", list,
				"guestJoinLink", base + "guest/" + id, "invitationLink", base + "invite/" + id);
	}

	/** A solid-colour PNG, 160x48 dp scaled by the density in the name; the colour comes from the name. */
	static byte[] logo(String file) {
		String name = file.substring(0, file.length() - 4);
		int dash = name.lastIndexOf('-'), b = Arrays.asList("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi").indexOf(name.substring(dash + 1));
		float scale = b < 0 ? 1f : new float[]{0.75f, 1f, 1.5f, 2f, 3f, 4f}[b];
		name = b < 0 ? name : name.substring(0, dash);
		int w = Math.round(160 * scale), h = Math.round(48 * scale), rgb = name.hashCode() & 0x7F7F7F;
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
			out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				d.write(raw);
			}
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A JSON object from key, value pairs (JsonElement, String, Boolean or null). */
	private static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	private static Reply json(int code, JsonElement body) {
		return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int code, String body) {
		return new Reply(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject obj(byte[] body) {
		JsonObject o = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
		return o != null ? o : new JsonObject();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
