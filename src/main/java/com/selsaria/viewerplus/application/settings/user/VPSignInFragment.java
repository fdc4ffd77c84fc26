/*
 * Registration form: an email entered twice, a password entered twice, two privacy consent radio
 * pairs and an optional coupon. onSignIn checks every rule and gathers all failures into one
 * message. Only a fully valid form shows the wait dialog and calls signIn on the user manager. The
 * result arrives through an OnSignInEventListener that is registered in onResume and removed in
 * onPause. Success refetches the catalog and then shows a confirmation dialog whose dismissal
 * finishes the host activity; failure dismisses the wait dialog and shows the server message. A
 * separate underlined link opens the privacy text in a scrollable dialog.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSignInEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPSignInFragment extends VPBaseFragment {

	private static final Logger log = LoggerFactory
			.getLogger(VPSignInFragment.class);

	/**
	 * Each field is paired with a confirmation field; onSignIn requires each pair to match
	 * exactly.
	 */
	private EditText mUsernameField, mUsernameConfirmField,
			mPasswordField, mPasswordConfirmField;

	/**
	 * Each agree/disagree pair must have one button checked. The agree buttons alone decide the
	 * consent values that are sent.
	 */
	private RadioButton mPrivacyAgree, mPrivacyDisagree, mPrivacyThirdyAgree,
			mPrivacyThirdyDisagree;

	private EditText mCouponField;

	protected AbstractVPUserManager loginManager;
	private OnSignInEventListener mOnSignInEventListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps loginManager and the listener across activity re-creation.
		setRetainInstance(true);

		loginManager = VPApplication.getInstance().getUserManager();

		mOnSignInEventListener = new OnSignInEventListener() {

			@Override
			public void onSignInSuccess(String message) {
				VPSignInFragment.this.onSignInSuccess(message);
			}

			@Override
			public void onSignInFail(String message) {
				VPSignInFragment.this.onSignInFail(message);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.dialog_sign_in, container,
				false);

		mUsernameField = (EditText) mainView.findViewById(R.id.username_field);
		mUsernameConfirmField = (EditText) mainView
				.findViewById(R.id.username_confirm_field);
		mPasswordField = (EditText) mainView.findViewById(R.id.password_field);
		mPasswordConfirmField = (EditText) mainView
				.findViewById(R.id.password_confirm_field);

		mPrivacyAgree = (RadioButton) mainView
				.findViewById(R.id.privacy_agree_radio_button);
		mPrivacyDisagree = (RadioButton) mainView
				.findViewById(R.id.privacy_disagree_radio_button);
		mPrivacyThirdyAgree = (RadioButton) mainView
				.findViewById(R.id.privacy_thirdy_agree_radio_button);
		mPrivacyThirdyDisagree = (RadioButton) mainView
				.findViewById(R.id.privacy_thirdy_disagree_radio_button);

		mCouponField = (EditText) mainView.findViewById(R.id.coupon_field);

		Button signInButton = (Button) mainView
				.findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log.debug("onClick sign in");
				onSignIn();
			}
		});

		TextView privacyLink = (TextView) mainView
				.findViewById(R.id.privacy_link);
		// OR-ing in the underline flag keeps the view's existing paint flags.
		privacyLink.setPaintFlags(privacyLink.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		privacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log.debug("onClick privacy link");
				String dialogTitle = VPSignInFragment.this.getResources()
						.getString(R.string.privacy);
				String userMessage = VPSignInFragment.this.getResources()
						.getString(R.string.privacy_text);

				VPUserMessageDialog infoDialog = new VPUserMessageDialog(
						VPSignInFragment.this.getActivity(), dialogTitle,
						userMessage, null);

				// A scrolling movement method lets the long privacy text scroll inside the
				// dialog's text view; left gravity is applied to that same text.
				infoDialog.getTextView().setMovementMethod(
						new ScrollingMovementMethod());
				infoDialog.getTextView().setScrollbarFadingEnabled(true);
				infoDialog.getTextView().setGravity(Gravity.LEFT);
				infoDialog.show();
			}
		});

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored whenever the fragment becomes
		// visible again.
		loginManager.addOnSignInEventListener(mOnSignInEventListener);

		ActionBar ab = this.getActivity().getActionBar();
		if (ab != null) {
			ab.setTitle(R.string.pref_registration);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		loginManager.removeOnSignInEventListener(mOnSignInEventListener);
	}

	private void onSignIn() {
		log.debug("onSignIn");

		String usernameValue = mUsernameField.getText().toString();
		String usernameConfirmValue = mUsernameConfirmField.getText()
				.toString();
		String passwordValue = mPasswordField.getText().toString();
		String passwordConfirmValue = mPasswordConfirmField.getText()
				.toString();

		// These values are true when either button of a pair is checked, which means a choice was
		// made. Choosing "disagree" therefore passes validation and is sent as "false".
		Boolean privacyIsChecked = mPrivacyAgree.isChecked()
				|| mPrivacyDisagree.isChecked();
		Boolean privacy3rdIsChecked = mPrivacyThirdyAgree.isChecked()
				|| mPrivacyThirdyDisagree.isChecked();

		Boolean isPrivacyAccepted = mPrivacyAgree.isChecked();
		Boolean isPrivacyThirdyAccepted = mPrivacyThirdyAgree.isChecked();
		log.debug("valori " + isPrivacyAccepted.toString() + ", "
				+ isPrivacyThirdyAccepted.toString());

		String couponValue = mCouponField.getText().toString();

		// Each failed rule appends its message and a newline, so all problems appear together. For
		// example, an invalid email plus mismatched passwords gives a two-line message.
		String formErrorMessage = "";

		// The whole string must match Patterns.EMAIL_ADDRESS; null is rejected by isValidMail.
		if (!isValidMail(usernameValue)) {
			formErrorMessage += getResources().getString(
					R.string.error_email_not_valid)
					+ "\n";
		}

		// The confirmation uses String.equals, so case and surrounding spaces must match too.
		if (!usernameValue.equals(usernameConfirmValue)) {
			formErrorMessage += getResources().getString(
					R.string.error_email_confirm_must_match)
					+ "\n";
		}

		// The password only has to be non-empty; no length or character rule is applied.
		if (passwordValue.equals("")) {
			formErrorMessage += getResources().getString(
					R.string.error_password_not_empty)
					+ "\n";
		}

		if (!passwordValue.equals(passwordConfirmValue)) {
			formErrorMessage += getResources().getString(
					R.string.error_password_confirm_must_match)
					+ "\n";
		}

		// Both consent pairs must be answered; leaving either pair unchecked adds the same
		// accept_privacy message.
		if (!privacyIsChecked || !privacy3rdIsChecked) {
			formErrorMessage += getResources().getString(
					R.string.error_accept_privacy)
					+ "\n";
		}

		// OK form is valid!
		if (formErrorMessage.isEmpty()) {

			// Boolean.toString sends "true" or "false" for the two consents. The coupon is always
			// included, even as an empty string.
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("username", usernameValue));
			parameters.add(new BasicNameValuePair("password", passwordValue));
			parameters.add(new BasicNameValuePair("privacy", isPrivacyAccepted
					.toString()));
			parameters.add(new BasicNameValuePair("privacy3rd",
					isPrivacyThirdyAccepted.toString()));
			parameters.add(new BasicNameValuePair("coupon", couponValue));

			// The wait dialog appears only for a valid form and is dismissed by onSignInFail or
			// after the catalog fetch.
			showWaitDialog(getActivity(), false);
			loginManager.signIn(parameters);

		} else {
			// otherwise complain to the user
			log.debug("Form data validation fail!");
			String dialogTitle = getResources().getString(R.string.error);
			showUserMessageDialog(getActivity(), dialogTitle, formErrorMessage,
					null);
		}
	}

	/**
	 * After the catalog fetch completes, the sign_up_success text is shown, followed on a new line
	 * by the server message when that message is non-null and non-empty. Closing the dialog
	 * finishes the host activity.
	 */
	protected void onSignInSuccess(final String message) {
		log.debug("onSignInSuccess");

		// aggiornare il catalogo
		VPApplication.getInstance().getCatalogManager()
				.fetchCatalog(new CatalogFetchCompleteListener() {

					@Override
					public void onFetchComplete(ICatalog newCatalog,
							DownloadResult result) {
						VPSignInFragment.this.dismissWaitDialog();
						String dialogTitle = VPSignInFragment.this
								.getResources().getString(R.string.sign_up);
						String dialogMessage = VPSignInFragment.this
								.getResources().getString(
										R.string.sign_up_success);
						if (message != null && !message.isEmpty()) {
							dialogMessage += "\n" + message;
						}
						showUserMessageDialog(VPSignInFragment.this
								.getActivity(), dialogTitle, dialogMessage,
								new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										VPSignInFragment.this.getActivity()
												.finish();
									}
								});
					}
				});

		// Registration is tracked as soon as the fetch starts, without waiting for it to complete.
		VPApplication.getInstance().getVPTracker2().trackUserRegistration();
	}

	protected void onSignInFail(String message) {
		log.debug("onSignInFail");
		// Closes the wait dialog opened by onSignIn before the error is shown with the server's
		// message.
		dismissWaitDialog();

		String dialogTitle = getResources().getString(R.string.error);
		showUserMessageDialog(getActivity(), dialogTitle, message, null);
	}

	private boolean isValidMail(String mailAddress) {
		if (mailAddress == null)
			return false;

		return Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
	}
}
