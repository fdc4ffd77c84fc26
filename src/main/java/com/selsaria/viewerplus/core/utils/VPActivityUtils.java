/*
 * Checks whether an explicit intent for the given activity class resolves through the package
 * manager with default-only matching, returning true when at least one activity matches.
 */
package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Activity utility.
 */

public class VPActivityUtils {

	public static boolean isActivityAvailable(final Context context, final Class<?> activityClass) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(context, activityClass);
		final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfo.size() > 0) {
			return true;
		}
		return false;
	}
}
