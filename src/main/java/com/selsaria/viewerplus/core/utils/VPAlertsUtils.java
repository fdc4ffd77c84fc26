/*
 * Builds and shows cancelable message dialogs from a context: one with a single neutral OK button
 * that only dismisses, and one whose positive and negative buttons take labels from string
 * resource ids and run the caller's listeners.
 */
package com.selsaria.viewerplus.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class VPAlertsUtils {

	public static void showAlert(final Context context, final String message)
	{

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setCancelable(true);

		alertBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.show();
	}


	public static void showAlert(final Context context, final String message, final int positiveID, final DialogInterface.OnClickListener positiveListener, final int negativeID, final DialogInterface.OnClickListener negativeListener)
    {

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setCancelable(true);

		// Both ids are resolved through the given context, so each must be a valid string resource
		// for it.
		alertBuilder.setPositiveButton(context.getString(positiveID), positiveListener);
		alertBuilder.setNegativeButton(context.getString(negativeID), negativeListener);

		alertBuilder.show();
	}
	
}
