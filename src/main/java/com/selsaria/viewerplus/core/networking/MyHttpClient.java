/*
 * Wraps one Apache DefaultHttpClient with fixed timeouts so that several MyHttpRequest objects can
 * run through the same client and share its cookie store. executeRequest asks the request to build
 * its HttpRequestBase and runs it synchronously on the calling thread. It then hands the raw
 * response back to the request's buildResponse. destroy shuts down the client's connection manager
 * when the client is no longer needed.
 */
package com.selsaria.viewerplus.core.networking;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MyHttpClient {
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	/**
	 * Times are in milliseconds: 60 s to wait for data on an open socket, 20 s to establish a
	 * connection.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;

	private static final Logger log = LoggerFactory
			.getLogger(MyHttpClient.class);

	private DefaultHttpClient mClient;

	public MyHttpClient() {
		this(false);
	}

	public MyHttpClient(boolean threadSafe) {
		mClient = getHttpClient(threadSafe);
	}

	private DefaultHttpClient getHttpClient(boolean threadSafe) {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams
				.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params,
				DEFAULT_SOCKET_BUFFER_SIZE);

		// On the thread-safe path the configured params object, with its timeouts, is reused for a
		// second client backed by a ThreadSafeClientConnManager over the first client's scheme
		// registry, and the first client is dropped. HTTP/1.1 and the "Android" user agent are set
		// only here.
		if (threadSafe) {
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(params, "Android");
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(
					params, mgr.getSchemeRegistry()), params);
		}
		return client;
	}

	public MyHttpResponse executeRequest(MyHttpRequest request) {
		long startTime = System.currentTimeMillis();
		log.debug("Start request...");
		HttpRequestBase baseRequest = request.buildRequest();
		HttpResponse httpResponse = null;
		try {
			// Failures are only printed, so httpResponse stays null and buildResponse then returns
			// null instead of the caller seeing an exception.
			httpResponse = mClient.execute(baseRequest);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		MyHttpResponse myHttpResponse = request.buildResponse(httpResponse);
		long durationTime = System.currentTimeMillis() - startTime;
		log.debug("Request finished! (Duration: " + (durationTime / 1000.0f)
				+ " sec)");
		return myHttpResponse;
	}

	public void destroy() {
		mClient.getConnectionManager().shutdown();
	}

	/**
	 * Returns the store of this single client, so cookies set by one request are sent with later
	 * requests on the same instance.
	 */
	public CookieStore getCookieStore() {
		return mClient.getCookieStore();
	}

}
