package com.selsaria.viewerplus.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.issue.interfaces.ISyncSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VPUtilities {

	private static Logger log = LoggerFactory.getLogger(VPUtilities.class);

	static HashMap<String, String> languages = new HashMap<String, String>();
	static {
		languages.put("it", "italiano");
		languages.put("en", "inglese");
		languages.put("fr", "francese");
		languages.put("es", "spagnola");
	}

	/**
	 * get image dimension using BitMapFactory.decodeFile
	 * 
	 * @param uri
	 * @return
	 */
	public static Point getImageSize(String uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, no pixels are allocated; an unreadable file leaves outWidth
		// and outHeight at -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, options);

		int width = options.outWidth;
		int height = options.outHeight;
		return new Point(width, height);

	}

	/**
	 * Convert an inputstream to a byte array
	 * 
	 * @param in
	 *            the inputstream
	 * @return
	 */
	public static byte[] convertInputStreamToByteArray(InputStream in) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count = -1;
			// A read of zero bytes is not treated as end of stream; only -1 ends the loop.
			while ((count = in.read(data)) != -1) {
				bos.write(data, 0, count);
			}
			bos.flush();
			bos.close();
			// The input stream is closed only on success; after an IOException it stays open and
			// the method returns null.
			in.close();

			bytes = bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Copy a file from the assets to the specified path.
	 * 
	 * @param filenameFromAssets
	 *            The file path of the file to copy (relative to assets)
	 * @param path
	 *            The file path to copy the file to
	 * @param overWriteIfAlreadyExists
	 *            Whether to overwrite this file if it already exists in the
	 *            destination
	 * @return <code>true</code> if the file copy was a success
	 */
	public static boolean copyFileFromAssetsToPath(String filenameFromAssets, File path,
			boolean overWriteIfAlreadyExists) {
		boolean handled = false;
		// When overwrite is off, an existing file counts as success without touching the asset.
		if (!overWriteIfAlreadyExists && path.exists()) {
			log.debug("File " + path.getAbsolutePath() + " already exists");
			handled = true;
		} else {
			log.debug("File FROM assets: " + filenameFromAssets + " TO " + path.getAbsolutePath());
			// Relies on the application's static context being set before this runs.
			Context context = VPApplication.staticContext;
			AssetManager assetManager = context.getAssets();

			InputStream in = null;
			OutputStream out = null;

			try {
				in = assetManager.open(filenameFromAssets);
			} catch (IOException e) {
				log.error("Failed to get asset file list.", e);
			}

			if (in != null) {
				try {
					out = new FileOutputStream(path);
					// If copying throws, neither stream is closed and false is returned.
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					handled = true;
				} catch (IOException e) {
					log.error("Failed to copy asset file: " + path.getAbsolutePath(), e);
				}
			}
		}
		return handled;
	}

	/**
	 * Copy data from input stream to output stream.
	 * 
	 * @param in
	 *            The input stream
	 * @param out
	 *            The output stream
	 * @throws java.io.IOException
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static boolean unzipFile(File zip, File destinationUnzipedFolder, boolean overWriteIfAlreadyExists) {
		boolean handled = false;
		// When overwrite is off, an existing destination folder counts as success without opening
		// the archive at all, even if it holds a partial earlier extraction.
		if (!overWriteIfAlreadyExists && destinationUnzipedFolder.exists()) {
			log.debug("File " + destinationUnzipedFolder.getAbsolutePath() + " already exists");
			handled = true;
		} else {
			FileInputStream fis = null;
			ZipInputStream zin = null;
			try {
				fis = new FileInputStream(zip);
				zin = new ZipInputStream(fis);
				ZipEntry ze = null;
				log.debug("Starting unzip for: " + zip);
				// Canonicalizing both sides resolves "..", symlinks and relative segments, so
				// "a/../../x" is compared by where it really lands rather than by its text.
				String destinationPrefix = destinationUnzipedFolder.getCanonicalPath() + File.separator;
				while ((ze = zin.getNextEntry()) != null) {
					File currentEntryFile = new File(destinationUnzipedFolder, ze.getName());
					log.debug("Current entry path: " + currentEntryFile);
					// skip entries that would be written outside the destination folder
					if (!currentEntryFile.getCanonicalPath().startsWith(destinationPrefix)) {
						log.error("Skipping entry outside destination: " + ze.getName());
						zin.closeEntry();
						continue;
					}
					if (!ze.isDirectory()) {
						currentEntryFile.getParentFile().mkdirs();
						FileOutputStream fout = new FileOutputStream(currentEntryFile);
						BufferedOutputStream bufout = new BufferedOutputStream(fout, 2048);
						byte[] buffer = new byte[2048];
						int read = 0;
						// Reading from the ZipInputStream stops at the end of the current entry,
						// not at the end of the archive, so each file gets only its own bytes.
						while ((read = zin.read(buffer, 0, buffer.length)) != -1) {
							bufout.write(buffer, 0, read);
						}

						bufout.flush();
						bufout.close();

					} else {
						// mkdirs returns false when the directory already exists, so this message
						// also fires for directories a file entry already created; extraction
						// continues either way.
						if (!currentEntryFile.mkdirs()) {
							log.error("Fail directory creation: " + currentEntryFile.toString() + " already exists!");
						}
					}
					zin.closeEntry();
				}
				log.debug("Unzip complete");
				handled = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (zin != null) {
						zin.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}

			}
		}
		return handled;
	}

	/**
	 * Deletes the directory passed as parameter and any items contained within it
	 * 
	 * @param dirToDelete
	 *            the File pointing to the directory that should be deleted
	 */
	public static void deleteFolder(File dirToDelete) {
		File[] files = dirToDelete.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		dirToDelete.delete();
	}

	/**
	 * Reads a string from the InputStream
	 * 
	 * @param is
	 *            the InputStream from which to read
	 * @return the string
	 */
	public static String inputStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		boolean start = true;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with "\n" and no trailing newline is added, so "\r\n" line
				// endings and a final newline are not preserved.
				if (start) {
					start = false;
				} else {
					sb.append("\n");
				}
				sb.append(line);
			}
		} catch (IOException e) {
			// On a read error the text read so far is returned, not null.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return sb.toString();
	}

	/**
	 * Writes a string to a file
	 * 
	 * @param fileContents
	 *            the string to write
	 * @param outputFile
	 *            the File into which the string should be written. The File will be created or
	 *            overwritten if it already exists.
	 * @param forceOverWriteFileIfAlreadyExists
	 *            if <code>true</code> the file will be overwritten if it exist, otherwise not
	 */
	public static void writeStringToFile(String fileContents, File outputFile, boolean forceOverWriteFileIfAlreadyExists) {
		log.debug("writeStringToFile: " + outputFile.getAbsolutePath());
		if (!forceOverWriteFileIfAlreadyExists && outputFile.exists()) {
			log.warn("...file " + outputFile.getAbsolutePath() + " already exists!");
		} else {
			try {
				FileWriter out = new FileWriter(outputFile);
				out.write(fileContents);
				out.close();
				log.debug("Wrote to file: " + outputFile.getAbsolutePath() + " success!");
			} catch (IOException e) {
				log.error("writeStringToFile IOException: " + outputFile.getAbsolutePath());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes a string to a file
	 * 
	 * @param fileContents
	 *            the string to write
	 * @param outputFile
	 *            the File into which the string should be written. The File will be created or overwritten if it
	 *            already exists.
	 */
	public static void writeStringToFile(String fileContents, File outputFile) {
		writeStringToFile(fileContents, outputFile, true);
	}

	/**
	 * Writes a string to a file
	 * 
	 * @param stringToWrite
	 *            the string to write
	 * @param fileName
	 *            the name of the file. For internal file storage, which can not be made readable by external
	 *            applications.
	 * */
	public static boolean writeStringToFile(String stringToWrite, String fileName) {
		log.debug("writeStringToFile: " + fileName);
		Context context = VPApplication.staticContext;
		boolean handled = false;
		try {

			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// getBytes uses the platform default charset, while inputStreamToString reads back as
			// UTF-8.
			outputStream.write(stringToWrite.getBytes());
			outputStream.close();

			handled = true;
			log.debug("Wrote to file: " + fileName + " success!");

		} catch (FileNotFoundException fe) {
			log.error("writeStringToFile FileNotFoundException: " + fileName);
			fe.printStackTrace();
		} catch (IOException e) {
			log.error("writeStringToFile IOException: " + fileName);
			e.printStackTrace();
		}
		return handled;
	}

	/**
	 * Writes a byte array to a file, overwriting it if it already exists
	 * 
	 * @param byteArrayToWrite
	 *            the byte array to write
	 * @param outFile
	 *            the File to write to. The file will be created or overwritten if it already exists.
	 * */
	public static boolean writeByteArrayToFile(byte[] byteArrayToWrite, File outFile) {
		log.debug("writeByteArrayToFile: " + outFile.getAbsolutePath());
		boolean handled = false;
		try {
			FileOutputStream fos = new FileOutputStream(outFile);
			fos.write(byteArrayToWrite);
			fos.close();
			handled = true;
		} catch (FileNotFoundException fe) {
			log.error("writeStringToFile FileNotFoundException: " + outFile.getAbsolutePath());
			fe.printStackTrace();
		} catch (IOException e) {
			log.error("writeStringToFile IOException: " + outFile.getAbsolutePath());
			e.printStackTrace();
		}
		// Returns false after a failed write.
		return handled;
	}

	/**
	 * Reads the contents of a file to a String, that is returned as result of the method.
	 * 
	 * @param fileName
	 *            the name of the file to read, for file in local storage.
	 * @return the string contained in the file
	 **/
	public static String readStringFromFile(Context context, String fileName) {
		String fileContent = null;
		FileInputStream in = null;
		try {
			in = context.openFileInput(fileName);
			fileContent = inputStreamToString(in);
		} catch (FileNotFoundException e) {
			log.error("readStringFromFile FileNotFoundException: " + fileName);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.warn("Error while closing stream : " + fileName);
				}

			}
		}
		return fileContent;
	}

	/**
	 * Reads the contents of a file to a String, that is returned as result of the method.
	 * 
	 * @param file
	 *            the File to read
	 * @return the string contained in the file
	 **/
	public static String readStringFromFile(Context context, File file) {
		log.debug("readStringFromFile: " + file.getAbsolutePath());
		String fileContent = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			fileContent = inputStreamToString(fin);
		} catch (FileNotFoundException e) {
			log.error("readStringFromFile FileNotFoundException: " + file.getAbsolutePath());
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					log.warn("Error while closing stream : " + file.getAbsolutePath());
				}

			}
		}
		return fileContent;
	}

	public static String getAndroidDeviceId() {
		Context context = VPApplication.staticContext;
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName() {
		return android.os.Build.DEVICE;
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getOSType() {
		return "android";
	}

	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static boolean isTablet() {
		Context context = VPApplication.staticContext;
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean isSmartphone() {
		Context context = VPApplication.staticContext;
		return !context.getResources().getBoolean(R.bool.isTablet);
	}

	public static int getDeviceOrientation() {
		Context context = VPApplication.staticContext;
		return context.getResources().getConfiguration().orientation;
	}

	public static String getDeviceOrientationString() {
		int deviceOrientationId = getDeviceOrientation();
		// Any orientation other than landscape or portrait is reported as "undefined".
		return (deviceOrientationId == Configuration.ORIENTATION_LANDSCAPE) ? "landscape"
				: (deviceOrientationId == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "undefined";
	}

	public static String getAppVersionName() {
		Context context = VPApplication.staticContext;
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			log.debug("Error retrieving app versionName!");
			e.printStackTrace();
		}
		// An empty string means the package info could not be read.
		return (info != null) ? info.versionName : "";
	}

	public static int getAppVersionCode() {
		Context context = VPApplication.staticContext;
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		// -1 means the package info could not be read.
		int versionCode = -1;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			log.debug("Error retrieving app versionCode!");
			e.printStackTrace();
		}
		if (info != null) {
			versionCode = info.versionCode;
		}
		return versionCode;
	}

	// storage infos
	/** Get the internal total space value */
	public static String getInternalTotalSpace() {
		// This measures the system root partition, not the app's data partition.
		StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		/* convert in MB */
		long Total = ((long) statFs.getBlockCount() * (long) statFs.getBlockSize()) / 1048576;
		return formatDiskSpace(Total);
	}

	/** Get the internal free space value */
	public static String getInternalFreeSpace() {
		StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		/* convert in MB */
		long Free = ((long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize()) / 1048576;
		return formatDiskSpace(Free);
	}

	/** Get the internal busy space value */
	public static String getInternalBusySpace() {
		StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		/* convert in MB */
		long Total = ((long) statFs.getBlockCount() * (long) statFs.getBlockSize()) / 1048576;
		long Free = ((long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize()) / 1048576;
		// Busy is the difference of two separately rounded megabyte values, so it can be off by
		// one from the exact figure.
		long Busy = Total - Free;
		return formatDiskSpace(Busy);
	}

	/** Get the external total space value */
	public static String getExternalTotalSpace() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		/* convert in MB */
		long Total = ((long) statFs.getBlockCount() * (long) statFs.getBlockSize()) / 1048576;
		return formatDiskSpace(Total);
	}

	/** Get the external free space value */
	public static String getExternalFreeSpace() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		/* convert in MB */
		long Free = ((long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize()) / 1048576;
		return formatDiskSpace(Free);
	}

	/** Get the external busy space value */
	public static String getExternalBusySpace() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		/* convert in MB */
		long Total = ((long) statFs.getBlockCount() * (long) statFs.getBlockSize()) / 1048576;
		long Free = ((long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize()) / 1048576;
		long Busy = Total - Free;
		return formatDiskSpace(Busy);
	}

	/**
	 * Convert the value in GB if greater than 1024MB
	 * */
	public static String formatDiskSpace(long diskSpace) {
		// Values are whole megabytes and the GB figure uses integer division, so 1536 MB shows as
		// "1 Gb"; exactly 1024 stays "1024 Mb".
		return (diskSpace > 1024) ? (diskSpace / 1024) + " Gb" : diskSpace + " Mb";
	}

	public static boolean isAppInstalled(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static boolean isConnectionAvailable() {
		ConnectivityManager connectivityManager16 = (ConnectivityManager) VPApplication.staticContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager16.getActiveNetworkInfo();

		return ((activeNetInfo != null) && (activeNetInfo.isConnected()));
	}

	public static String getConnectionTypeName() {
		ConnectivityManager connectivityManager16 = (ConnectivityManager) VPApplication.staticContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager16.getActiveNetworkInfo();
		String connectionTypeName = "NO_CONNECTION";
		if (activeNetInfo != null) {
			connectionTypeName = activeNetInfo.getTypeName();
		}
		return connectionTypeName;
	}

	/**
	 * Composes an email and opens a chooser to send it
	 * 
	 * @param context
	 * @param appName
	 * @param subject
	 * @param text
	 * @param picturePath
	 */
	public static final void sendMail(Context context, String appName, String subject, String text, String picturePath) {
		// sending mail
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");

		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if ((picturePath != null) && (picturePath.length() > 0)) {
			File file = new File(picturePath);
			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		context.startActivity(Intent.createChooser(sendIntent, "Email"));
	}

	/**
	 * Composes an email with an HTML body and opens a chooser to send it
	 * 
	 * @param context
	 * @param appName
	 * @param to
	 * @param subject
	 * @param text
	 * @param picturePath
	 */
	public static final void sendMail(Context context, String appName, String to, String subject, String text,
			String picturePath) {
		// sending mail
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/html");
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if ((picturePath != null) && (picturePath.length() > 0)) {
			File file = new File(picturePath);
			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		context.startActivity(Intent.createChooser(sendIntent, "Email"));
	}

	public static String md5(final String s) {

		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1, 3));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void reflectAction(Context activityContext, String action, Object[] params, Class<?>[] clazzs) {
		if (activityContext instanceof Activity) {
			try {
				// The method is looked up on the class of activityContext, which it is invoked on.
				Class topActivityClass = activityContext.getClass();
				Method method = topActivityClass.getMethod(action, clazzs);
				method.invoke(activityContext, params);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object instantiateClass(Class<?> itemClass, Object[] params, Class<?>[] paramsClass) {
		try {
			Constructor constructor = itemClass.getConstructor(paramsClass);
			// Returns null on any reflection failure, so callers must null-check rather than rely
			// on an exception.
			return constructor.newInstance(params);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int dpToPx(Context context, int dp) {
		float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round((float) dp * scale);
	}

	public static int getDrawableResourceFromName(String name, Context context) {
		String packageName = context.getPackageName();
		int resourceId = context.getResources().getIdentifier(name, "drawable", packageName);
		return resourceId;
	}

	public static String getTextFromHtml(String html) {
		String res = "";

		if (html != null && html.length() > 0) {
			// remove tags
			html = html.replaceAll("<br(.*?)\\>", "BR_REPLACE").replaceAll("<(.*?)\\>", "").replaceAll("<(.*?)\\\n", "")
					.replaceFirst("(.*?)\\>", "").replaceAll("BR_REPLACE", "<br>");
			res = Html.fromHtml(html).toString();
		} else {
			// Null input returns null and empty input returns the empty string unchanged.
			res = html;
		}

		return res;
	}

	public static List<String> getHtmlTagValues(String htmlString, String tag) {
		// The tag is inserted into the regex unescaped, and ".*?" does not cross line breaks, so
		// only single-line tag bodies are matched.
		String patternString = String.format("<%s>(.*?)\\</%s>", tag, tag);

		log.debug("getHtmlTagValues(String tag: " + tag + ")");
		log.debug("getHtmlTagValues(String patternString: " + patternString + ")");
		log.debug("getHtmlTagValues(String htmlString: " + htmlString + ")");

		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(htmlString);
		List<String> matches = new ArrayList<String>();

		while (matcher.find()) {
			matches.add(matcher.group(1));
		}

		return matches;
	}

	public static void showLanguageDialog(final Context context, final String lang) {
		log.debug("entering in showLanguageDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setPositiveButton("Installa", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The same package prefix as in checkTtsLanguage, so the store page is the package
				// that was checked.
				String langPackageName = context.getResources().getString(R.string.tts_package_name_language_pack) + lang;
				log.debug("langPackageName: " + langPackageName);
				dialog.dismiss();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + langPackageName)));
			}
		});
		alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.setCancelable(true);
		// A language code missing from the languages map yields null here, and the message is then
		// formatted with the text "null".
		String issueLanguage = languages.get(lang);
		log.debug("issueLanguage: " + issueLanguage);
		String msg = String.format(context.getResources().getString(R.string.dialog_download_language), issueLanguage);

		alert.setMessage(msg);
		alert.show();
	}

	public static void showMobileConnectionDialog(final Context context) {
		log.debug("entering in showMobileConnectionDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setPositiveButton(context.getResources().getString(R.string.settings_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					}
				});
		alert.setNegativeButton(context.getResources().getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alert.setCancelable(true);
		String msg = context.getResources().getString(R.string.connection_not_available);

		alert.setMessage(msg);
		alert.show();
	}

	public static DeviceType getDeviceType() {
		DeviceType deviceType = null;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) VPApplication.staticContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();
		mDisplay.getMetrics(mDisplayMetrics);

		if (isTablet()) {
			// IS TABLET
			deviceType = DeviceType.TABLET_HD;
			// Ranges are half-open [start, end), so a density exactly at a bucket boundary falls
			// into the higher bucket; e.g. 320 dpi matches XHIGH..XXHIGH, not HIGH..XHIGH.
			if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_LOW,
					DisplayMetrics.DENSITY_MEDIUM)) {
				deviceType = DeviceType.TABLET_HD;
			} else if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_MEDIUM,
					DisplayMetrics.DENSITY_HIGH)) {
				deviceType = DeviceType.TABLET_HD;
			} else if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_HIGH,
					DisplayMetrics.DENSITY_XHIGH)) {
				deviceType = DeviceType.TABLET_FULL_HD;
			} else if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_XHIGH,
					DisplayMetrics.DENSITY_XXHIGH)) {
				deviceType = DeviceType.TABLET_FULL_HD;
			} else {
				// IF >= 480 DPI (or below 120)
				deviceType = DeviceType.TABLET_FULL_HD;
			}

		} else {
			// IS SMARTPHONE
			deviceType = DeviceType.SMARTPHONE_LOW;
			if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_LOW,
					DisplayMetrics.DENSITY_MEDIUM)) {
				deviceType = DeviceType.SMARTPHONE_LOW;
			} else if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_MEDIUM,
					DisplayMetrics.DENSITY_HIGH)) {
				deviceType = DeviceType.SMARTPHONE_LOW;
			} else if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_HIGH,
					DisplayMetrics.DENSITY_XHIGH)) {
				deviceType = DeviceType.SMARTPHONE_HD;
			} else if (valueBetweenRange(mDisplayMetrics.densityDpi, DisplayMetrics.DENSITY_XHIGH,
					DisplayMetrics.DENSITY_XXHIGH)) {
				deviceType = DeviceType.SMARTPHONE_HD;
			} else {	
				// IF >= 480 DPI (or below 120)
				deviceType = DeviceType.SMARTPHONE_FULL_HD;
			}
		}

		return deviceType;
	}

	private static boolean valueBetweenRange(int value, int rangeStart, int rangeEnd) {
		return value >= rangeStart && value < rangeEnd;
	}

	/**
	 * Shows the software/virtual keyboard.
	 * 
	 * @param view
	 *            view whose context is used to obtain the input method manager
	 */
	public static void showSoftInput(View view) {
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (manager != null) {
				// This toggles the keyboard instead of forcing it shown, so calling it while the
				// keyboard is already up can hide it.
				manager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}

	}

	/**
	 * Hide the software/virtual keyboard.
	 * 
	 * @param view
	 *            view whose window token is used to hide the virtual keyboard
	 */
	public static boolean hideSoftInput(View view) {
		boolean ret = false;
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (manager != null) {
				ret = manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		return ret;
	}

	public static CountDownTimer handleVisibilityTimer(final View view, CountDownTimer timer, boolean wasClicked) {
		// Default delay of 3000 ms before a hidden view fades back in.
		return handleVisibilityTimer(view, timer, wasClicked, 3000);
	}

	public static CountDownTimer handleVisibilityTimer(final View view, CountDownTimer timer, boolean wasClicked,
			int countDownInterval) {
		if (view != null) {
			// The timer is created once and must be passed back on later calls; otherwise each
			// call builds a new timer and earlier ones keep running.
			if (timer == null) {
				timer = new CountDownTimer(countDownInterval, countDownInterval) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						try {
							if (view.getVisibility() != View.VISIBLE) {
								// fade in
								Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
								fadeIn.setDuration(100);
								fadeIn.setInterpolator(new DecelerateInterpolator());
								fadeIn.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
										// Visibility is set when the fade starts, not when it
										// ends, so the view is already visible during the 100 ms
										// fade-in.
										view.setVisibility(View.VISIBLE);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
									}
								});
								view.startAnimation(fadeIn);
							}
						} catch (NullPointerException e) {
							// VOID
						}
					}
				};
			}

			// Only a tap on a visible view hides it; a tap while hidden just restarts the
			// countdown, and the view reappears when the timer finishes.
			if (view.getVisibility() == View.VISIBLE && wasClicked) {
				// tapped while visible: hide the view until the timer shows it again
				view.setVisibility(View.INVISIBLE);
			}
			// Cancelling before starting resets the countdown, so each call postpones the
			// reappearance by the full interval.
			timer.cancel();
			timer.start();
		}
		return timer;
	}

	/**
	 * The id is the MD5 hex of device id, millisecond timestamp and a random value.
	 */
	public final static String genSynchId() {
		String deviceId = getAndroidDeviceId();
		long timestamp = System.currentTimeMillis();
		// nextLong can be negative, so the value ranges from -999 to 999.
		long randTimestamp = new Random().nextLong() % 1000;

		String finalStringToMd5 = deviceId + timestamp + randTimestamp;
		return md5(finalStringToMd5);
	}

	public static String hexColor(int color) {
		return String.format("#%08X", (0xFFFFFFFF & color));
	}

	public static String hexColorWhithoutAlpha(int color) {
		return String.format("#%06X", (0xFFFFFF & color));
	}

	public static ISyncSource mergeSyncSource(ISyncSource syncSrc1, ISyncSource syncSrc2) {
		final ISyncSource src1 = syncSrc1;
		final ISyncSource src2 = syncSrc2;

		ISyncSource merged = new ISyncSource() {

			@Override
			public void onSynchronizableUpdated(Synchronizable updated) {
				// Each event is routed to the first source that already holds the synch id, src1
				// before src2; an item known to neither is dropped.
				if (src1.listSavedSynchronizablesAsMap().containsKey(updated.getSynchId())) {
					src1.onSynchronizableUpdated(updated);
				} else if (src2.listSavedSynchronizablesAsMap().containsKey(updated.getSynchId())) {
					src2.onSynchronizableUpdated(updated);
				}
			}

			@Override
			public void onSynchronizableDeleted(Synchronizable deleted) {
				if (src1.listSavedSynchronizablesAsMap().containsKey(deleted.getSynchId())) {
					src1.onSynchronizableDeleted(deleted);
				} else if (src2.listSavedSynchronizablesAsMap().containsKey(deleted.getSynchId())) {
					src2.onSynchronizableDeleted(deleted);
				}
			}

			@Override
			public void onSynchronizableCreated(Synchronizable created) {
				if (src1.listSavedSynchronizablesAsMap().containsKey(created.getSynchId())) {
					src1.onSynchronizableCreated(created);
				} else if (src2.listSavedSynchronizablesAsMap().containsKey(created.getSynchId())) {
					src2.onSynchronizableCreated(created);
				}
			}

			@Override
			public Map<String, Synchronizable> listSavedSynchronizablesAsMap() {
				// Entries from src2 are put last, so on a duplicate synch id the src2 object
				// replaces the src1 one in the merged map.
				Map<String, Synchronizable> map = new HashMap<String, Synchronizable>();
				map.putAll(src1.listSavedSynchronizablesAsMap());
				map.putAll(src2.listSavedSynchronizablesAsMap());

				return map;
			}

			@Override
			public List<Synchronizable> listSavedSynchronizables() {
				// Unlike the map, this list keeps duplicates: an item present in both sources
				// appears twice.
				List<Synchronizable> resources = new ArrayList<Synchronizable>();
				resources.addAll(src1.listSavedSynchronizables());
				resources.addAll(src2.listSavedSynchronizables());

				return resources;
			}

		};
		return merged;
	}

	private static final String[] DATE_FORMATS = new String[] { "dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "yyyy-MM", "yyyy" };

	/**
	 * Parses a date string trying the known formats in order
	 * 
	 * @param dateString
	 * @return The parsed date, or null if no format matches
	 */
	public static Date formatDate(final String dateString) {
		Date date = null;
		// Formats are tried in array order and the first that parses wins, so more specific
		// patterns must stay ahead of shorter ones like "yyyy-MM" and "yyyy" that would accept a
		// prefix of a longer string.
		for (String dateFormat : DATE_FORMATS) {
			// Without a locale the default locale decides month and day names, so "EEE, dd MMM"
			// strings with English names may fail on a non-English device; use the overload with a
			// locale for those.
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			try {
				// SimpleDateFormat.parse reads only as much of the string as the pattern needs, so
				// trailing text after a match is ignored rather than rejected.
				date = sdf.parse(dateString);
				break;
			} catch (ParseException e) {
				continue;
			}
		}

		// Null when no format matches; a null dateString makes parse throw a NullPointerException,
		// which is not caught here.
		return date;
	}

	/**
	 * Parses a date string trying the known formats in order, using the given locale
	 * 
	 * @param dateString
	 * @param locale
	 * @return The parsed date, or null if no format matches
	 */
	public static Date formatDate(final String dateString, final Locale locale) {
		Date date = null;
		for (String dateFormat : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
			try {
				date = sdf.parse(dateString);
				break;
			} catch (ParseException e) {
				continue;
			}
		}

		return date;
	}

	public static boolean checkTtsLanguage(Context context, String language) {
		boolean hasLanguage = false;
		// Null or empty language returns false with no dialog; "it" in any case is treated as
		// always available without checking for a package.
		if (language != null && !language.equals("")) {
			if (!language.equalsIgnoreCase("it")) {
				String packgName = context.getResources().getString(R.string.tts_package_name_language_pack);
				// The package checked is the resource prefix with the language code appended
				// directly, e.g. prefix + "fr".
				if (!isAppInstalled(context, packgName + language)) {
					showLanguageDialog(context, language);
				} else {
					hasLanguage = true;
				}
			} else
				hasLanguage = true;
		}
		return hasLanguage;
	}

}
