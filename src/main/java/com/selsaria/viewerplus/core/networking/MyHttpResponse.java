/*
 * Holds the parts of an HTTP response as plain mutable fields set through setters, with helpers
 * that decode the body to text and look up a header by name.
 */
package com.selsaria.viewerplus.core.networking;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public class MyHttpResponse {
	private static final Logger log = LoggerFactory.getLogger(MyHttpResponse.class);

	StatusLine mStatusLine;

	byte[] mResponseBody;

	Header[] mHeaders;

	public StatusLine getStatusLine() {
		return mStatusLine;
	}

	public void setStatusLine(StatusLine statusLine) {
		mStatusLine = statusLine;
	}

	public Header[] getHeaders() {
		return mHeaders;
	}

	public void setHeaders(Header[] headers) {
		mHeaders = headers;
	}

	public byte[] getResponseBody() {
		return mResponseBody;
	}
	/**
	 * Decodes the body as UTF-8; a null body throws NullPointerException in the String
	 * constructor, which is caught and logged, so the result is null.
	 */
	public String getResponseBodyToString() {
		String responseString = null;
		try {
			responseString = new String(getResponseBody(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			log.error("responseBody is null!");
		}
		return responseString;
	}
	/**
	 * Same as the UTF-8 variant but with a caller-chosen charset; an unknown charset name also
	 * leaves the result null.
	 */
	public String getResponseBodyToString(String charsetName) {
		String responseString = null;
		try {
			responseString = new String(getResponseBody(), charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			log.error("responseBody is null!");
		}
		return responseString;
	}

	public void setResponseBody(byte[] responseBody) {
		mResponseBody = responseBody;
	}

	/**
	 * Returns the first header whose name matches exactly, case included, or null if none does;
	 * headers must already be set.
	 */
	public Header getFirstHeader(String name) {
		Header result = null;
		for (int i = 0; i < mHeaders.length; i++) {
			if (mHeaders[i].getName().equals(name)) {
				result = mHeaders[i];
				break;
			}
		}
		return result;
	}
}
