/*
 * Shows an untitled progress dialog: each constructor hands its arguments to Dialog and then calls
 * init, which drops the title bar, makes the window background transparent and inflates the
 * dialog_progress layout.
 */
package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.selsaria.viewerplus.R;

public class VPWaitDialog extends Dialog {

	public VPWaitDialog(Context context) {
		super(context);
		init();
	}

	public VPWaitDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public VPWaitDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	/**
	 * The title feature is requested before setContentView because window features must be set
	 * before content is added.
	 */
	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		setContentView(R.layout.dialog_progress);
	}

}
