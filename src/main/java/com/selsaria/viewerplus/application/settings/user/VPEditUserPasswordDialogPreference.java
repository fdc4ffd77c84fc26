/*
 * Shows a password-change dialog preference that compares the new password with its confirmation
 * locally and then asks the user manager to change it. A listener created in init is registered
 * with the manager when the dialog view is built and removed on dismiss, and the manager reports
 * back through it. On success the wait dialog closes and a success message is shown, and closing
 * that message also closes the form. On failure a fixed error message is shown and the form stays
 * open.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserPasswordEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPEditUserPasswordDialogPreference extends DialogPreference {

    private final static Logger log = LoggerFactory.getLogger(VPEditUserPasswordDialogPreference.class);


    private EditText mOldPasswordField;
    private EditText mNewPasswordField;
    private EditText mNewPasswordConfirmField;

    private VPWaitDialog waitDialog;
    protected AbstractVPUserManager userManager;
    /**
     * One instance per preference, so the add in onCreateDialogView and the remove in onDismiss
     * refer to the same listener.
     */
    private OnEditUserPasswordEventListener onEditUserPasswordEventListener;


    public VPEditUserPasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VPEditUserPasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from both constructors; the listener forwards success and failure to this instance's
     * private handlers.
     */
    private void init() {
        userManager =  VPApplication.getInstance().getUserManager();
        onEditUserPasswordEventListener = new OnEditUserPasswordEventListener() {
            @Override
            public void onEditPasswordSuccess() {
                VPEditUserPasswordDialogPreference.this.onEditPasswordSuccess();
            }

            @Override
            public void onEditPasswordFail(String reason) {
                VPEditUserPasswordDialogPreference.this.onEditPasswordFail(reason);
            }
        };
    }

    @Override
    protected View onCreateDialogView() {
        View mainView = super.onCreateDialogView();

        mOldPasswordField = (EditText) mainView.findViewById(R.id.old_password_field);
        mNewPasswordField = (EditText) mainView.findViewById(R.id.new_password_field);
        mNewPasswordConfirmField = (EditText) mainView.findViewById(R.id.new_password_confirm_field);

        Button saveButton = (Button) mainView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClick save");
                editUserPasswordAction();
            }
        });

        // Registered each time the view is built and removed in onDismiss, so callbacks reach this
        // preference while its dialog is open.
        userManager.addOnEditUserPasswordEventListener(onEditUserPasswordEventListener);

        return mainView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        userManager.removeOnEditUserPasswordEventListener(onEditUserPasswordEventListener);
        super.onDismiss(dialog);
    }

    protected void editUserPasswordAction() {
        String oldPasswordValue = mOldPasswordField.getEditableText().toString();
        String newPasswordValue = mNewPasswordField.getEditableText().toString();
        String newPasswordConfirmValue = mNewPasswordConfirmField.getEditableText().toString();

        String formErrorMessage = "";

        // The only local check: e.g. new "abc" and confirm "abd" differ, so the mismatch message
        // is added and no request is sent; two empty fields are equal and pass.
        if (!newPasswordValue.equals(newPasswordConfirmValue)) {
            formErrorMessage += getContext().getResources().getString(R.string.error_new_password_confirm_must_match);
        }

        // An empty message means the check above passed.
        if(formErrorMessage.isEmpty()) {    // form is valid
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            // The old password is sent exactly as entered; it is not checked here.
            parameters.add(new BasicNameValuePair("old_password", oldPasswordValue));
            parameters.add(new BasicNameValuePair("new_password", newPasswordValue));

            // Shown before the request so either callback finds it to dismiss.
            showWaitDialog();
            userManager.editUserPassword(parameters);
        }
        else {
            String dialogTitle = getContext().getResources().getString(R.string.error);
            showDialogUserMessage(dialogTitle, formErrorMessage, false);
        }
    }

    private void onEditPasswordSuccess() {
        log.debug("onEditPasswordSuccess");
        dismissWaitDialog();
        String dialogTitle = getContext().getResources().getString(R.string.success);
        String dialogMessage = getContext().getResources().getString(R.string.password_update_success);
        // True makes closing the success message also close the password form, which runs
        // onDismiss and unregisters the listener.
        showDialogUserMessage(dialogTitle, dialogMessage, true);
    }

    private void onEditPasswordFail(String failReasons) {
        log.warn("onEditPasswordFail");
        dismissWaitDialog();
        String dialogTitle = getContext().getResources().getString(R.string.error);
        // The message is the fixed password_update_fail string rather than failReasons, and false
        // keeps the form open for another try.
        String dialogMessage = getContext().getResources().getString(R.string.password_update_fail);
        showDialogUserMessage(dialogTitle, dialogMessage, false);
    }

    protected void showWaitDialog() {
        waitDialog = new VPWaitDialog(getContext(), false, null);
        waitDialog.show();
    }

    protected void dismissWaitDialog() {
        // The guards let this run when no wait dialog exists; nulling the field lets the next save
        // create a new one.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    protected void showDialogUserMessage(final String dialogTitle, final String userMessage, final boolean finishActivityOnDismiss) {
        VPUserMessageDialog dialog = new VPUserMessageDialog(getContext(), dialogTitle, userMessage, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The preference dialog is closed only when the caller asked for it; otherwise the
                // form remains.
                if(finishActivityOnDismiss) {
                    getDialog().dismiss();
                }
            }
        });
        dialog.show();
    }



}
