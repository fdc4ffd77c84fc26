/*
 * Extends the shared subscription settings screen with two preference entries, one to redeem a
 * coupon and one to open the external subscription dialog. Both entries are available only to
 * logged-in users; other users get an alert whose OK button opens the login activity. A coupon is
 * typed into an alert, kept in mCouponValue and sent through the user manager while a wait dialog
 * shows. The coupon listener is built in onAttach and registered only between onResume and
 * onPause. It tracks the result with the stored coupon value. On success it refetches the catalog
 * and refreshes the layout; on failure it shows the reason.
 */
package com.selsaria.viewerplus.hearstcommons.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.EditText;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivity;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionFragment;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSendCouponEventListener;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.elnefen.commons.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subscription customization
 */
public class VPElnefenSubscriptionsFragment extends VPSubscriptionFragment {

    private static Logger log = LoggerFactory.getLogger(VPElnefenSubscriptionsFragment.class);

    /**
     * Set in onCreate before the preference click listeners that read it can fire.
     */
    protected AbstractVPUserManager userManager;

    /**
     * Created in onAttach and registered in onResume, so it exists before it is registered.
     */
    OnSendCouponEventListener mOnSendCouponEventListener;
    /**
     * Starts empty and is overwritten each time OK is pressed in the coupon dialog; both result
     * handlers read it for tracking, so it holds the most recently submitted coupon.
     */
    String mCouponValue = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Init coupon listener
        mOnSendCouponEventListener = new OnSendCouponEventListener() {
            @Override public void onSendCouponSuccess() {
                VPElnefenSubscriptionsFragment.this.onSendCouponSuccess();
            }

            @Override public void onSendCouponFail(String reasons) {
                VPElnefenSubscriptionsFragment.this.onSendCouponFail(reasons);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userManager = VPApplication.getInstance().getUserManager();

        // findPreference returns null when no preference has this key, so "couponPref" must exist
        // in the preferences present after super.onCreate.
        Preference couponPref = findPreference("couponPref");
        couponPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                // Login is checked on every click, not once at setup, so a login done later takes
                // effect without recreating the fragment.
                if (userManager.isUserLoggedIn()) {
                    showCouponDialog();
                } else {
                    showLoginRequestedAlert();
                }
                // Returning true marks the click as handled whichever branch ran.
                return true;
            }
        });

        // This entry uses the same login gate, but its request and results are handled by the
        // separate dialog fragment, not by this fragment's coupon listener.
        Preference pressdiPref = findPreference("pressdiCodePref");
        pressdiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                if (userManager.isUserLoggedIn()) {
                    showExternalSubscriptionDialog();
                } else {
                    showLoginRequestedAlert();
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // This registration is paired with the removal in onPause.
        userManager.addOnSendCouponEventListener(mOnSendCouponEventListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        userManager.removeOnSendCouponEventListener(mOnSendCouponEventListener);
    }

    protected void showCouponDialog() {

        // A new alert and input field are built on each call, so no earlier input carries over.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        String alertTitle = getString(R.string.insert_coupon);
        alert.setTitle(alertTitle);

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        // Single-line mode keeps the coupon on one line.
        input.setSingleLine(true);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The value is stored in a field, not a local, because the result handlers run
                // later and track it.
                mCouponValue = input.getText().toString();

                List<NameValuePair> params = new ArrayList<>();
                // The request carries only the "coupon" parameter; the user manager is expected to
                // identify the logged-in user itself.
                params.add(new BasicNameValuePair("coupon", mCouponValue));

                // The wait dialog shown here is dismissed in either result handler below.
                showWaitDialog(getActivity(), false);
                userManager.sendCoupon(params);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // An empty listener means Cancel only closes the alert and sends nothing.
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        alert.show();

    }

    private void showExternalSubscriptionDialog() {
        // A new instance is shown on each click, with a null tag.
        DialogFragment fragment = new VPElnefenExternalSubscriptionsFragment();
        fragment.show(getFragmentManager(), null);
    }

    private void showLoginRequestedAlert() {

        AlertDialog.Builder dialog;

        dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.subscription_warning);
        // With cancelling disabled, the alert closes only through OK, which leads to the login
        // activity.
        dialog.setCancelable(false);

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startLoginActivity();
            }
        });

        dialog.show();

    }

    private void startLoginActivity() {
        // An explicit intent with no extras, and no result is awaited.
        Intent intent = new Intent(getActivity(), VPLoginActivity.class);
        startActivity(intent);
    }

    protected void onSendCouponSuccess() {
        log.debug("onSendCouponSuccess: refresh catalog");

        // The success is tracked before the catalog fetch starts.
        VPApplication.getInstance().getVPTracker2().trackCouponActivation(VPAppSection.SUBSCRIPTIONS, mCouponValue, VPTrackerEvent2.VPTrackerEventResult.SUCCESS);

        // The layout is refreshed and the wait dialog dismissed only when the fetch completes; the
        // catalog and DownloadResult arguments are not inspected, so this runs the same way
        // whatever the result.
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                log.debug("onFetchComplete");
                // refresh layout
                initOrRefreshLayout();
                dismissWaitDialog();
                VPToastUtils.showToast(getString(R.string.coupon_sent));
            }
        });

        // Notify right away, before the catalog fetch completes
        VPToastUtils.showToast(getString(R.string.coupon_sent));
    }

    protected void onSendCouponFail(String reasons) {
        log.warn("onSendCouponFail: " + reasons);

        // The failure is tracked with the same stored coupon value used on success.
        VPApplication.getInstance().getVPTracker2().trackCouponActivation(VPAppSection.SUBSCRIPTIONS, mCouponValue, VPTrackerEvent2.VPTrackerEventResult.FAIL);

        // The wait dialog is dismissed before the error dialog is shown.
        dismissWaitDialog();

        // Display the error via dialog
        String dialogTitle = getString(R.string.error);
        // A null dismiss listener means nothing further happens when the error dialog closes.
        showUserMessageDialog(getActivity(), dialogTitle, reasons, null);
    }

}
