/*
 * A dialog fragment that collects a subscriber code, an email and a province code, sends them with
 * a fixed store value and the main magazine id to the shared user manager, and reacts to the
 * outcome reported through a listener. The listener is built in onAttach, registered in onResume
 * and removed in onPause, so results reach the fragment only while it is resumed. Submitting shows
 * a wait dialog and then sends the request. Success closes both the wait dialog and this fragment;
 * failure closes only the wait dialog and shows the reason in a message dialog.
 */
package com.selsaria.viewerplus.hearstcommons.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSendExternalSubscriptionEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.elnefen.commons.R;

import java.util.HashMap;

/**
 * This dialog displays input boxes for information required to activate an external subscription,
 * such as a subscriber code, an email and a province code.
 */
public class VPElnefenExternalSubscriptionsFragment extends DialogFragment {

    private static Logger log = LoggerFactory.getLogger(VPElnefenExternalSubscriptionsFragment.class);

    /**
     * Assigned from the application instance in onCreate; onResume, onPause and
     * onSendExternalSubscription all rely on it being set by then.
     */
    protected AbstractVPUserManager userManager;

    /**
     * Holds the wait dialog while a request is pending; it is null when no wait dialog has been
     * shown or after dismissWaitDialog.
     */
    private VPWaitDialog waitDialog;
    private EditText mSubscriberCodeEditText;
    private EditText mEmailEditText;
    private EditText mProvinceCodeEditText;

    /**
     * Created in onAttach, so it already exists when onResume registers it and onPause removes the
     * same instance.
     */
    OnSendExternalSubscriptionEventListener mOnExternalSubscriptionEventListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Init external subscription listener
        mOnExternalSubscriptionEventListener = new OnSendExternalSubscriptionEventListener() {
            // Both callbacks only forward to the protected hooks below, which hold the actual
            // reaction.
            @Override public void onSendExternalSubscriptionFail(String reasons) {
                VPElnefenExternalSubscriptionsFragment.this.onSendExternalSubscriptionFail(reasons);
            }

            @Override public void onSendExternalSubscriptionSuccess() {
                VPElnefenExternalSubscriptionsFragment.this.onSendExternalSubscriptionSuccess();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userManager = VPApplication.getInstance().getUserManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent; the fragment returns the view and does not
        // attach it to container itself.
        View view = inflater.inflate(R.layout.dialog_external_subscriptions, null);

        // Assign edit text views variables
        mSubscriberCodeEditText= (EditText) view.findViewById(R.id.field_subscriber_code);
        mEmailEditText = (EditText) view.findViewById(R.id.field_email);
        mProvinceCodeEditText = (EditText) view.findViewById(R.id.field_province_code);

        Button submit_button = (Button) view.findViewById(R.id.submit_button);
        // The fields are read when the button is clicked, not when the view is created.
        submit_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSendExternalSubscription();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This registration is paired with the removal in onPause.
        userManager.addOnSendExternalSubscriptionEventListener(mOnExternalSubscriptionEventListener);

        getDialog().setTitle(getResources().getString(R.string.digital_subscription));
    }

    @Override
    public void onPause() {
        super.onPause();

        userManager.removeOnSendExternalSubscriptionEventListener(mOnExternalSubscriptionEventListener);
    }

    protected void onSendExternalSubscription() {
        log.debug("onSendExternalSubscription");

        // Values are sent as typed, with no validation; an empty field is sent as an empty string.
        String subscriberCodeValue = mSubscriberCodeEditText.getEditableText().toString();
        String emailValue = mEmailEditText.getEditableText().toString();
        String provinceCode = mProvinceCodeEditText.getEditableText().toString();
        // The keys differ from the field names: the subscriber code goes under "pressdiCode" and
        // the province code under "prov".
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("pressdiCode", subscriberCodeValue);
        parameters.put("email", emailValue);
        parameters.put("prov", provinceCode);
        parameters.put("store", "pressdi");
        parameters.put("magazine_id", VPApplication.getInstance().getVPConfiguration().getMainMagazineId());

        // The wait dialog is shown before the send, so a result reported during the call still
        // finds a dialog to dismiss.
        showWaitDialog();
        userManager.sendExternalSubscription(parameters);
    }

    protected void onSendExternalSubscriptionSuccess() {
        log.debug("onSendExternalSubscriptionSuccess");

        dismissWaitDialog();
        // Only on success does the fragment close itself; on failure the form stays open with its
        // input, so it can be edited and sent again.
        dismiss();
    }

    protected void onSendExternalSubscriptionFail(String reasons) {
        log.warn("onSendExternalSubscriptionFail: " + reasons);

        dismissWaitDialog();

        // Display the error via dialog
        String dialogTitle = getResources().getString(R.string.error);
        // A null dismiss listener means nothing further happens when the error dialog closes.
        showUserMessageDialog(dialogTitle, reasons, null);
    }

    protected void showWaitDialog() {
        // Each call creates a new dialog and replaces the field.
        waitDialog = new VPWaitDialog(getActivity(), false, null);
        waitDialog.show();
    }

    protected void dismissWaitDialog() {
        // The guard allows calls when no dialog was shown or it has already closed; the field is
        // cleared in every case.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    protected void showUserMessageDialog(String dialogTitle, String userMessage, DialogInterface.OnDismissListener onDismissListener) {
        VPUserMessageDialog userMessageDialog = new VPUserMessageDialog(getActivity(), dialogTitle, userMessage, onDismissListener);
        userMessageDialog.show();
    }

}
