/*
 * Builds a DefaultHttpClient whose connections come from a pooling manager, with http on port 80
 * and https on port 443. Its parameters carry a 20-second connect timeout and read timeout and the
 * caller's user agent. The constructor is private, so newInstance is the only way to get one.
 */
package com.zaldedor.cas.utils.webservices;

import android.content.Context;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HttpClient RestHttpClient talks to the sync server with: plain http, or https checked
 * against the platform's trusted certificates. close() (inherited) shuts its connections down.
 */
public class SecureHttpClient2 extends DefaultHttpClient {

	/** Used until a request sets its own timeouts, as the ping in determineServer does not. */
	private static final int DEFAULT_TIMEOUT = 20 * 1000;

	private SecureHttpClient2(PoolingClientConnectionManager connectionManager, HttpParams params) {
		super(connectionManager, params);
	}

	public static SecureHttpClient2 newInstance(String userAgent, Context context) {
		HttpParams params = new BasicHttpParams();
		// The connection timeout limits opening the socket; the socket timeout limits each wait
		// for data.
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// Only these two schemes are registered, so a request for any other scheme fails before it
		// connects.
		schemes.register(new Scheme("https", newSslSocketFactory(context), 443));
		return new SecureHttpClient2(new PoolingClientConnectionManager(schemes), params);
	}

	/**
	 * The context is not needed for the platform's certificates; the parameter is kept for callers
	 * that prepare the factory when the library starts.
	 */
	public static SSLSocketFactory newSslSocketFactory(Context context) {
		return SSLSocketFactory.getSocketFactory();
	}
}
