package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A dialog box to display one or many lines of information
 *
 */
public class VPUserMessageDialog extends Dialog {

	/**
	 * The context in which to display notification information
	 */
	private Context mContext;

	/**
	 * The user notification that will be displayed at the middle of the dialog
	 */
	private String mUserMessage;

	/**
	 * Body text
	 */
	private TextView mTextView;

	/**
	 * Do not use
	 */
	private VPUserMessageDialog(Context context) {
		super(context);
	}

	/**
	 * Do not use
	 */
	private VPUserMessageDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Do not use
	 */
	private VPUserMessageDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Use this constructor
	 * 
	 * @param context
	 * @param dialogTitle
	 * @param userMessage
	 */
	public VPUserMessageDialog(Context context, String dialogTitle,
			String userMessage, OnDismissListener onDismissListener) {
		// The plain Dialog constructor is used, so the dialog takes the default theme of the
		// context.
		this(context);

		init(context, dialogTitle, userMessage, onDismissListener);
	}

	/**
	 * Initialisation of the dialog
	 * 
	 * @param context
	 * @param dialogTitle
	 * @param userMessage
	 * @param onDismissListener
	 */
	private void init(Context context, String dialogTitle, String userMessage,
			OnDismissListener onDismissListener) {

		// Set fields
		mContext = context;
		mUserMessage = userMessage;

		// Title
		if (dialogTitle != null) {
			setTitle(dialogTitle);
		} else {
			// requestWindowFeature must run before setContentView below; with no title given, the
			// title bar is removed instead of left empty.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Body
		View view = onCreateView();
		// onCreateView reads mContext and mUserMessage, so those fields must be set before this
		// call.
		setContentView(view);

		// Add listener
		if (onDismissListener != null) {
			setOnDismissListener(onDismissListener);
		}
	}


	/**
	 * Null until init has built the body; after construction it holds the view showing
	 * mUserMessage.
	 */
	public TextView getTextView() {
		return mTextView;
	}


	protected View onCreateView() {
		// Create text view
		mTextView = new TextView(mContext);

		// Set text
		mTextView.setText(mUserMessage);
		// Padding is in pixels, not density-independent units, so it looks smaller on dense
		// screens.
		mTextView.setPadding(15, 15, 15, 15);

		// Align text in the center
		mTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		return mTextView;
	}

}
