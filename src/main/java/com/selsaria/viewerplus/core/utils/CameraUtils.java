/*
 * Reports whether the device declares the camera hardware feature, returning false when no context
 * is given.
 */
package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * VP camera utility.
 */

public class CameraUtils {

	public static boolean deviceHasCamera(Context context) {

		if (context == null) {
			return false;
		}

		final PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature("android.hardware.camera");
	}
}
