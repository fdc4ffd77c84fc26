/*
 * Shows a settings dialog where the signed-in user sees their username and changes two privacy
 * consents, then sends them to the user manager. The form is filled from the manager's current
 * user. A listener is registered with the manager when the view is built and removed on dismiss.
 * Submit shows a wait dialog before calling editUserAccount, and the result comes back through
 * that listener: success closes the wait and preference dialogs, failure closes the wait dialog
 * and shows the reason while the form stays open.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserAccountEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPEditUserAccountDialogPreference extends DialogPreference {

	private final static Logger log = LoggerFactory.getLogger(VPEditUserAccountDialogPreference.class);
	
	private EditText mUsernameField;

	private RadioButton mPrivacyAgree;
	private RadioButton mPrivacyDisagree;
	private RadioButton mPrivacyThirdyAgree;
	private RadioButton mPrivacyThirdyDisagree;


	private VPWaitDialog waitDialog;
	/**
	 * Created once in init and reused, so the instance removed in onDismiss is the same one added
	 * in onCreateDialogView.
	 */
	private OnEditUserAccountEventListener mOnEditUserAccountEventListener;
    protected AbstractVPUserManager userManager;

	public VPEditUserAccountDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VPEditUserAccountDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Shared by both constructors; the listener forwards manager callbacks to this instance's
	 * onEditAccountSuccess and onEditAccountFail.
	 */
	private void init(Context context) {
		userManager =  VPApplication.getInstance().getUserManager();
        mOnEditUserAccountEventListener = new OnEditUserAccountEventListener() {
            @Override
            public void onEditAccountSuccess() {
                VPEditUserAccountDialogPreference.this.onEditAccountSuccess();
            }

            @Override
            public void onEditAccountFail(String reason) {
                VPEditUserAccountDialogPreference.this.onEditAccountFail(reason);
            }
        };
    }

	@Override
    protected View onCreateDialogView() {
		View mainView = super.onCreateDialogView();
		mUsernameField = (EditText) mainView.findViewById(R.id.username_field);
		mPrivacyAgree = (RadioButton) mainView.findViewById(R.id.privacy_agree_radio_button);
		mPrivacyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_disagree_radio_button);
		mPrivacyThirdyAgree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_agree_radio_button);
		mPrivacyThirdyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_disagree_radio_button);

		// The username is shown read-only and is not part of the submitted parameters.
		mUsernameField.setEnabled(false);
        mUsernameField.setText(userManager.getUser().getUsername());

		// In each radio pair, the button that matches the user's stored consent is checked when
		// the dialog opens.
		if(userManager.getUser().hasAcceptedPrivacy())
		{
			mPrivacyAgree.setChecked(true);
		}else
		{
			mPrivacyDisagree.setChecked(true);
		}
		if(userManager.getUser().hasAcceptedThirdPartyPrivacy())
		{
			mPrivacyThirdyAgree.setChecked(true);
		}else
		{
			mPrivacyThirdyDisagree.setChecked(true);
		}

		Button submitButton = (Button) mainView.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.debug("onClick submit");
				onEditUserAccount();
			}
		});

		// set a custom handler for the privacy link
		TextView privacyLink = (TextView) mainView.findViewById(R.id.privacy_link);
		// ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline.
		privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		privacyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.debug("onClick privacy link");
				String dialogTitle = getContext().getResources().getString(R.string.privacy);
				String userMessage = getContext().getResources().getString(R.string.privacy_text);
				VPUserMessageDialog dialog = new VPUserMessageDialog(VPEditUserAccountDialogPreference.this.getContext(), dialogTitle, userMessage, null);
				// Scrolling movement lets text taller than the dialog be scrolled, and left
				// gravity aligns it; this message dialog passes no dismiss listener.
				dialog.getTextView().setMovementMethod(new ScrollingMovementMethod());
				dialog.getTextView().setScrollbarFadingEnabled(true);
				dialog.getTextView().setGravity(Gravity.LEFT);
				dialog.show();
			}
		});


		// Registered each time the view is built and paired with the removal in onDismiss, so this
		// preference receives callbacks from dialog creation until dismissal.
		userManager.addOnEditUserAccountEventListener(mOnEditUserAccountEventListener);
		return mainView;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		log.debug("onDismiss");
		userManager.removeOnEditUserAccountEventListener(mOnEditUserAccountEventListener);
		super.onDismiss(dialog);
	}

	private void onEditUserAccount() {
		log.debug("onSubmit");

		// Only the agree buttons are read, so a checked disagree button yields false.
		Boolean privacyIsChecked = mPrivacyAgree.isChecked();
		Boolean privacy3rdIsChecked = mPrivacyThirdyAgree.isChecked();
		String formErrorMessage = "";

		if(formErrorMessage.isEmpty()) {	// form is valid
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Boolean.toString sends "true" or "false"; e.g. agreeing to privacy but not to third
			// parties sends privacy3rd=false and privacy=true.
			parameters.add(new BasicNameValuePair("privacy3rd", privacy3rdIsChecked.toString()));
			parameters.add(new BasicNameValuePair("privacy", privacyIsChecked.toString()));

			// The wait dialog is shown before the request so it exists when either callback calls
			// dismissWaitDialog.
			showWaitDialog();
			userManager.editUserAccount(parameters);
		}
		else {
			log.debug("Form data validation fail!");
			String dialogTitle = getContext().getResources().getString(R.string.error);
			showUserMessageDialog(dialogTitle, formErrorMessage, false);
		}
	}


	protected void onEditAccountSuccess() {
		log.debug("onEditAccountSuccess");
		dismissWaitDialog();
		// Closes the preference dialog itself, which reaches onDismiss and unregisters the
		// listener.
		getDialog().dismiss();
	}

	protected void onEditAccountFail(final String reason) {
		log.debug("onEditAccountFail");
		dismissWaitDialog();
		String dialogTitle = getContext().getResources().getString(R.string.error);
		// Passes false, so the form stays open for another attempt after the message is closed.
		showUserMessageDialog(dialogTitle, reason, false);
	}

	protected void showWaitDialog() {
		waitDialog = new VPWaitDialog(getContext(), false, null);
		waitDialog.show();
	}

	protected void dismissWaitDialog() {
		// The null and showing checks make repeated or early calls harmless; clearing the field
		// lets the next submit create a fresh dialog.
		if (waitDialog != null && waitDialog.isShowing())
		{
			waitDialog.dismiss();
		}
		waitDialog = null;
	}

	protected void showUserMessageDialog(final String dialogTitle, final String userMessage, final boolean finishActivityOnDismiss) {
		VPUserMessageDialog dialog = new VPUserMessageDialog(getContext(), dialogTitle, userMessage, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// When true, closing the message also closes the preference dialog.
				if (finishActivityOnDismiss) {
					getDialog().dismiss();
				}
			}
		});
		dialog.show();
	}

}
