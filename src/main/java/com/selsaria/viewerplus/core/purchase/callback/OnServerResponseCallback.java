/*
 * Turns a server HTTP response into a success or failure callback for a SKU, and saves a
 * successful body to an optional cache file. A 200 response is read and passed to
 * onServerResponseSuccess; any other status reads the body as an error message for
 * onServerResponseFail. When no body could be read and the status was not a failure, the cached
 * file is used instead.
 */
package com.selsaria.viewerplus.core.purchase.callback;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class OnServerResponseCallback {
	private static final Logger log = LoggerFactory.getLogger(OnServerResponseCallback.class);

	public void onServerResponse(String mainSku, HttpResponse response, File cachedResponse) {
		String rawResponse = null;
		boolean serverError = false;
		try {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				rawResponse = VPUtilities.inputStreamToString(is);
				log.info("raw response: %s", rawResponse);
                onServerResponseSuccess(mainSku, response, rawResponse);
				// The cache is written only after the success callback returns, and only when
				// there is both a file and a body.
				if (cachedResponse != null && rawResponse != null) {
					VPUtilities.writeStringToFile(rawResponse, cachedResponse, true);
				}
            } else {
				serverError = true;
				InputStream is = response.getEntity().getContent();
				String msg = VPUtilities.inputStreamToString(is);
				onServerResponseFail(mainSku, response, msg);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Fall back to the cached response when no usable body could be read from the server
		if (serverError) {
			return;
		}
		// With no body but a cache file, the file's content is reported as a success, or as a
		// failure if it reads as null or the file is missing.
		if (rawResponse == null && cachedResponse != null) {
			try {
				String fileContent = VPUtilities.inputStreamToString(new FileInputStream(cachedResponse));
				if (fileContent != null) {
					rawResponse = VPUtilities.inputStreamToString(new FileInputStream(cachedResponse));
					onServerResponseSuccess(mainSku, response, rawResponse);
				} else {
					onServerResponseFail(mainSku, response, "failed to read cached response file " + cachedResponse);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onServerResponseFail(mainSku, response, "Cached file not found: " + cachedResponse);
			}
		} else if (rawResponse == null) {
			onServerResponseFail(mainSku, response, "Unknown error! Shit happens!");
		}
	}

	protected abstract void onServerResponseSuccess(final String mainSku, HttpResponse response, String rawResponse);
	protected abstract void onServerResponseFail(final String mainSku, HttpResponse response, String rawResponse);
	public abstract void onPostExecute();
}
