/*
 * Sends the device's REST requests to a sync server, with server choice, retries and failover, and
 * turns the replies into strings, streams or JSON-derived lists. The public helpers (getData,
 * getListData, getStringData, sendData, downloadFile) go through getResponseStr or
 * getResponseStream into getResponse. getResponse reloads settings, picks a server, builds the URI
 * with getUri and the headers with getRestHeaders, then executes with retries. Instance state
 * carries over between calls: the chosen server in mServer, the transaction time, and any custom
 * token or transaction ID. A fake client passed to setFakeHttpClient is used only by instances
 * constructed after that call.
 */
package com.zaldedor.cas.utils.webservices;

import android.content.Context;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.DeviceIsAlreadyProvisionedException;
import com.zaldedor.cas.log.app.exception.DeviceIsNotProperlyProvisionedException;
import com.zaldedor.cas.log.app.exception.NoEnoughAvaliableLicensesProvisionedException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.log.app.exception.TransactionIDAlreadyExistsException;
import com.zaldedor.cas.log.app.exception.ValidDeviceCoundNotBeFoundException;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.service.SyncMessage;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestHttpClient {

	/**
	 * determineServer throws this when no configured server passes the ping test; testConnection
	 * turns that into false.
	 */
	public static final String ERROR_CANNOT_CONNECT_TO_ANY_SERVER = "Cannot connect to any server";

	/**
	 * MODE_FROM_SETTINGS is never kept as the working mode. The constructor records it in
	 * isModeFromSettings, and updateSettings then picks SINGLE_SERVER or SWITCH_TO_NEXT before
	 * each request.
	 */
	public static final int MODE_FROM_SETTINGS = 0;
	public static final int MODE_SINGLE_SERVER = 1;
	public static final int MODE_RANDROM_SERVERS = 2;
	public static final int MODE_MANUAL_SERVER = 3;
	public static final int MODE_SWITCH_TO_NEXT = 4;

	/**
	 * Only PUT and POST are handled by sendData. Any other value, REQ_GET included, sends nothing
	 * and returns null.
	 */
	public static final int REQ_PUT = 1;
	public static final int REQ_POST = 2;
	public static final int REQ_GET = 3;

	/**
	 * Set once in the constructor and used for every request; destroy closes it and clears it.
	 */
	private HttpClient httpClient;

	/**
	 * Formats the SMOPA-DeviceTime and SMOPA-TransactionTime headers; dateTimeFromat formats
	 * SMOPA-LastSync with the same pattern.
	 */
	private static SmopaDateFormat sourceFormat = new SmopaDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static SmopaDateFormat dateTimeFromat = new SmopaDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Server address of the form host[:port][/file]. It stays null until determineServer,
	 * setServer or random selection sets it. In single and switch modes a non-null value is
	 * reused, so the ping test runs at most once per instance unless failover changes it.
	 */
	private String mServer = null;

	private int mode = MODE_SINGLE_SERVER;
	private boolean isModeFromSettings = true;

	/**
	 * Holds a single null entry until updateSettings replaces it; determineServer skips null
	 * entries.
	 */
	private String[] dbServers = new String[1];
	/**
	 * Milliseconds, used for the connect, socket and connection-manager waits; both values are
	 * overwritten from settings on every request.
	 */
	private int dbTimeout = 20 * 1000;
	private int dbRetries = 3;

	/**
	 * Filled on the first header build if unset and then reused, so every request of this instance
	 * carries the same SMOPA-TransactionTime until setCustomTransactionTime replaces it.
	 */
	private Date transactionTime;
	private String transactionID;
	private String token;
	/**
	 * When true, SMOPA-LastSync is sent as "EMPTY" whatever the user's last sync date is.
	 */
	private boolean emptyLastSync = false;
	/**
	 * Static, so it affects all instances constructed while it is non-null.
	 */
	private static HttpClient fakeHttpClient = null;

	/**
	 * Passing null makes later constructors build a SecureHttpClient2 again; existing instances
	 * keep their client.
	 */
	public static void setFakeHttpClient(HttpClient fakeHttpClient)
    {
		RestHttpClient.fakeHttpClient = fakeHttpClient;
	}

	public RestHttpClient() throws TechnicalException {
		this(RestHttpClient.MODE_FROM_SETTINGS);
	}

	/**
	 * The user agent looks like "SMOPA-<SHORT NAME IN UPPER CASE>/DEVICEAPI/<api version>".
	 */
	public RestHttpClient(int mode) throws TechnicalException {

		if (RestHttpClient.fakeHttpClient != null)
        {
			SLog.i("Using fake HttpClient: " + RestHttpClient.fakeHttpClient);
			this.httpClient = RestHttpClient.fakeHttpClient;
		} else {
			String userAgent = "SMOPA-"
					+ SmopaVersion.getApplicationShortName().toUpperCase()
					+ "/DEVICEAPI/" + SmopaVersion.getApiVersion();
            this.httpClient = SecureHttpClient2.newInstance(userAgent, CASConf.getAppContext());

		}

		// An explicit mode given here is never changed by updateSettings; only settings-driven
		// instances follow SYNC_USE_SECONDARY_SERVER.
		this.isModeFromSettings = mode == MODE_FROM_SETTINGS;
		if (this.isModeFromSettings) {
			this.mode = RestHttpClient.MODE_SINGLE_SERVER;
		} else {
			this.mode = mode;
		}
	}

	/**
	 * Rebuilds the server list on every call: primary first, then secondary, leaving out any that
	 * is hidden. This order is the ping order in determineServer and the failover order in
	 * getResponse. If both are hidden the list is empty and determineServer throws.
	 */
	private void updateSettings() throws TechnicalException {
		ArrayList<String> servers = new ArrayList<String>();
		String s;
		if (!SConf.isHidden("SYNC_PRIMARY_SERVER_IP")) {
			s = SConf.getString("SYNC_PRIMARY_SERVER_IP");
			servers.add(s);
			SLog.i("RestHttpClient: Primary Server: " + s);
		}
		if (!SConf.isHidden("SYNC_SECONDARY_SERVER_IP")) {
			s = SConf.getString("SYNC_SECONDARY_SERVER_IP");
			servers.add(s);
			SLog.i("RestHttpClient: Secondary Server: " + s);
		}
		this.dbServers = new String[servers.size()];
		for (int i = 0; i < servers.size(); i++)
			this.dbServers[i] = servers.get(i);

		this.dbTimeout = SConf.getInteger("SYNC_CONNECTION_TIMEOUT");
		SLog.i("RestHttpClient: dbTimeout=" + this.dbTimeout);
		this.dbRetries = SConf.getInteger("SYNC_CONNECTION_RETRIES");
		SLog.i("RestHttpClient: dbRetries=" + this.dbRetries);
		if (this.isModeFromSettings) {
			Boolean useSecondaryServer = SConf
					.getBoolean("SYNC_USE_SECONDARY_SERVER");
			if (useSecondaryServer != null && useSecondaryServer) {
				this.mode = MODE_SWITCH_TO_NEXT;
			} else {
				this.mode = MODE_SINGLE_SERVER;
			}
		}
		SLog.i("RestHttpClient: mode=" + this.mode);
	}

	/**
	 * Needed for MODE_MANUAL_SERVER. In single and switch modes, setting a non-null server skips
	 * the ping test.
	 */
	public void setServer(String server) {
		this.mServer = server;
	}

	public String[] getServers() {
		return this.dbServers;
	}

	/**
	 * Requests "/ping" on each configured server in list order, reusing one HttpGet. A server
	 * passes only if its body is empty after trimming; the HTTP status is not looked at. The first
	 * server that passes is stored in mServer. Exceptions are logged and the next server is tried,
	 * and if none pass it throws.
	 */
	public void determineServer() throws TechnicalException {

		boolean success = false;
		updateSettings();

		HttpGet req = new HttpGet();
		String ret = null;
		for (String server : this.dbServers) {
			if (server != null) {
				try {
					SLog.i(
							"START TESTING connection to server: "
									+ server, new Throwable("stacktrace"));
					// The query is null, so "host:8080/app" becomes host "host", port 8080, path
					// "/app/ping".
					req.setURI(getUri(server, "/ping", null));
					HttpResponse response = this.httpClient.execute(req);
					String result = entityToString(response.getEntity()
							.getContent());
					if (result != null && result.trim().length() == 0) {
						SLog.i(
								"FINISH TESTING successed server: " + server
										+ " result: " + result);
						success = true;
					} else {
						SLog.i(
								"FINISH TESTING faild (Response should be empty) server: "
										+ server + " result: " + result);

					}
				} catch (Throwable e) {
					SLog.e(e);
					SLog.i("FINISH TESTING faild server: " + server);
					success = false;
				}
				if (success) {
					ret = server;
					break;
				}

			}
		}
		if (ret != null) {
			this.mServer = ret;
			SLog.i("FINISHED TESTING Servers. We will use: "
					+ this.mServer);
		} else {
			throw new TechnicalException(RestHttpClient.ERROR_CANNOT_CONNECT_TO_ANY_SERVER);
		}

	}

	public HttpResponse getResponse(HttpRequestBase httpRequest, String url,
			String query) throws IOException, TechnicalException {
		SLog.i("START REST request: " + url);
		updateSettings();
		// Any unknown mode is logged and falls through to single-server handling. Random mode
		// draws a new server on every call, and manual mode uses mServer as set.
		switch (this.mode) {
		case MODE_FROM_SETTINGS: // unreachable
			SLog.e("Illegal mode. Interal error");
			break;
		default:
			SLog.e("Illegal mode=" + this.mode
					+ " using MODE_SINGLE_SERVER");
			// fall through
		case MODE_SINGLE_SERVER:
		case MODE_SWITCH_TO_NEXT:
			if (this.mServer == null) {
				determineServer();
			}
			break;
		case MODE_RANDROM_SERVERS:
			this.mServer = this.dbServers[new Random().nextInt(this.dbServers.length)];
			break;
		case MODE_MANUAL_SERVER: // do nothing
			break;
		}
		// Reached in manual mode when setServer was never called, or with a null entry chosen at
		// random.
		if (this.mServer == null) {
			throw new IllegalStateException(
					"Server was not determined!!! It should be determined before any http operations!! or none of server isn't avaliable  [mServer==null]");
		}
		HttpResponse response= null;

		// The timeouts go on this request's parameters, not on the shared client.
		updateConnectionTimeout(httpRequest.getParams(), this.dbTimeout);

		httpRequest.setURI(getUri(this.mServer, url, query));
		// Headers are built once before the loop, so every retry and a failover to the next server
		// send the same headers, TRID included.
		httpRequest.setHeaders(getRestHeaders(httpRequest));

		// Only IOException is retried; any response, whatever its status, ends the loop. With
		// dbRetries=3 the first server gets attempts i=0..3 (four). In switch mode i is then reset
		// to 0 and incremented to 1, so the next server gets attempts i=1..3 (three) before the
		// exception is thrown.
		boolean isExecuted = false;
		int i = 0;
		do {
			SLog.i(
					"Establishing connection to server: " + httpRequest.getURI() + " for " + i + " time");
			try {
				 response = this.httpClient.execute(httpRequest);
				isExecuted = true;
			} catch (IOException e) {
				if (i >= this.dbRetries) {
					if (this.mode != MODE_SWITCH_TO_NEXT) {
						SLog.e(
								"Faild to get response from server " + httpRequest.getURI());
						throw new TechnicalException(new BusinessException(SyncMessage.CANNOT_CONNECT_TO_HTTP_SERVER, e));
					} else {
						// Finds mServer's index in the list. If mServer is not in the list (for
						// example set by setServer), serverId stays -1 and the exception is thrown
						// instead of switching.
						int serverId = -1;
						for (int w = 0; w < this.dbServers.length; w++) {
							if (this.mServer.equals(this.dbServers[w])) {
								serverId = w;
							}
						}
						SLog.i("Server ID: " + serverId);
						if (serverId != -1 && (serverId+1 < this.dbServers.length)) {
							SLog.n(
									"Faild to get response from server " +httpRequest.getURI());
							i = 0;
							// mServer keeps the new server, so later requests on this instance go
							// straight to it.
							this.mServer = this.dbServers[serverId+1];
							httpRequest.setURI(getUri(this.mServer, url, query));
						}else
						{
							SLog.e(
									"Faild to get response from server " + httpRequest.getURI());
							throw new TechnicalException(new BusinessException(SyncMessage.CANNOT_CONNECT_TO_HTTP_SERVER, e));
						}
					}
				} 
				else {
					SLog.n(e);
				}
			}
			i++;
		} while (!isExecuted);
		if(response == null)
			throw new TechnicalException("Respose is null", new BusinessException(SyncMessage.ERROR_ISSUE_WITH_HTTP_SERVICE));
		SLog.i("FINISH REST Request " +url + " succeed");
		return response;
	}
	
	/**
	 * Skips the error-text and status checks of getResponseStr. The caller owns the returned
	 * stream and must close it.
	 */
	public InputStream getResponseStream(HttpRequestBase httpRequest, String url, String query) throws TechnicalException, IOException {
		SLog.i("START REST InputStream request: " +url);
		HttpResponse response = getResponse(httpRequest, url, query);
		SLog.i("Reading data...");
		InputStream instream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// Only gzip is unwrapped; any other Content-Encoding value is returned as received.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		SLog.i("FINISH REST InputStream Request " +url + " succeed");
		return instream;
	}

	/**
	 * Reads the whole body (gunzipped if marked gzip) and checks it for known server error texts,
	 * then checks the status code. Each check throws a matching exception, and only a body that
	 * passes all of them is returned.
	 */
	public String getResponseStr(HttpRequestBase httpRequest, String url,
			String query) throws TechnicalException, IOException,
			TransactionIDAlreadyExistsException,
			DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException, BusinessException,
			ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {

		SLog.i("START REST String request: " +url);
		HttpResponse response = getResponse(httpRequest, url, query);
		SLog.i("Reading data...");
		InputStream instream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		// entityToString joins lines without separators, so a multi-line body arrives as one line.
		String result = entityToString(instream);				
		SLog.i("Result for " +url + (query != null ? "?" + query : "") + ": " + result);
		
		if(result == null)
			throw new TechnicalException("Response for "+url+" is null", new BusinessException(SyncMessage.ERROR_ISSUE_WITH_HTTP_SERVICE));
		// Caught that error first
		if (result.contains("Transaction ID already exists!")) {
			throw new TransactionIDAlreadyExistsException();
		}

		// These are substring tests on the whole body in a fixed order, so a body containing
		// several texts raises the first match. They run before parseStatusCode, so they take
		// precedence over a 400, 401 or 404 status.
		if (result.contains("This device is not properly provisioned")) {
			throw new DeviceIsNotProperlyProvisionedException();
		}

		if (result.contains("Device already provisioned")) {
			throw new DeviceIsAlreadyProvisionedException();
		}

		if (result.contains("A valid device matching this provided credentials could not be found")) {
			throw new ValidDeviceCoundNotBeFoundException();
		}
		if (result
				.contains("There are no free licenses available")) {
			throw new NoEnoughAvaliableLicensesProvisionedException();
		}
		
		if (result
				.contains("Invalid Application ID")) {
			throw new BusinessException(SyncMessage.ERROR_INVALID_APPLICATION_VERSION);
		}
		
		// Status checks come last, after the body has already been read and logged.
		parseStatusCode(response, result);

		SLog.i("FINISH REST String Request " +url + " succeed");
		
		return result;
	}

	/**
	 * One value drives all three limits; with the default of 20000, connecting, each socket read
	 * and waiting for a pooled connection may each take up to 20 seconds.
	 */
	private void updateConnectionTimeout(HttpParams params ,int aConnectionTimeoutInMiliseconds) {
		params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				aConnectionTimeoutInMiliseconds);
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				aConnectionTimeoutInMiliseconds);
		params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT,
				aConnectionTimeoutInMiliseconds);

	}

	public void setEmptyLastSync(boolean enabled) {
		this.emptyLastSync = enabled;
	}

	/**
	 * Builds the headers from the current user (or the admin user row when no user is logged in),
	 * the stored device ID and configuration. Database errors are wrapped in TechnicalException.
	 */
	protected Header[] getRestHeaders(HttpRequestBase httpRequest)
			throws TechnicalException {
		CasUser user = UserManager.getUser();
		String deviceID;
		String deviceSerialNumber;
		try {
			if (user == null) {
				SLog.i(
						"user == null. Searching for admin user.");
				user = CASConf.getDbHelper().getClientDao(CasUser.class)
						.queryForId(CasUser.ID_ADMIN_USER);
			}
			deviceID = CASConf.getDbHelper()
					.getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_DEVICEID)
					.getValue();
			deviceSerialNumber = SConf.getString("DEVICE_SERIAL_NUMBER");
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		// "EMPTY" is sent when forced, when there is no user, when the formatted date is empty, or
		// when it begins with 1990-01-01.
		String lastSync = user != null ? RestHttpClient.dateTimeFromat.format(user
				.getLastSynchronizationDate()) : null;
		if (this.emptyLastSync || lastSync == null || lastSync.equals("")
				|| lastSync.startsWith("1990-01-01")) {
			lastSync = "EMPTY";
		}
		List<Header> headers = new ArrayList<Header>();
		// A custom token takes priority over the user's token; the value is "token:deviceID". With
		// neither, the header is left out and only an error is logged.
		if (this.token != null) {
			headers.add(new BasicHeader("Smopa-ApiKey", this.token + ":"
					+ deviceID));
		} else if (user != null) {
			headers.add(new BasicHeader("Smopa-ApiKey", user.getToken() + ":"
					+ deviceID));
		} else {
			SLog.e("Missing Smopa-ApiKey");
		}
		final Date now = new ServerDate();
		String dateStr = RestHttpClient.sourceFormat.format(now);
		headers.add(new BasicHeader(HTTP.CONTENT_TYPE,
				"application/x-www-form-urlencoded"));

		String compressionType = "gzip,deflate";
		headers.add(new BasicHeader("Accept-Encoding", compressionType));
		
		
		String license = null;
		try {
			license = LicenseUtils.decryptLicense(CASConf.getDbHelper());
		} catch (Throwable e) {
		}

		headers.add(new BasicHeader("SMOPA-IMEI", deviceSerialNumber));

		headers.add(new BasicHeader("SMOPA-OSVersion", "ANDROID"));
		headers.add(new BasicHeader("SMOPA-ArchitectureVersion", "0.1"));
		headers.add(new BasicHeader("SMOPA-ApplicationVersion", SmopaVersion
				.getAppVersion()));
		headers.add(new BasicHeader("SMOPA-LastSync", lastSync));
		headers.add(new BasicHeader("SMOPA-Channel", "1"));

		headers.add(new BasicHeader("SMOPA-DeviceTime", dateStr));
		headers.add(new BasicHeader("SMOPA-ApiVersion", SmopaVersion
				.getApiVersion()));
		// The first call fixes the time for all later requests of this instance.
		if(transactionTime == null)
			transactionTime = new ServerDate();
		String transactionDateStr = RestHttpClient.sourceFormat.format(transactionTime);
		headers.add(new BasicHeader("SMOPA-TransactionTime", transactionDateStr));

		// The transaction ID goes only on PUT and POST requests, never on GET.
		if (!(httpRequest instanceof HttpGet) && transactionID != null)
			headers.add(new BasicHeader("SMOPA-TRID", transactionID));

		StringBuilder builder = new StringBuilder(1000);
		for(Header h : headers)
		{
			// the API key is not written to the log
			String value = "Smopa-ApiKey".equals(h.getName()) ? "***" : h.getValue();
			builder.append("headers: ").append(h.getName()).append(": ").append(value).append('\n');
		}
		SLog.i(builder.toString());

		return headers.toArray(new Header[0]);
	}

	/**
	 * Must be called before the request it should affect; the value stays for all later requests
	 * of this instance.
	 */
	public void setCustomTransactionTime(Date transactionTime) {
		this.transactionTime = transactionTime;
	}
	
	/**
	 * Stays set, so every later non-GET request of this instance carries the same SMOPA-TRID.
	 */
	public void setCustomTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setCustomToken(String token) {
		this.token = token;
	}

	/**
	 * Turns the map into a JSON object. PUT sends that JSON as the body with any "id" key removed.
	 * POST sends "content=" followed by the JSON text, so {"a":"1"} is sent as content={"a":"1"}.
	 * The reply passes through getResponseStr's error checks.
	 */
	public String sendData(Map<String, String> data, String url, int reqType)
			throws TechnicalException, TransactionIDAlreadyExistsException,
			DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException, BusinessException,
			IOException, ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {

		String out = null;
		// Every key and value is logged when serenityInfoEnabled is set.
		if (SLog.serenityInfoEnabled) {
			SLog.i("Sending to webservice: " + url);
			for (String key : data.keySet()) {
				SLog.i(url + ": key='" + key + "' value='"
						+ data.get(key) + "'");

			}
		}

		// converter
		JSONObject jsonOb = new JSONObject(data);

		switch (reqType) {
		case RestHttpClient.REQ_PUT:
			HttpPut put = new HttpPut();
			jsonOb.remove("id");
			put.setEntity(new StringEntity(jsonOb.toString(), HTTP.UTF_8));
			out = getResponseStr(put, url, null);
			break;
		case RestHttpClient.REQ_POST:
			HttpPost post = new HttpPost();
			post.setEntity(new StringEntity("content=" + jsonOb.toString(), HTTP.UTF_8));
			out = getResponseStr(post, url, null);
			break;
		default:
			break;
		}
		return out;
	}

	/**
	 * Null or empty input gives an empty list. A single object is wrapped as a one-element array.
	 * Each element is added through getString, so an object element is added as its JSON text.
	 * Malformed JSON is wrapped in TechnicalException.
	 */
	public static List<String> convertListFromJson(String content)
			throws TechnicalException {
		List<String> list = new ArrayList<String>();
		if (content == null || "".equals(content))
			return list;

		try {
			JSONArray jsonArray;
			if (content.charAt(0) == '{') {
				JSONObject jsonObject = new JSONObject(content);
				jsonArray = new JSONArray();
				jsonArray.put(jsonObject);
			} else {
				jsonArray = new JSONArray(content);
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				String val = jsonArray.getString(i);
				list.add(val);

			}
		} catch (JSONException e) {
			throw new TechnicalException(e);
		}
		return list;
	}

	/**
	 * Each array element must be a JSON object and becomes one map with string values; a number 5
	 * becomes "5". A value whose string form is "null", whether JSON null or the literal text, is
	 * stored as a Java null.
	 */
	public static List<Map<String, String>> convertPairsFromJson(String content)
			throws TechnicalException {
		List<Map<String, String>> listPairs = new ArrayList<Map<String, String>>();

		if (content == null || "".equals(content))
			return listPairs;

		try {
			JSONArray jsonArray;
			if (content.charAt(0) == '{') {
				JSONObject jsonObject = new JSONObject(content);
				jsonArray = new JSONArray();
				jsonArray.put(jsonObject);
			} else {
				jsonArray = new JSONArray(content);
			}
			Map<String, String> pairValues = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				pairValues = new HashMap<String, String>();
				JSONObject jsonOb = jsonArray.getJSONObject(i);
				Iterator<String> keysI = jsonOb.keys();
				while (keysI.hasNext()) {
					String key = keysI.next();
					if (!jsonOb.getString(key).equals("null")) {
						pairValues.put(key, jsonOb.getString(key));
					} else {
						pairValues.put(key, null);
					}
				}
				listPairs.add(pairValues);
			}
		} catch (JSONException e) {
			throw new TechnicalException(e);
		}
		return listPairs;
	}
	
	/**
	 * Characters buffered by the reader between reads of the stream.
	 */
	private static final int BUFFER_SIZE = 300;

	/**
	 * Reads lines with the platform default charset and concatenates them without line breaks, so
	 * "a\nb" gives "ab". A read error is logged and the text read so far is returned. The stream
	 * is closed in all cases.
	 */
	public static String entityToString(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream), BUFFER_SIZE);
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			SLog.e(e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				SLog.i(e);
			}
		}

		return sb.toString();

	}

	/**
	 * Has the side effect of setting mServer to the first server that passes the ping.
	 */
	public boolean testConnection() {
		try {
			determineServer();
			return true;
		} catch (TechnicalException e) {
			SLog.e(e);
			return false;
		}
	}

	/**
	 * The caller must close the returned stream; no status or error-text checks are applied.
	 */
	public InputStream downloadFile(String url) throws TechnicalException, IOException {
		return getResponseStream(new HttpGet(), url, null);
	}

	/*
	 * Splits the port and the trailing file name out of the server address
	 * before building the URI.
	 */
	private static URI getUri(String url, String path, String query) throws TechnicalException {
        if (SLog.serenityInfoEnabled) {
            final StringBuilder builder = new StringBuilder(500);
            builder.append("url: ");
            builder.append(url);
            builder.append("\npath: ");
            builder.append(path);
            builder.append("\nquery: ");
            builder.append(query);
            SLog.i(builder.toString());
		}
		
		int port = -1;
		// find port in url and set to port
		int portPosStart = url.indexOf(":");
		if (portPosStart != -1) {
			int portPosEnd = url.indexOf("/", portPosStart + 1);
			if (portPosEnd == -1) {
				portPosEnd = url.length();
			}
			port = Integer.valueOf(url.substring(portPosStart + 1, portPosEnd));
			url = url.substring(0, portPosStart) + url.substring(portPosEnd, url.length());
		}
		// find file name and append to path
		int lastSlashPos = url.lastIndexOf("/");
		String fileName = "";
		if (lastSlashPos != -1) {
			fileName = url.substring(lastSlashPos, url.length());
			url = url.substring(0, lastSlashPos);
		}
		path = fileName + path;
		
		if (SLog.serenityInfoEnabled) {
            final StringBuilder builder = new StringBuilder(200);
            builder.append("url: ");
            builder.append(url);
            builder.append("\npath: ");
            builder.append(path);
            builder.append("\nport: ");
            builder.append(port);
            builder.append("\nquery: ");
            builder.append(query);
			SLog.i(builder.toString());
		}
		// Chooses the scheme per call; the multi-argument URI constructor quotes characters in
		// path and query that are not legal there.
		Boolean syncHTTPSEnabled = SConf.getBoolean("SYNC_HTTPS_ENABLED");		
		try {
			if (syncHTTPSEnabled)
				return new URI("https", null, url, port, path, query, null);
			else
				return new URI("http", null, url, port, path, query, null);
		} catch (URISyntaxException e) {
			throw new TechnicalException("Https: " + syncHTTPSEnabled + ", url: " + url + ", port:" + port + ", path: " + path + ", quert: " + query, e);
		}
	}
	
	/**
	 * 400 and 404 raise TechnicalException carrying the body, and 401 raises USER_IS_UNAUTHORIZED.
	 * Every other status, 500 included, passes without an exception.
	 */
	private void parseStatusCode(HttpResponse response, String result) throws BusinessException, TechnicalException, IOException {
		SLog.i(response.getStatusLine().getReasonPhrase());
		SLog.i(response.getStatusLine().toString());
		SLog.i("status code:" + response.getStatusLine().getStatusCode());		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_BAD_REQUEST:
		case HttpStatus.SC_NOT_FOUND:
			throw new TechnicalException(result, new BusinessException(SyncMessage.ERROR_ISSUE_WITH_HTTP_SERVICE));
		case HttpStatus.SC_UNAUTHORIZED:
			throw new BusinessException(SyncMessage.USER_IS_UNAUTHORIZED);
		default:
			return;
		}		
	}

	/**
	 * The filter is passed on as the URI query string; null means no query.
	 */
	public String getStringData(String url, String filter)
			throws TechnicalException, TransactionIDAlreadyExistsException,
			DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException, BusinessException,
			IOException, ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {
		return getResponseStr(new HttpGet(), url, filter);
	}

	public String getStringData(String url) throws TechnicalException,
			BusinessException, DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException,
			TransactionIDAlreadyExistsException, IOException,
			ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {
		return getStringData(url, null);
	}

	/**
	 * The body goes through convertListFromJson, so an object reply becomes a one-element list of
	 * its JSON text.
	 */
	public List<String> getListData(String url, String filter)
			throws TechnicalException, BusinessException,
			DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException,
			TransactionIDAlreadyExistsException, IOException,
			ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {

		String result = getResponseStr(new HttpGet(), url, filter);
		return convertListFromJson(result);
	}

	/**
	 * Each JSON object in the reply becomes one map; an empty body gives an empty list.
	 */
	public List<Map<String, String>> getData(String url, String filter)
			throws TechnicalException, BusinessException,
			DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException,
			TransactionIDAlreadyExistsException, IOException,
			ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {

		String result = getResponseStr(new HttpGet(), url, filter);

		return convertPairsFromJson(result);
	}

	public List<Map<String, String>> getData(String url) throws TechnicalException,
			BusinessException, DeviceIsNotProperlyProvisionedException,
			DeviceIsAlreadyProvisionedException,
			TransactionIDAlreadyExistsException, IOException,
			ValidDeviceCoundNotBeFoundException,
			NoEnoughAvaliableLicensesProvisionedException {
		return getData(url, null);
	}

	/**
	 * Only a SecureHttpClient2 is closed; a fake client is just dropped. Clearing the field lets
	 * repeated calls do nothing.
	 */
	public void destroy() {
		SLog.i("RestHTTPClient onDestroy()");
		if (httpClient != null) {
			if (httpClient instanceof SecureHttpClient2) {
				((SecureHttpClient2) httpClient).close();
			}
			httpClient = null;
		}
	}

    /**
     * Calls SecureHttpClient2.newSslSocketFactory with the given context and discards its result.
     */
    public static void initCertificates(Context context) {
        SecureHttpClient2.newSslSocketFactory(context);
    }
}
