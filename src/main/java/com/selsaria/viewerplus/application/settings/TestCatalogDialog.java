/*
 * Lets the user log into a test catalog with an app id and password through the shared
 * WebServiceManager, and log out again, with the catalog refetched after each. init, which every
 * constructor runs, builds the views, wires the three buttons and sets the starting state from the
 * stored credentials. OK checks that both fields are filled, shows a shared progress dialog and
 * calls loginTestCatalog. On success it swaps OK for Logout and refetches the catalog, closing
 * both dialogs when the fetch completes; on failure it shows an alert. Logout clears the login,
 * resets the form and refetches the catalog the same way.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

public class TestCatalogDialog extends Dialog {

    /**
     * Set once in init and read by the OK and Logout listeners.
     */
    WebServiceManager wsm;

    EditText appIdEditText;
    EditText passwordEditText;
    Button ok;
    Button cancel;
    Button logout;

    public TestCatalogDialog(Context context, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    public TestCatalogDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    public TestCatalogDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * setContentView must run before the findViewById lookups, or they return null.
     */
    private void init(final Context context) {
        setContentView(R.layout.dialog_test_catalog);
        setTitle(getContext().getResources().getString(R.string.pref_testcatalog));

        appIdEditText = (EditText) findViewById(R.id.dialog_test_catalog_app_id);
        passwordEditText = (EditText) findViewById(R.id.dialog_test_catalog_password);

        // The cast throws ClassCastException if the application's web service is not a
        // WebServiceManager.
        wsm = (WebServiceManager) VPApplication.getInstance().getWebservice();
        // A null in either half counts as "no stored login" in the check at the end of init.
        Pair<String, String> credentials = wsm.getCatalogCredentials();
        String appId = credentials.first;
        String password = credentials.second;

        ok = (Button) findViewById(R.id.dialog_test_catalog_ok);
        cancel = (Button) findViewById(R.id.dialog_test_catalog_cancel);
        logout = (Button) findViewById(R.id.dialog_test_catalog_logout);

        // One progress dialog serves both the login and the logout flow, and every completion path
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Attendere...");

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Only empty text is rejected: there is no trim, so a field holding " " passes.
                if (!appIdEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals("")) {

                    dialog.show();
                    wsm.loginTestCatalog(appIdEditText.getText().toString(), passwordEditText.getText().toString(), new WebServiceManager.LoginCatalogListener() {

                        @Override
                        public void onLoginSuccess() {
                            // View.post runs the UI changes on the main thread, whichever thread
                            // calls the listener.
                            v.post(new Runnable() {

                                @Override
                                public void run() {
                                    logout.setVisibility(View.VISIBLE);
                                    ok.setVisibility(View.GONE);
                                    // Both dialogs close only when the fetch reports completion,
                                    // whatever its DownloadResult.
                                    VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

                                        @Override
                                        public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                                            dialog.dismiss();
                                            TestCatalogDialog.this.dismiss();
                                        }

                                    });
                                }
                            });
                        }

                        @Override
                        public void onLoginFail() {
                            // On failure only the progress dialog closes, so the form stays open
                            // for another try.
                            v.post(new Runnable() {

                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    VPAlertsUtils.showAlert(TestCatalogDialog.this.getContext(), "Accesso all'area di test fallito");
                                }
                            });
                        }

                    });
                } else {
                    VPAlertsUtils.showAlert(TestCatalogDialog.this.getContext(), "Dati inseriti non validi");
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TestCatalogDialog.this.dismiss();
            }

        });

        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The buttons and fields change at once, but the dialogs stay open until the
                // refetch completes.
                dialog.show();
                wsm.logoutTestCatalog();
                logout.setVisibility(View.GONE);
                ok.setVisibility(View.VISIBLE);
                appIdEditText.setText("");
                passwordEditText.setText("");

                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

                    @Override
                    public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                        dialog.dismiss();
                        TestCatalogDialog.this.dismiss();
                    }

                });

            }
        });

        // Stored credentials prefill the fields and lock them, and Logout is shown; otherwise the
        // form is editable and OK is shown.
        if (appId == null || password == null) {
            appIdEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            logout.setVisibility(View.GONE);
            ok.setVisibility(View.VISIBLE);
        } else {
            appIdEditText.setText(appId);
            passwordEditText.setText(password);
            appIdEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            logout.setVisibility(View.VISIBLE);
            ok.setVisibility(View.GONE);
        }
    }
}
