/*
 * Multiplexes three advertising notifications over one local-broadcast action. Each static sender
 * tags the intent with a NotificationType under the type key, plus its own extras. onReceive reads
 * the tag back and routes to the matching abstract callback. The senders use
 * VPApplication.staticContext instead of a caller's Context, so they can be called from code that
 * holds none. NotificationType is private, so only code in this class can create the tag values.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

public abstract class AdvertisingReceiver extends VPBroadcastReceiver {
	
	public static final String ADVERTISING_NOTIFICATION = "com.selsaria.viewerplus.adv.notification";
	
	/**
	 * Bundle keys shared by the senders and onReceive; a key changed on one side must change on
	 * the other, or the value reads back as null.
	 */
	private static final String TYPE = "type";
	private static final String BANNER_ORIENTATION = "orientation";
	private static final String BANNER_POSITION = "position";
	private static final String BANNER_SET_NAME = "setName";
	private static final String DOWNLOAD_RESULT = "result";
	
	
	@Override
	public void registerReceiver(Context context) {
		// Runs the base registration first, then also subscribes to the advertising action on the
		// local bus.
		super.registerReceiver(context);
		IntentFilter intentFilter = new IntentFilter(ADVERTISING_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this,intentFilter);
	}
	
	@Override
	public void unregisterReceiver(Context context) {
		super.unregisterReceiver(context);
	}
	
	public static void sendBroadcastSetChangedNotification(){
		Intent i = new Intent(ADVERTISING_NOTIFICATION);
		// Enum values go in as Serializable extras and come back out through getSerializable and a
		// cast in onReceive.
		i.putExtra(TYPE, NotificationType.SET_CHANGED);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}
	
	/**
	 * The bannerType parameter is stored under the position key, which onReceive reads back as a
	 * BannerPosition.
	 */
	public static void sendBroadcastBannerDownloadedNotification(String bannerSetName, BannerPosition bannerType, BannerOrientation orientation, DownloadResult result){
		Intent i = new Intent(ADVERTISING_NOTIFICATION);
		i.putExtra(TYPE, NotificationType.ADV_DOWNLOADED);
		i.putExtra(BANNER_POSITION, bannerType);
		i.putExtra(BANNER_ORIENTATION, orientation);
		i.putExtra(BANNER_SET_NAME, bannerSetName);
		i.putExtra(DOWNLOAD_RESULT, result);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}
	
	public static void sendBroadcastSingleBannerChangedNotification(BannerPosition bannerType){
		Intent i = new Intent(ADVERTISING_NOTIFICATION);
		i.putExtra(TYPE, NotificationType.SINGLE_BANNER_CHANGED);
		i.putExtra(BANNER_POSITION, bannerType);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}

	public AdvertisingReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle data = intent.getExtras();
		// The type tag picks the branch, and the other extras are read only in the branch that
		// needs them, so a SET_CHANGED intent carries nothing else.
		NotificationType type = (NotificationType) data.getSerializable(TYPE);
		switch (type) {
		case SET_CHANGED:
			onReceiveBannerSetChanged();
			break;
		case ADV_DOWNLOADED:
			String setName = data.getString(BANNER_SET_NAME);
			BannerPosition bannerDownloadedType = (BannerPosition) data.getSerializable(BANNER_POSITION);
			BannerOrientation bannerDownloadedOrientation = (BannerOrientation) data.getSerializable(BANNER_ORIENTATION);
			DownloadResult result = (DownloadResult) data.getSerializable(DOWNLOAD_RESULT);
			onReceiveBannerDownloadedNotification(setName, bannerDownloadedType, bannerDownloadedOrientation, result);
			break;
		case SINGLE_BANNER_CHANGED:
			BannerPosition bannerChangedposition = (BannerPosition) data.getSerializable(BANNER_POSITION);
			onReceiveSingleBannerChangedNotification(bannerChangedposition);
			break;
		default:
			break;
		}
	}

	/**
	 * Tag values stored under TYPE; adding one needs a sender, a case in onReceive and an abstract
	 * callback.
	 */
	private enum NotificationType{
		SET_CHANGED, ADV_DOWNLOADED,SINGLE_BANNER_CHANGED
	}
	
	public abstract void onReceiveBannerSetChanged();

	public abstract void onReceiveBannerDownloadedNotification(String bannerSetName, BannerPosition bannerType, BannerOrientation orientation, DownloadResult result);
	
	public abstract void onReceiveSingleBannerChangedNotification(BannerPosition bannerPosition);
}
