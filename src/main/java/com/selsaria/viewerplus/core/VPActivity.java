/*
 * Base activity that shows debug alerts while in the foreground and can resize its window from
 * theme attributes. A receiver is registered in onResume and unregistered in onPause; each message
 * it gets opens an alert with an OK button and a button that sends the message by mail. After the
 * layout is set, dialogWidth and dialogHeight from the theme, when present, set the window size.
 */
package com.selsaria.viewerplus.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.receivers.DebugAlertReceiver;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class VPActivity extends Activity {
	
	/**
	 * Start at -1, meaning not set by the theme; they keep their values across later
	 * setContentView calls.
	 */
	private int height = -1;
	private int width = -1;
	
	/**
	 * The mail button passes the app name, the word "debug" and the alert text to
	 * VPUtilities.sendMail.
	 */
	private DebugAlertReceiver mDebugAlertReceiver = new DebugAlertReceiver() {
		@Override
		public void onReceive(final String message) {
			VPAlertsUtils.showAlert(VPActivity.this, message,
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, R.string.send_mail,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VPUtilities.sendMail(VPActivity.this,
									getResources().getString(R.string.app_name),
									"debug", message, null);
						}
					});
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		mDebugAlertReceiver.unregisterReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDebugAlertReceiver.registerReceiver(this);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// modifico la dim della finestra se è specificata negli styles
		boolean modifyWindowSize = false;
		// ottengo gli attributi custom del mio dialog
        TypedArray a = getTheme().obtainStyledAttributes(R.styleable.VPLifeCycleActivity);
        if (a!=null) {
        	// leggo quanti attributi definibili personalmente ha la classe theme
	        int n = a.getIndexCount();
	        
	        // cerco eventuali attributi dimension
			for (int i = 0; i < n; ++i) {
				int attr = a.getIndex(i);
				if (attr==R.styleable.VPLifeCycleActivity_dialogHeight) {
					height = a.getDimensionPixelSize(attr, -1);
					modifyWindowSize = true;
				}
				else if (attr==R.styleable.VPLifeCycleActivity_dialogWidth) {
					width = a.getDimensionPixelSize(attr, -1);
					modifyWindowSize = true;
				}				
			}
	        
	        // Make sure to recycle the TypedArray when you are done
	        a.recycle();
        }
        
        // When only one dimension came from the theme, the other is read from the current window
        // attributes; e.g. a theme width of 600 px with no height keeps the window's height and
        // sets the width to 600.
        if (modifyWindowSize) {
	        // modifico la dimensione della finestra se specificato nel theme
			if (width!=-1 && height!=-1)
				getWindow().setLayout(width, height);
			else if (width==-1 && height!=-1) {
				width = getWindow().getAttributes().width;
				getWindow().setLayout(width, height);
			}
			else if (width!=-1 && height==-1) {
				height = getWindow().getAttributes().height;
				getWindow().setLayout(width, height);
			}
        }
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
	}
}
