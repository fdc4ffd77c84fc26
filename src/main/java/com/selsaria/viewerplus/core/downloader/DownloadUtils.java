package com.selsaria.viewerplus.core.downloader;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtils {

	private static final Logger log = LoggerFactory.getLogger(DownloadUtils.class);
	
	public static final int BUFFER_SIZE = 4096;
	public static final int CONNECT_TIMEOUT = 20000;
	public static final int READ_TIMEOUT = 20000;
	
	/**
	 * Retrieves a file from the web.
	 * 
	 * @param urlString
	 * @param outFile
	 * @param successStatusCodes Response status codes on which we count it as a success
	 * @param callback
	 * @return 
	 */
	public static DownloadResult download(String urlString, File outFile, int[] successStatusCodes,
			OnProgressUpdateCallback callback, Map<String, String> headerParams) {
		URL url;
		long fileSize = 0;

		long progressSize = 0;
		boolean isCancelled = false;

		int responseCode = 0;

		HttpURLConnection connection = null;
		FileOutputStream fos = null;

		// Data goes to a sibling ".vptemp" file first, so the real file only appears once the
		// download has been judged complete.
		File tempFile = new File(outFile.getAbsolutePath() + ".vptemp");

		try {
			// This sets a JVM-wide property, so it also affects every other connection opened
			// afterwards.
			System.setProperty("http.keepAlive", "false");
			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			if (headerParams != null) {
				for (String headerKey : headerParams.keySet()) {
					connection.setRequestProperty(headerKey, headerParams.get(headerKey));
				}
			}

			connection.connect();
			// getContentLength returns -1 when the server sends no length.
			fileSize = connection.getContentLength();
			responseCode = connection.getResponseCode();
			HashMap<String, String> headersResponse = new HashMap<String, String>();
			// Header index 0 is the status line, whose key is null; the loop stops only when both
			// key and value are null.
			for (int i = 0;; i++) {
				String headerKey = connection.getHeaderFieldKey(i);
				String headerValue = connection.getHeaderField(i);
				if (headerKey == null && headerValue == null) {
					log.debug("No more headers");
					break;
				} else {
					headersResponse.put(headerKey, headerValue);
				}
			}
			// Let the callback inspect the response headers before the download starts
			if(callback != null) {
				callback.onBeforeDownloadStart(fileSize, responseCode, headersResponse);
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			
			InputStream in = connection.getInputStream();

			fos = new FileOutputStream(tempFile);
			progressSize = 0;

			int bufferLength;
			// Bytes are read from the stream and written to the output file.
			isCancelled = callback != null ? callback.isCancelledCallback() : false;
			// A cancelled download leaves the loop early and is reported below as INTERRUPTED.
			while ((bufferLength = in.read(buffer)) > 0 && !isCancelled) {
				fos.write(buffer, 0, bufferLength);
				progressSize += bufferLength;
			
				// Update callback for progress
				if (callback != null) {
					// Percent of the expected size, for example 2048 of 8192 bytes gives 25. With
					// an unknown length of -1 this comes out negative.
					int progress = (int) ((progressSize * 100) / fileSize);
					callback.onProgressUpdate(progress, progressSize);
				}
				
				// Keep asking for isCancelled and write this value directly to a local boolean
				isCancelled = callback != null ? callback.isCancelledCallback() : false;
			}
			
			log.debug("DOWNLOAD FINISHED...");
			fos.flush();
			fos.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(responseCode, successStatusCodes), outFile);
			}
			return DownloadResult.FAILED;
		} catch (IOException ioex) {
			log.error("InputStream read IOException");
			ioex.printStackTrace();
			if (callback != null) {
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(responseCode, successStatusCodes), outFile);
			}
			return DownloadResult.FAILED;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Could not close output stream");
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Check if download finished
		if (progressSize < fileSize || isCancelled) {
			log.error("... INTERRUPTED");
			tempFile.delete();
			if (callback != null) {
				callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(responseCode, successStatusCodes), outFile);
			}
			return DownloadResult.INTERRUPTED;
		}

		// Check if file size is > 0(Invalid responses may have a size of 0)
		if (progressSize == 0 && fileSize <= 0) {
			log.error("... FAILED");
			tempFile.delete();
			if (callback != null) {
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(responseCode, successStatusCodes), outFile);
			}
			return DownloadResult.FAILED;
		}

		// Rename the file if the download was succesful
		tempFile.renameTo(outFile);
		log.info("... SUCCESS!");
		if (callback != null) {
			callback.onDownloadFinish(DownloadResult.SUCCESS,
					isSuccessResultCode(responseCode, successStatusCodes), outFile);
		}
		return DownloadResult.SUCCESS;
	}

	/**
	 * Check if statusCode is contained in array successStatusCodes
	 * 
	 * @param statusCode
	 * @param successStatusCodes
	 * @return true if statusCode is contained in successStatusCodes or false if not
	 */
	public static boolean isSuccessResultCode(int statusCode, int[] successStatusCodes) {
		for (int i = 0; i < successStatusCodes.length; i++) {
			if (statusCode == successStatusCodes[i]) {
				return true;
			}
		}
		return false;
	}
}
