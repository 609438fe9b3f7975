/*
 * Creates Apache DefaultHttpClient instances with a 30 s connect timeout and a 60 s socket read
 * timeout, and shuts them down.
 */
package com.renrolin.javaengine;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients of RequestHttpGet and closes them.
 */
public class HttpClientProvider {

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	public static DefaultHttpClient newInstance() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * A null client is ignored, and an exception during shutdown is printed rather than thrown.
	 */
	public static void safeClose(DefaultHttpClient client) {
		if (client != null) {
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
