/*
 * Creates and optionally shows Toasts using the application-wide VPApplication.staticContext, so
 * callers need no context of their own, but that field must be set before any call. The get
 * methods build a toast from a string or a string resource id, with the short default or a given
 * duration, and optionally a gravity with zero offsets. Each show method builds through its
 * matching get method, calls show, and returns the toast so the caller can keep or cancel it.
 */
package com.selsaria.viewerplus.core.utils;

import android.widget.Toast;

import com.selsaria.viewerplus.core.VPApplication;

public class VPToastUtils {

	private VPToastUtils() {
		// NOP
	}

	// GET no duration

	public static Toast getToast(String text) {
		final Toast toast = Toast.makeText(VPApplication.staticContext, text, Toast.LENGTH_SHORT);
		return toast;
	}
	
	public static Toast getToast(int textId) {
		// The int overload of makeText resolves the value as a string resource id, not as text.
		final Toast toast = Toast.makeText(VPApplication.staticContext, textId, Toast.LENGTH_SHORT);
		return toast;
	}
	
	// GET with duration
	public static Toast getToastWithDuration(String text, int duration) {
		// The duration goes straight to makeText, so it should be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		final Toast toast = Toast.makeText(VPApplication.staticContext, text, duration);
		return toast;
	}
	
	public static Toast getToastWithDuration(int textId, int duration) {
		final Toast toast = Toast.makeText(VPApplication.staticContext, textId, duration);
		return toast;
	}
	
	// GET custom
	public static Toast getToast(String text, int gravity, int duration) {
		// A toast built with makeText has a view, so its text can be set on every platform version.
		final Toast toast = Toast.makeText(VPApplication.staticContext, text, duration);
		// The gravity replaces the default placement, with zero x and y offsets.
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(duration);
		return toast;
	}
	
	public static Toast getToast(String text, int gravity) {
		final Toast toast = Toast.makeText(VPApplication.staticContext, text, Toast.LENGTH_SHORT);
		// No custom duration is set here, so the toast keeps the default short duration.
		toast.setGravity(gravity, 0, 0);
		return toast;
	}
	
	public static Toast getToast(int textId, int gravity) {
		final Toast toast = Toast.makeText(VPApplication.staticContext, textId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		return toast;
	}


	// SHOW no duration
	public static Toast showToast(String text) {
		// Going through getToast keeps each show variant set up exactly like its get counterpart.
		final Toast toast = getToast(text);
		toast.show();
		return toast;
	}
	
	public static Toast showToast(int textId) {
		final Toast toast = getToast(textId);
		toast.show();
		return toast;
	}

	// SHOW with duration
	public static Toast showToastWithDuration(String text, int duration) {
		final Toast toast = getToastWithDuration(text, duration);
		toast.show();
		return toast;
	}
	
	public static Toast showToastWithDuration(int textId, int duration) {
		final Toast toast = getToastWithDuration(textId, duration);
		toast.show();
		return toast;
	}
	
	// SHOW custom
	public static Toast showToast(String text, int gravity, int duration) {
		final Toast toast = getToast(text, gravity, duration);
		toast.show();
		return toast;
	}
	
	public static Toast showToast(String text, int gravity) {
		final Toast toast = getToast(text, gravity);
		toast.show();
		return toast;
	}
	
	public static Toast showToast(int textId, int gravity) {
		final Toast toast = getToast(textId, gravity);
		toast.show();
		return toast;
	}
	
}
