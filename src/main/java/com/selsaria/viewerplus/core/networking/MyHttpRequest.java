/*
 * Describes one HTTP request through chainable setters for query params, form params, headers, a
 * raw entity, timeouts and an output mode, then executes it and turns the reply into a
 * MyHttpResponse. In the async path executeAsyncRequest starts HttpRequestAsyncTask, whose
 * background thread runs makeRequest. makeRequest goes through buildRequest, createRequest, a
 * fresh client's execute, buildResponse and notifyBeforeRequestResult, and onPostExecute then
 * calls notifyRequestResult. MyHttpClient instead calls buildRequest and buildResponse directly
 * around its own client. buildRequest also derives mRequestId and sets mHttpRequestBase, which
 * marks the instance as used and blocks a second async execution.
 */
package com.selsaria.viewerplus.core.networking;

import android.os.AsyncTask;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

public class MyHttpRequest {

	/**
	 * Chunk size for reading the body, and also the starting capacity of the in-memory buffer when
	 * the server declares no positive Content-Length.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	/**
	 * Default timeouts in ms (60 s read, 20 s connect), copied into each instance and applied only
	 * by createDefaultHttpClient on the async path; MyHttpClient uses its own settings.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;

	private static final Logger log = LoggerFactory
			.getLogger(MyHttpRequest.class);

	public static enum MyHttpRequestType {
		HEAD, GET, POST, PUT, DELETE
	}

	/**
	 * FILE writes the body to mFileOut, RESPONSE_DATA keeps it on the MyHttpResponse,
	 * FILE_AND_RESPONSE_DATA does both; buildResponse reads this together with mEnableOutFile.
	 */
	public static enum MyHttpRequestOutputMode {
		FILE, RESPONSE_DATA, FILE_AND_RESPONSE_DATA
	}

	private String mBaseURL;

	private MyHttpRequestType mRequestType;

	private MyHttpRequestOutputMode mOutputMode = MyHttpRequestOutputMode.RESPONSE_DATA;

	private int mConnectionTimeout;

	private int mSocketTimeout;

	private List<NameValuePair> mQueryStringParamsList;

	/**
	 * Form fields for POST, url-encoded in createRequest; they are not sent when an explicit
	 * entity has been set with setEntity.
	 */
	private List<NameValuePair> mPostParamsToAppendList;

	/**
	 * Applied with addHeader, so repeated names produce repeated headers.
	 */
	private List<Header> mHeadersToAppendList;

	/**
	 * Applied with setHeader after the appended list, so for a shared name these values replace
	 * the first added header.
	 */
	private List<Header> mHeadersToSetList;

	/**
	 * Assigned only in buildRequest; a non-null value makes executeAsyncRequest reject any further
	 * execution of this instance.
	 */
	private HttpRequestBase mHttpRequestBase;

	/**
	 * At most one of the two callback fields is non-null. With the weak form the caller may be
	 * garbage-collected while the request runs, and the result is then only logged as having no
	 * callback.
	 */
	private WeakReference<MyHttpRequestCallback> mWeakMyHttpRequestCallback;

	private MyHttpRequestCallback mMyHttpRequestCallback;

	private HttpRequestAsyncTask mRequestTask;

	private File mFileOut;

	/**
	 * True only when setOutputMode received a non-null file together with FILE or
	 * FILE_AND_RESPONSE_DATA.
	 */
	private boolean mEnableOutFile = false;

	/**
	 * MD5 of URL, type, headers and form params, computed in buildRequest, so two requests with
	 * identical inputs get the same id.
	 */
	private String mRequestId;

	/**
	 * Raw body for POST or PUT; for POST it takes precedence over the form params.
	 */
	private HttpEntity mHttpEntity;

	/**
	 * Private so instances come from getNewInstance; the lists start empty so the add methods can
	 * append to them without creating them first.
	 */
	private MyHttpRequest(String baseURL, MyHttpRequestType requestType) {
		this.mBaseURL = baseURL;

		this.mRequestType = requestType;

		this.mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

		this.mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;

		mQueryStringParamsList = new ArrayList<NameValuePair>();

		mPostParamsToAppendList = new ArrayList<NameValuePair>();

		mHeadersToAppendList = new ArrayList<Header>();

		mHeadersToSetList = new ArrayList<Header>();

		mWeakMyHttpRequestCallback = null;

		mMyHttpRequestCallback = null;
	}

	public static MyHttpRequest getNewInstance(String baseURL,
			MyHttpRequestType requestType) {
		return new MyHttpRequest(baseURL, requestType);
	}

	public String getBaseUrl() {
		return mBaseURL;
	}

	/**
	 * Pairs keep call order, and a repeated key becomes a repeated form field.
	 */
	public MyHttpRequest addPostParam(String key, String value) {
		if (mPostParamsToAppendList == null) {
			mPostParamsToAppendList = new ArrayList<NameValuePair>();
		}
		mPostParamsToAppendList.add(new BasicNameValuePair(key, value));
		return this;
	}

	public MyHttpRequest addPostParam(String key, int intValue) {
		addPostParam(key, String.valueOf(intValue));
		return this;
	}

	/**
	 * A null list is ignored; its pairs are added to the internal list, not the list object
	 * itself.
	 */
	public MyHttpRequest addPostParams(List<NameValuePair> params) {
		if (mPostParamsToAppendList == null) {
			mPostParamsToAppendList = new ArrayList<NameValuePair>();
		}
		if (params != null) {
			mPostParamsToAppendList.addAll(params);
		}
		return this;
	}

	public MyHttpRequest addPostParams(Map<String, String> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public MyHttpRequest setPostParams(Map<String, String> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public MyHttpRequest setPostParams(List<NameValuePair> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public void setEntity(HttpEntity entity) {
		mHttpEntity = entity;
	}

	/**
	 * Returns the internal list, so changes made through it before the request is built are sent
	 * with it.
	 */
	public List<NameValuePair> getPostParams() {
		return mPostParamsToAppendList;
	}

	/**
	 * Stored here and encoded into the URL only when the request is built, in insertion order.
	 */
	public MyHttpRequest addQueryStringParam(String key, String value) {
		mQueryStringParamsList.add(new BasicNameValuePair(key, value));
		return this;
	}

	public MyHttpRequest addQueryStringParam(String key, int intValue) {
		addQueryStringParam(key, String.valueOf(intValue));
		return this;
	}

	public MyHttpRequest addQueryStringParams(List<NameValuePair> params) {
		if (params != null) {
			mQueryStringParamsList.addAll(params);
		}
		return this;
	}

	public MyHttpRequest addQueryStringParams(Map<String, String> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public MyHttpRequest setQueryStringParams(Map<String, String> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public List<NameValuePair> getQueryStringParams() {
		return mQueryStringParamsList;
	}

	public MyHttpRequest addHeaderParam(String header, String value) {
		mHeadersToAppendList.add(new BasicHeader(header, value));
		return this;
	}

	public MyHttpRequest addHeaderParam(String header, int intValue) {
		addHeaderParam(header, String.valueOf(intValue));
		return this;
	}

	/**
	 * Each entry goes through addHeaderParam, in the map's iteration order; a null map throws
	 * NullPointerException from the loop.
	 */
	public MyHttpRequest addHeaderParams(Map<String, String> params) {
		for (String key : params.keySet()) {
			addHeaderParam(key, params.get(key));
		}
		return this;
	}

	/**
	 * Queued like appended headers but applied later with setHeader; two set calls with the same
	 * name leave the later value.
	 */
	public MyHttpRequest setHeaderParam(String header, String value) {
		mHeadersToSetList.add(new BasicHeader(header, value));
		return this;
	}

	public MyHttpRequest setHeaderParams(Map<String, String> params) {
		for (String key : params.keySet()) {
			setHeaderParam(key, params.get(key));
		}
		return this;
	}

	/**
	 * @param socketTimeout
	 *            if 0 means infinite timeout period
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.mSocketTimeout = socketTimeout;
	}

	/**
	 * @param connectionTimeout
	 *            if 0 means infinite timeout period
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.mConnectionTimeout = connectionTimeout;
	}

	/**
	 * @return if 0 means infinite timeout period
	 */
	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	/**
	 * @return if 0 means infinite timeout period
	 */
	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	/**
	 * @return PENDING if no task has been started, otherwise the task's
	 *         status (PENDING, RUNNING, FINISHED)
	 */
	public AsyncTask.Status getStatus() {
		return mRequestTask == null ? AsyncTask.Status.PENDING : mRequestTask
				.getStatus();
	}

	/**
	 * Execute request asynchronously with strong reference in callback
	 * 
	 * @param callback
	 */
	public void executeAsyncRequest(MyHttpRequestCallback callback) {
		executeAsyncRequest(callback, false);
	}

	/**
	 * Execute request asynchronously
	 * 
	 * @param callback
	 * @param isCallbackWeak
	 *            set if the callback's reference is weak or strong
	 */
	public void executeAsyncRequest(MyHttpRequestCallback callback,
			boolean isCallbackWeak) {
		// Defaults to AsyncTask.THREAD_POOL_EXECUTOR, so separate requests may run in parallel.
		executeAsyncRequest(callback, AsyncTask.THREAD_POOL_EXECUTOR,
				isCallbackWeak);
	}

	/**
	 * @param callback
	 *            request callback
	 * @param executor
	 * @param isCallbackWeak
	 */
	public void executeAsyncRequest(MyHttpRequestCallback callback,
			Executor executor, boolean isCallbackWeak) {
		// mHttpRequestBase is filled when the request is built, either earlier by this same
		// method's task or by MyHttpClient.executeRequest, so a built instance cannot be executed
		// here again.
		if (mHttpRequestBase != null) {
			throw new IllegalStateException(
					"Cannot support multiple execution");
		}
		// The callback is stored before the task starts so both notify methods can find it from
		// their threads.
		setRequestCallback(callback, isCallbackWeak);
		mRequestTask = new HttpRequestAsyncTask();
		mRequestTask.executeOnExecutor(executor);
	}

	/**
	 * Not yet supported.
	 */
	public MyHttpResponse executeSyncRequest() {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	/**
	 * @return a new {@link DefaultHttpClient} instance
	 */
	private DefaultHttpClient createDefaultHttpClient() {
		// A new client per call means async requests share no cookies or pooled connections; the
		// timeouts come from this instance's current values.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpClientParams = httpClient.getParams();
		HttpConnectionParams
				.setConnectionTimeout(httpClientParams, mConnectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClientParams, mSocketTimeout);
		HttpConnectionParams.setTcpNoDelay(httpClientParams, true);
		HttpConnectionParams.setSocketBufferSize(httpClientParams,
				DEFAULT_SOCKET_BUFFER_SIZE);
		HttpProtocolParams.setVersion(httpClientParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpClientParams, "Android");
		return httpClient;
	}

	/**
	 * Executes the request synchronously!
	 * 
	 * @param client
	 *            the {@link DefaultHttpClient} instance. To have cookie
	 *            session, a single instance of {@link DefaultHttpClient} should
	 *            be provided for all the requests.
	 */
	private MyHttpResponse makeRequest(DefaultHttpClient client) {

		// create and initialize HTTP Request
		buildRequest();

		// execute HTTP request
		HttpResponse httpResponse = null;

		long startTime = System.currentTimeMillis();
		log.debug("Start request...");

		try {
			// Runs on the task's background thread; an IOException is only printed, leaving
			// httpResponse null, so buildResponse returns null and the callback later receives
			// onRequestError.
			httpResponse = client.execute(mHttpRequestBase);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long durationTime = System.currentTimeMillis() - startTime;
		log.debug("Request finished! (Duration: " + (durationTime / 1000.0f)
				+ " sec)");

		// create MyHttpResponse and initialize it
		startTime = System.currentTimeMillis();
		log.debug("Start preparing response...");
		// Building the response and calling onBeforeFinish both happen here on the background
		// thread, before the task hands the result to onPostExecute.
		MyHttpResponse myResponse = buildResponse(httpResponse);
		durationTime = System.currentTimeMillis() - startTime;
		log.debug("Preparing response done! (Duration: "
				+ (durationTime / 1000.0f) + " sec)");

		// notify call back
		notifyBeforeRequestResult(myResponse);

		return myResponse;
	}

	/*
	 * Creates and sets up HTTP connection
	 */
	HttpRequestBase buildRequest() {
		String requestAbsoluteURL = appendQueryStringParamsToUrl(mBaseURL,
				mQueryStringParamsList);
		log.debug("*** Request URL: " + requestAbsoluteURL);
		log.debug("Request TYPE: " + mRequestType);

		/* create request string to hash it and set to be used as request id */
		String requestStringToHash = requestAbsoluteURL;
		requestStringToHash += mRequestType;

		// create request
		mHttpRequestBase = createRequest(requestAbsoluteURL);
		// On failure the method stops before computing an id, so mRequestId keeps whatever value
		// it had.
		if (mHttpRequestBase == null) {
			// cannot build this request
			log.error("Error creating HTTP request!");
			return null;
		}

		// Set request headers
		if (mHeadersToAppendList != null) {
			for (Header headerToAppend : mHeadersToAppendList) {
				mHttpRequestBase.addHeader(headerToAppend);
			}
			requestStringToHash += mHeadersToAppendList.toString();
		}
		if (mHeadersToSetList != null) {
			for (Header headerToSet : mHeadersToSetList) {
				mHttpRequestBase.setHeader(headerToSet);
			}
			requestStringToHash += mHeadersToSetList.toString();
		}

		// log the request headers
		Header[] requestHeaderList = mHttpRequestBase.getAllHeaders();
		for (int h = 0; h < requestHeaderList.length; h++) {
			log.debug("HTTP Request Header | " + requestHeaderList[h].getName()
					+ " : " + requestHeaderList[h].getValue());
		}

		// add the post params to the request string to hash for the request id
		if (mPostParamsToAppendList != null) {
			requestStringToHash += mPostParamsToAppendList.toString();
		}

		log.debug("requestStringToHash: " + requestStringToHash);
		// The query params are already part of the hashed string through the URL, so only changes
		// in URL, type, headers or form params give a different id.
		mRequestId = buildRequestId(requestStringToHash);
		log.debug("requestId: " + mRequestId);

		return mHttpRequestBase;
	}

	/**
	 * Builds a {@link MyHttpResponse} from the given HTTP response.
	 * 
	 * @param httpResponse
	 * @return null if httpResponse is null
	 */
	MyHttpResponse buildResponse(HttpResponse httpResponse) {
		MyHttpResponse myResponse = null;
		// A null response from a failed execute skips all parsing and yields null.
		if (httpResponse != null) {
			// successfully executed the request

			// create HTTP response
			myResponse = new MyHttpResponse();

			// HTTP status line (HTTP/1.1 200 OK)
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine != null) {
				log.debug("HTTP Response status code: "
						+ statusLine.getStatusCode());
				myResponse.setStatusLine(statusLine);
			}

			// HTTP response headers
			Header[] headerList = httpResponse.getAllHeaders();
			for (int h = 0; h < headerList.length; h++) {
				log.debug("HTTP Response Header | " + headerList[h].getName()
						+ " : " + headerList[h].getValue());
			}
			myResponse.setHeaders(headerList);

			// Response body
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				try {
					BufferedInputStream bis = new BufferedInputStream(
							httpEntity.getContent());
					if (bis != null) {
						long contentLength = httpEntity.getContentLength();
						// A declared length above Integer.MAX_VALUE is rejected before any
						// allocation; the catch below keeps the response with status and headers
						// but no body.
						if (contentLength > Integer.MAX_VALUE) {
							throw new IllegalArgumentException(
									"HTTP entity too large to be buffered in memory");
						}
						// Content-Length -1 (unknown) or 0 starts the buffer at 1024 bytes, which
						// grows as data arrives; a declared length of 5000 starts it at 5000.
						int buffersize = contentLength <= 0 ? DEFAULT_BUFFER_SIZE
								: (int) contentLength;

						try {
							int bytes = 0;
							byte data[] = new byte[DEFAULT_BUFFER_SIZE];
							ByteArrayBuffer buffer = new ByteArrayBuffer(
									buffersize);
							FileOutputStream output = null;

							try {
								int httpStatusCode = statusLine.getStatusCode();
								// The file is written only for 2xx statuses, so an error reply
								// does not replace mFileOut's contents, while the in-memory buffer
								// is filled for every status.
								if (mEnableOutFile && httpStatusCode >= 200
										&& httpStatusCode < 300) {
									log.debug("save response into file: "
											+ mFileOut.getAbsolutePath());
									output = new FileOutputStream(mFileOut);
								}

								while ((bytes = bis.read(data)) != -1) {
									if (output != null) {
										output.write(data, 0, bytes);
									}
									// Every chunk is buffered even in FILE mode, so memory use
									// grows with the body size in all modes and the bytes are only
									// dropped afterwards.
									buffer.append(data, 0, bytes);
								}
								if (mOutputMode == MyHttpRequestOutputMode.RESPONSE_DATA
										|| mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA) {
									// keep the response bytes only in the
									// output modes that ask for them
									log.debug("set response body");
									myResponse.setResponseBody(buffer
											.toByteArray());
								}
							} finally {
								// consume content of entity
								httpEntity.consumeContent();

								// The finally block releases the entity and closes the file and
								// input stream even when reading throws.
								if (output != null) {
									output.flush();
									output.close();
								}
								bis.close();
							}

						} catch (OutOfMemoryError ex) {
							// Running out of memory is rethrown as an IOException, which the outer
							// catch turns into a null result.
							System.gc();
							throw new IOException(
									"File too large to fit into available memory");
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// Only I/O failures discard the response; parse or size errors return it with
					// status and headers but without a body.
					myResponse = null;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} else {
			log.warn("HTTP Response is null!");
		}
		return myResponse;
	}

	/**
	 * Creates the request id as the MD5 hash of the given string
	 */
	private String buildRequestId(String requestStringToHash) {
		return VPUtilities.md5(requestStringToHash);
	}

	/**
	 * Creates a new HttpRequestBase (HttpGet, HttpPost) according to the
	 * mRequestType
	 * 
	 * @param url
	 * @return null if the request cannot be created
	 */
	private HttpRequestBase createRequest(String url) {
		HttpRequestBase httpRequest = null;
		try {
			switch (mRequestType) {
			case HEAD:
				HttpHead httpHead = new HttpHead(url);
				httpRequest = httpHead;
				break;
			case GET:
				httpRequest = new HttpGet(url);
				break;
			case POST:
				HttpPost httpPost = new HttpPost(url);
				// The form content type is set on every POST, also when a custom entity supplies
				// the body.
				httpPost.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
				// The param list is always created in the constructor and never reset to null, so
				// a POST with no entity and no params sends an empty form body.
				if (mHttpEntity != null) {
					httpPost.setEntity(mHttpEntity);
				} else if (mPostParamsToAppendList != null) {
					log.debug("Request POST params: "
							+ mPostParamsToAppendList.toString());
					httpPost.setEntity(new UrlEncodedFormEntity(
							mPostParamsToAppendList, "UTF-8"));
				}
				
				httpRequest = httpPost;

				HttpEntity httpPostEntity = httpPost.getEntity();
				// Only repeatable entities are logged, because reading a non-repeatable stream
				// here would use up the body before it is sent.
				if (httpPostEntity != null && httpPostEntity.isRepeatable()) {
					log.debug("Request BODY: "
							+ VPUtilities.inputStreamToString(httpPostEntity
									.getContent()));
				} else {
					log.debug("No Request BODY");
				}

				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				httpRequest = httpPut;
				if (mHttpEntity != null) {
					httpPut.setEntity(mHttpEntity);
				}
				HttpEntity httpPutEntity = httpPut.getEntity();
				if (httpPutEntity != null && httpPutEntity.isRepeatable()) {
					log.debug("Request BODY: "
							+ VPUtilities.inputStreamToString(httpPutEntity
									.getContent()));
				} else {
					log.debug("No Request BODY");
				}
				break;
			case DELETE:
				HttpDelete httpDelete = new HttpDelete(url);
				httpRequest = httpDelete;
				break;
			// Any exception in this method, including one from a null mRequestType in the switch,
			// is printed and leaves httpRequest null, which buildRequest logs as an error.
			default:
				throw new Exception("Unsupported request type: "
						+ mRequestType);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpRequest;
	}

	/**
	 * Appends params as a query string to the url, adding "?" if the url
	 * doesn't end with it.
	 * 
	 * @param url
	 * @param params
	 */
	private String appendQueryStringParamsToUrl(String url,
			List<NameValuePair> params) {
		if (params != null && params.size() != 0) {
			if (!url.endsWith("?")) {
				url += "?";
			}
			// Pairs are form-encoded in UTF-8 and joined with &.
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			url += paramString;
		}
		return url;
	}

	/**
	 * Clears both references first so that only one form of callback is ever set; it also replaces
	 * a callback given to executeAsyncRequest.
	 */
	public void setRequestCallback(MyHttpRequestCallback myHttpRequestCallback,
			boolean isCallbackWeak) {
		mWeakMyHttpRequestCallback = null;
		mMyHttpRequestCallback = null;
		if (isCallbackWeak) {
			mWeakMyHttpRequestCallback = new WeakReference<MyHttpRequestCallback>(
					myHttpRequestCallback);
		} else {
			mMyHttpRequestCallback = myHttpRequestCallback;
		}
	}

	public void removeRequestCallback() {
		mMyHttpRequestCallback = null;
		mWeakMyHttpRequestCallback = null;
	}

	/**
	 * The strong callback is tried first, then the weak one, and a collected weak target counts as
	 * no callback. A null response means error, and onRequestFinish follows in both cases.
	 */
	private void notifyRequestResult(MyHttpResponse myHttpResponse) {
		MyHttpRequestCallback callback = mMyHttpRequestCallback;
		if (callback == null && mWeakMyHttpRequestCallback != null) {
			callback = mWeakMyHttpRequestCallback.get();
		}
		if (callback != null) {
			if (myHttpResponse != null) {
				// successfully made the request
				callback.onRequestSuccess(myHttpResponse);
			} else {
				callback.onRequestError(myHttpResponse);
			}
			callback.onRequestFinish(myHttpResponse);
		} else {
			log.warn("MyHttpRequestCallback is null!");
		}
	}

	/**
	 * Same lookup as notifyRequestResult, but it is called from makeRequest on the background
	 * thread and passes null responses through as well.
	 */
	private void notifyBeforeRequestResult(MyHttpResponse myHttpResponse) {
		MyHttpRequestCallback callback = mMyHttpRequestCallback;
		if (callback == null && mWeakMyHttpRequestCallback != null) {
			callback = mWeakMyHttpRequestCallback.get();
		}
		if (callback != null) {
			callback.onBeforeFinish(myHttpResponse);
		} else {
			log.warn("MyHttpRequestCallback is null!");
		}
	}

	public File getFileOut() {
		return mFileOut;
	}

	/**
	 * @return a non-unique request id using hash calculated based on request
	 *         url, request type, headers and post params!!
	 */
	public String getRequestId() {
		return mRequestId;
	}

	/**
	 * Example: FILE with a null file throws; RESPONSE_DATA with a file stores the file but leaves
	 * writing disabled.
	 */
	public void setOutputMode(MyHttpRequestOutputMode outputMode, File fileOut) {
		mOutputMode = outputMode;
		if ((mOutputMode == MyHttpRequestOutputMode.FILE || mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA)
				&& fileOut == null) {
			throw new IllegalArgumentException("fileOut cannot be null");
		}

		if (fileOut == null
				|| mOutputMode == MyHttpRequestOutputMode.RESPONSE_DATA) {
			mEnableOutFile = false;
		} else {
			mEnableOutFile = true;
		}
		mFileOut = fileOut;
	}

	public MyHttpRequestOutputMode getOutputMode() {
		return mOutputMode;
	}

	/**
	 * Executes the request in the background and delivers the result to the
	 * callback.
	 */
	private class HttpRequestAsyncTask extends
			AsyncTask<String, Integer, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected MyHttpResponse doInBackground(String... params) {
			// The response built here is handed by AsyncTask to onPostExecute as its result.
			return makeRequest(createDefaultHttpClient());
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			super.onPostExecute(result);
			// AsyncTask runs onPostExecute on the UI thread, so the success, error and finish
			// callbacks are delivered there.
			notifyRequestResult(result);
		}
	}
}
