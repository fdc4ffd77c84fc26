/*
 * Shows a username and password form, sends the credentials through the application's user manager
 * and reports the outcome to the host activity. A button click shows a wait dialog and calls
 * actionLogin. actionLogin either fails at once on an empty field or calls login on the user
 * manager. The manager's result comes back through a listener that is registered only between
 * onResume and onPause. On success the catalog is fetched again, and only when that fetch
 * completes is the wait dialog dismissed and the host's OnLoginSuccess callback called. Both
 * outcomes are tracked along with the entered username.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPLoginFragment extends VPBaseFragment {

	private static final Logger log = LoggerFactory.getLogger(VPLoginFragment.class);

	/**
	 * Set in onCreateView and read again by actionLogin and both tracking calls, so those need the
	 * view to have been created first.
	 */
	private EditText mUserField, mPasswordField;
	protected AbstractVPUserManager mUserManager;

	/**
	 * Created once in onCreate, so onResume and onPause add and remove the same instance.
	 */
	private OnLoginEventListener onLoginEventListener;

	// Container Activity must implement this interface
	public interface OnLoginSuccess {
		public void onLoginSuccess();
	}

	/**
	 * Assigned in onAttach and used only after the catalog fetch that follows a successful login
	 * completes.
	 */
	protected OnLoginSuccess mOnLoginSuccessActivityCallback;

	/**
	 * Override onAttach method to ensure that the host activity implements the
	 * callback interface
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here, at attach time, with a message
		// naming its class rather than failing later on the first success.
		try {
			// Keep the host as OnLoginSuccess so we can send events
			// to it
			mOnLoginSuccessActivityCallback = (OnLoginSuccess) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(
					new StringBuilder().append(activity.getClass().getName())
							.append(" must implement ")
							.append(OnLoginSuccess.class.getName()).toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = this.getActivity().getActionBar();
		if (ab != null) {
			ab.setTitle(R.string.login);
		}

		// The retained instance survives activity re-creation, so the user manager and listener
		// survive it too; onAttach runs again for the new host and refreshes the callback.
		setRetainInstance(true);

		mUserManager = VPApplication.getInstance().getUserManager();

		onLoginEventListener = new OnLoginEventListener() {

			@Override
			public void onLoginSuccess() {
				VPLoginFragment.this.onLoginSuccess();
			}

			@Override
			public void onLoginFail(String reason) {
				VPLoginFragment.this.onLoginFail(reason);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.dialog_login, container,
				false);

		mUserField = (EditText) mainView.findViewById(R.id.username_field);
		mPasswordField = (EditText) mainView.findViewById(R.id.password_field);

		Button loginButton = (Button) mainView.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log.debug("onClick login");
				// The wait dialog is shown before validation; the empty-field path goes through
				// onLoginFail, which dismisses it again.
				VPLoginFragment.this.showWaitDialog(getActivity(), false);
				actionLogin();
			}
		});

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Login events that fire while the fragment is paused are not delivered here.
		mUserManager.addOnLoginEventListener(onLoginEventListener);

		VPApplication.getInstance().getVPTracker2()
				.trackAppSectionOpen(VPAppSection.LOGIN);
	}

	@Override
	public void onPause() {
		super.onPause();
		mUserManager.removeOnLoginEventListener(onLoginEventListener);
	}

	protected void actionLogin() {
		String usernameValue = mUserField.getText().toString();
		String passwordValue = mPasswordField.getText().toString();
		log.debug("login: " + usernameValue);

		// If either field is empty, the login fails locally with the empty_data message and no
		// request is made; for example, username "a" with password "" takes this branch. Only when
		// both fields are non-empty does the second branch build the request.
		if ((usernameValue != null && usernameValue.length() == 0)
				|| (passwordValue != null && passwordValue.length() == 0)) {
			onLoginFail(getResources().getString(R.string.empty_data));
		} else if (usernameValue != null && usernameValue.length() > 0
				&& passwordValue != null && passwordValue.length() > 0) {

			// The user manager receives the credentials as form pairs under the keys "username"
			// and "password".
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", usernameValue));
			params.add(new BasicNameValuePair("password", passwordValue));
			log.info("calling mUserManager.login()");
			mUserManager.login(params);
		}
	}

	/**
	 * The DownloadResult of the fetch is not inspected, so the host is notified whether or not the
	 * catalog download succeeded. The wait dialog stays up until then.
	 */
	protected void onLoginSuccess() {
		log.debug("onLoginSuccess!");

		// aggiornare il catalogo
		VPApplication.getInstance().getCatalogManager()
				.fetchCatalog(new CatalogFetchCompleteListener() {

					@Override
					public void onFetchComplete(ICatalog newCatalog,
							DownloadResult result) {
						log.debug("onFetchComplete");
						VPLoginFragment.this.dismissWaitDialog();

						mOnLoginSuccessActivityCallback.onLoginSuccess();

					}
				});

		// Tracking runs right after the fetch is started, not when it completes, and records
		// whatever text is still in the username field.
		VPApplication
				.getInstance()
				.getVPTracker2()
				.trackUserLogin(true,
						mUserField.getText().toString());
	}

	protected void onLoginFail(String reason) {
		log.debug("onLoginFail!");
		// Dismisses the wait dialog opened by the click handler, then shows the reason under the
		// user_login_error title.
		dismissWaitDialog();
		showUserMessageDialog(getActivity(), getActivity().getResources()
				.getString(R.string.user_login_error), reason, null);

		VPApplication
				.getInstance()
				.getVPTracker2()
				.trackUserLogin(false,
						mUserField.getText().toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		log.debug("onOptionItemSelected");

		switch (item.getItemId()) {
		// The home button pops the activity's fragment back stack instead of finishing the
		// activity.
		case android.R.id.home:
			getActivity().getFragmentManager().popBackStack();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ================= GETTER ==========================

	public EditText getUserField() {
		return mUserField;
	}

	public EditText getPasswordField() {
		return mPasswordField;
	}

}
