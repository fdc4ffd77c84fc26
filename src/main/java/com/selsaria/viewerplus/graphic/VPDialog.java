package com.selsaria.viewerplus.graphic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog that puts its title and content inside a VPDialogView instead of the platform dialog
 * layout.
 */
public class VPDialog extends Dialog {
	VPDialogView dialogView;

	/**
	 * Creates a non-theme-based VPDialog.
	 *
	 * @param context The context within which we will create the dialog. This
	 *                should <strong>not</strong> be an application context.
	 */
	public VPDialog(Context context) {
		super(context);
		init();
	}

	public VPDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	/**
	 * Creates a VPDialog.
	 *
	 * @param context The context within which we will create the dialog. This
	 *                should <strong>not</strong> be an application context.
	 * @param theme   A theme resource that defines the dialog's properties.
	 */
	public VPDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	private void init(){
		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogView = new VPDialogView(getContext());
		setContentView(dialogView);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Sets the text of the view's own title; the window title is hidden.
		dialogView.setTitle(title);
	}

	public void addViewToLeftOfTitle(View v){
		dialogView.addViewToLeftOfTitle(v);
	}
	
	public void addViewToRightOfTitle(View v){
		dialogView.addViewToRightOfTitle(v);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		// Views go into the content area below the title bar, not next to the whole dialog layout.
		dialogView.addContentView(view, params);
	}
}
