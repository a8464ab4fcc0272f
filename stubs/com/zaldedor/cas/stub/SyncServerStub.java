/*
 * Requests are answered one at a time: handle is synchronized, as are the row and setting methods,
 * so all state shares one lock. answer checks in this order: /ping, provisioning, the Smopa-ApiKey
 * device and token, the licence url, GET, then writes. A write whose SMOPA-TRID is already logged
 * is refused with 409. A Refusal becomes its status and message, any other exception a 500, and a
 * non-empty body is gzipped when Accept-Encoding names gzip. A Refusal met while storing a write
 * is logged with status 3, a duplicate POST returns the stored row with status 9, and other writes
 * get 2.
 */
package com.zaldedor.cas.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the sync server, answering the REST calls the library makes. It runs in-process
 * on the JDK's HTTP server at 127.0.0.1 on a free port; the device is pointed at it with SConf
 * SYNC_PRIMARY_SERVER_IP = getAddress() and plain http.
 *
 * Each table's rows are kept in memory under the url cas_synctable gives for it. A POST
 * ("content=" + JSON) adds a row and gives it a server id when it has none; PUT url/serverId
 * merges the bare JSON into that row; GET lists the rows changed since the device's SMOPA-LastSync
 * (the users, blacklists and software versions always whole), filtered by the query's fields and
 * paged by page=N. Every write that carries SMOPA-TRID is logged for /core/transactionlog. The
 * device must have uploaded its keys (PUT /device/provision/deviceId with the pin of addDevice)
 * before anything but /ping; the device id and user token come from Smopa-ApiKey "token:deviceId".
 * The licence url never hands out a licence.
 */
public class SyncServerStub {

	public static final String USERS = "/core/user";
	public static final String BLACKLISTED_USERS = "/core/blacklisteduser";
	public static final String BLACKLISTED_DEVICES = "/core/blacklisteddevice";
	public static final String SOFTWARE_VERSIONS = "/core/softwareversion";
	public static final String CONFIGURATION = "/core/configuration";
	public static final String TRANSACTION_LOG = "/core/transactionlog";
	public static final String LICENSE = "/core/license";
	public static final String PROVISION = "/device/provision";

	/** The device compares these lists whole (a missing entry means removed). */
	private static final List<String> WHOLE_LISTS = Arrays.asList(USERS, BLACKLISTED_USERS,
			BLACKLISTED_DEVICES, SOFTWARE_VERSIONS);

	private static class Row {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		long changed;
		String device;
	}

	private static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final Map<String, Map<String, Row>> tables = new LinkedHashMap<String, Map<String, Row>>();
	private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final PublicKey serverPublicKey;
	private int nextId = 1;
	private int pageSize = 100;
	private TimeZone timeZone = TimeZone.getDefault();
	private long clockOffset;
	private HttpServer server;

	public SyncServerStub() throws NoSuchAlgorithmException {
		serverPublicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
	}

	public SyncServerStub start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for SYNC_PRIMARY_SERVER_IP. */
	public String getAddress() {
		return "localhost:" + getPort();
	}

	/** A device the server knows; it provisions with this id (CasApiSetting 2) and pin (17). */
	public synchronized void addDevice(String deviceId, String pin) {
		Map<String, String> device = new HashMap<String, String>();
		device.put("pin", pin);
		devices.put(deviceId, device);
	}

	/** pin, the uploaded public_key_openssl / public_key_openssh and "confirmed", or null. */
	public synchronized Map<String, String> getDevice(String deviceId) {
		Map<String, String> device = devices.get(deviceId);
		return device == null ? null : new HashMap<String, String>(device);
	}

	/** Adds a row, or merges into the row with the same server id; either counts as changed now. */
	public synchronized String putRow(String url, Map<String, String> values) {
		return store(url, values, null).values.get(idKey(url));
	}

	public synchronized void removeRow(String url, String serverId) {
		table(url).remove(serverId);
	}

	public synchronized List<Map<String, String>> getRows(String url) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Row row : table(url).values()) {
			rows.add(new LinkedHashMap<String, String>(row.values));
		}
		return rows;
	}

	/** A file served to GET path, e.g. the url of a software version. */
	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
	}

	public synchronized void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public synchronized void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/** The server's clock runs this many milliseconds ahead of the machine's. */
	public synchronized void setClockOffset(long millis) {
		this.clockOffset = millis;
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] body;
		try {
			body = answer(ex);
		} catch (Refusal r) {
			status = r.status;
			body = r.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (encoding != null && encoding.contains("gzip") && body.length > 0) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(body);
			gzip.close();
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private byte[] answer(HttpExchange ex) throws Refusal, IOException, JSONException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (path.equals("/ping")) {
			return new byte[0];
		}
		if (method.equals("PUT") && path.startsWith(PROVISION + "/")) {
			return text(provision(path.substring(PROVISION.length() + 1), readJson(ex, false)));
		}

		String apiKey = ex.getRequestHeaders().getFirst("Smopa-ApiKey");
		int colon = apiKey == null ? -1 : apiKey.lastIndexOf(':');
		String token = colon < 0 ? null : apiKey.substring(0, colon);
		String deviceId = colon < 0 ? null : apiKey.substring(colon + 1);
		Map<String, String> device = devices.get(deviceId);
		if (device == null || device.get("public_key_openssl") == null) {
			throw new Refusal(403, "This device is not properly provisioned");
		}
		// A user's token must belong to a user the server still has; "null" is a device without one.
		if (token != null && !token.equals("null") && !token.isEmpty() && !hasUserToken(token)) {
			throw new Refusal(401, "Unauthorized");
		}
		if (path.equals(LICENSE)) {
			return text("[]");
		}
		if (method.equals("GET")) {
			return files.containsKey(path) ? files.get(path) : text(get(ex, path, deviceId));
		}

		String trId = ex.getRequestHeaders().getFirst("SMOPA-TRID");
		if (trId != null && table(TRANSACTION_LOG).containsKey(trId)) {
			throw new Refusal(409, "Transaction ID already exists!");
		}
		String out;
		int trStatus = 2;
		try {
			Map<String, String> values = readJson(ex, method.equals("POST"));
			if (method.equals("POST") && path.equals("/device/proconfirm")) {
				device.put("confirmed", "1");
				out = "OK";
			} else if (method.equals("POST")) {
				Row row = table(path).get(values.get(idKey(path)));
				if (row != null) {
					trStatus = 9; // duplicate: the row is already here
				} else {
					row = store(path, values, deviceId);
				}
				out = toJson(row).toString();
			} else if (method.equals("PUT")) {
				int slash = path.lastIndexOf('/');
				String url = path.substring(0, slash);
				String serverId = path.substring(slash + 1);
				if (slash <= 0 || !table(url).containsKey(serverId)) {
					throw new Refusal(404, "No row " + serverId + " at " + url);
				}
				values.put(idKey(url), serverId);
				out = toJson(store(url, values, deviceId)).toString();
			} else {
				throw new Refusal(405, "Method not allowed: " + method);
			}
		} catch (Refusal r) {
			logTransaction(trId, deviceId, 3);
			throw r;
		}
		logTransaction(trId, deviceId, trStatus);
		return text(out);
	}

	private boolean hasUserToken(String token) {
		for (Row user : table(USERS).values()) {
			if (token.equals(user.values.get("token"))) {
				return true;
			}
		}
		return false;
	}

	private String provision(String deviceId, Map<String, String> keys) throws Refusal {
		Map<String, String> device = devices.get(deviceId);
		if (device == null || !Objects.equals(device.get("pin"), keys.get("pin"))) {
			throw new Refusal(403, "A valid device matching this provided credentials could not be found");
		}
		if (device.get("confirmed") != null) {
			throw new Refusal(409, "Device already provisioned");
		}
		device.put("public_key_openssl", keys.get("public_key_openssl"));
		device.put("public_key_openssh", keys.get("public_key_openssh"));
		return "OK";
	}

	private String get(HttpExchange ex, String path, String deviceId) throws Refusal, IOException, JSONException {
		String lastSyncHeader = ex.getRequestHeaders().getFirst("SMOPA-LastSync");
		long lastSync = Long.MIN_VALUE;
		if (lastSyncHeader != null && !lastSyncHeader.equals("EMPTY")) {
			try {
				lastSync = dateFormat().parse(lastSyncHeader).getTime();
			} catch (ParseException e) {
				throw new Refusal(400, "Bad SMOPA-LastSync: " + lastSyncHeader);
			}
		}
		if (path.equals("/info")) {
			JSONObject info = new JSONObject();
			info.put("server_current_time", String.valueOf(now()));
			info.put("server_current_timezone", timeZone.getID());
			info.put("paging size", String.valueOf(pageSize));
			return new JSONArray().put(info).toString();
		}
		if (path.equals("/updates")) {
			JSONArray urls = new JSONArray();
			for (String url : tables.keySet()) {
				if (!url.equals(TRANSACTION_LOG) && !query(table(url).values(), null, lastSync, null).isEmpty()) {
					urls.put(url);
				}
			}
			return urls.toString();
		}
		if (path.equals(PROVISION)) {
			String pem = "-----BEGIN PUBLIC KEY-----\n"
					+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(serverPublicKey.getEncoded())
					+ "\n-----END PUBLIC KEY-----\n";
			JSONObject key = new JSONObject();
			key.put("server_public_key", URLEncoder.encode(
					Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8)), "UTF-8"));
			return new JSONArray().put(key).toString();
		}
		List<Row> rows = query(table(path).values(), ex.getRequestURI().getQuery(),
				WHOLE_LISTS.contains(path) ? Long.MIN_VALUE : lastSync,
				path.equals(TRANSACTION_LOG) ? deviceId : null);
		JSONArray out = new JSONArray();
		for (Row row : rows) {
			out.put(toJson(row));
		}
		return out.toString();
	}

	/** Rows changed since lastSync matching every field=a,b,... of the query; page=N gives that page. */
	private List<Row> query(Iterable<Row> rows, String query, long lastSync, String device) throws Refusal {
		Map<String, List<String>> filter = new HashMap<String, List<String>>();
		int page = 0;
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String name = pair.substring(0, eq);
				String value = pair.substring(eq + 1);
				if (!name.equals("page")) {
					filter.put(name, Arrays.asList(value.split(",")));
				} else {
					try {
						page = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						throw new Refusal(400, "Bad page: " + value);
					}
				}
			}
		}
		List<Row> found = new ArrayList<Row>();
		for (Row row : rows) {
			boolean match = row.changed >= lastSync && (device == null || device.equals(row.device));
			for (Map.Entry<String, List<String>> f : filter.entrySet()) {
				match &= f.getValue().contains(row.values.get(f.getKey()));
			}
			if (match) {
				found.add(row);
			}
		}
		if (page < 1) {
			return found;
		}
		int from = Math.min((page - 1) * pageSize, found.size());
		return found.subList(from, Math.min(from + pageSize, found.size()));
	}

	private Row store(String url, Map<String, String> values, String device) {
		String idKey = idKey(url);
		Map<String, Row> table = table(url);
		String id = values.get(idKey);
		if (id == null) {
			do {
				id = String.valueOf(nextId++);
			} while (table.containsKey(id));
		}
		Row row = table.get(id);
		if (row == null) {
			row = new Row();
			table.put(id, row);
		}
		row.values.putAll(values);
		row.values.put(idKey, id);
		row.changed = now();
		row.device = device;
		return row;
	}

	private void logTransaction(String trId, String device, int status) {
		if (trId == null) {
			return;
		}
		Map<String, String> values = new HashMap<String, String>();
		values.put("tr_id", trId);
		values.put("status_id", String.valueOf(status));
		values.put("updated_at", dateFormat().format(new Date(now())));
		store(TRANSACTION_LOG, values, device);
	}

	private Map<String, Row> table(String url) {
		Map<String, Row> table = tables.get(url);
		if (table == null) {
			table = new LinkedHashMap<String, Row>();
			tables.put(url, table);
		}
		return table;
	}

	/** The field holding the server id, as the mappers read it. */
	private static String idKey(String url) {
		if (url.equals(USERS) || url.equals(BLACKLISTED_USERS)) {
			return "user_id";
		}
		if (url.equals(CONFIGURATION)) {
			return "config_key";
		}
		if (url.equals(TRANSACTION_LOG)) {
			return "tr_id";
		}
		return "id";
	}

	private Map<String, String> readJson(HttpExchange ex, boolean form) throws Refusal, IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (form) {
			if (!body.startsWith("content=")) {
				throw new Refusal(400, "Missing content=");
			}
			body = body.substring("content=".length());
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		try {
			JSONObject json = new JSONObject(body);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, json.isNull(key) ? null : json.get(key).toString());
			}
		} catch (JSONException e) {
			throw new Refusal(400, "Bad JSON: " + e.getMessage());
		}
		return values;
	}

	private static JSONObject toJson(Row row) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> value : row.values.entrySet()) {
			json.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
		}
		return json;
	}

	private SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(timeZone);
		return format;
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
