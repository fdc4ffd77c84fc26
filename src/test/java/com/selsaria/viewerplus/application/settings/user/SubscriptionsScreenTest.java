/*
 * Walks the subscriptions screen through a coupon and a Press-DI subscriber code against the
 * running services. An account is signed in and then logged out first, so the coupon preference
 * starts in its logged-out branch and asks for a login. After logging in through the login screen,
 * the same preference opens an input dialog. The helpers read the newest alert dialog through its
 * Robolectric shadow, scan the fragment manager for the Press-DI dialog fragment and wait for the
 * app's message dialog, while the shared host runs the main thread.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.hearstcommons.settings.VPElnefenExternalSubscriptionsFragment;
import com.selsaria.viewerplus.hearstcommons.settings.VPElnefenSubscriptionActivity;
import com.selsaria.viewerplus.hearstcommons.settings.VPElnefenSubscriptionsFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.AppHost;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickPreference;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickTrayItem;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.contentFragment;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.showingDialog;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.startNewsstand;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsScreenTest {

    @Test
    public void couponAndPressDiCodeFromTheSubscriptionsScreen() {
        AppHost host = new AppHost();
        Activity newsstand = startNewsstand(host);
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // A fresh address on each run, built from the first eight characters of a random UUID, so
        // the sign-in never meets an address left from an earlier run.
        String username = "reader-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        List<NameValuePair> account = new ArrayList<>();
        account.add(new BasicNameValuePair("username", username));
        account.add(new BasicNameValuePair("password", "secret"));
        account.add(new BasicNameValuePair("privacy", "true"));
        account.add(new BasicNameValuePair("privacy3rd", "true"));
        users.signIn(account);
        assertTrue(waitUntil(host, 10000, users::isUserLoggedIn));
        // Logging out leaves the user logged out, and the coupon step below relies on that to show
        // the login warning.
        users.logout();

        clickTrayItem(newsstand, newsstand.getString(R.string.tray_subscriptions));
        Activity subscriptions = host.run(5000, VPElnefenSubscriptionActivity.class);
        assertTrue("reached " + subscriptions, subscriptions instanceof VPElnefenSubscriptionActivity);
        VPElnefenSubscriptionsFragment fragment = contentFragment(subscriptions);
        AppHost.screenshot(subscriptions, "subscriptions");

        // Logged out, a coupon needs a login first: OK leads to the login screen.
        clickPreference(fragment, "couponPref");
        // The coupon preference answers with a plain alert dialog, and getLatestAlertDialog picks
        // up the one just shown.
        AlertDialog loginFirst = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(subscriptions.getString(R.string.subscription_warning),
                shadowOfAlert(loginFirst).getMessage().toString());
        loginFirst.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = host.run(5000, VPLoginActivity.class);
        assertTrue("reached " + login, login instanceof VPLoginActivity);
        ((EditText) login.findViewById(R.id.username_field)).setText(username);
        ((EditText) login.findViewById(R.id.password_field)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        // A successful login closes the login screen, so the subscriptions activity is on top
        // again; the wait allows 15 seconds for the service round trip.
        assertTrue(waitUntil(host, 15000, () -> host.top() == subscriptions));

        // A coupon the service does not know is refused; a valid one is accepted.
        sendCoupon(fragment, "NO-SUCH-COUPON");
        VPUserMessageDialog refused = awaitMessage(host);
        assertEquals(subscriptions.getString(R.string.coupon_not_found), refused.getTextView().getText().toString());
        refused.dismiss();
        // Clearing the recorded toasts means the wait below can only succeed on a toast raised by
        // the valid coupon.
        ShadowToast.reset();
        sendCoupon(fragment, "WELCOME-2024");
        assertTrue(waitUntil(host, 15000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(subscriptions.getString(R.string.coupon_sent), ShadowToast.getTextOfLatestToast());

        // The Press-DI subscriber code: its dialog closes once the service takes the code.
        clickPreference(fragment, "pressdiCodePref");
        // A short run lets the Press-DI dialog fragment be added before its fields are looked up.
        host.run(100, null);
        VPElnefenExternalSubscriptionsFragment pressdi = externalSubscriptionDialog(subscriptions);
        assertNotNull(pressdi);
        ((EditText) pressdi.getDialog().findViewById(R.id.field_subscriber_code)).setText("PD-1002");
        ((EditText) pressdi.getDialog().findViewById(R.id.field_email)).setText(username);
        ((EditText) pressdi.getDialog().findViewById(R.id.field_province_code)).setText("MI");
        pressdi.getDialog().findViewById(R.id.submit_button).performClick();
        // The dialog fragment counts as closed once it is no longer added to the activity's
        // fragment manager.
        assertTrue(waitUntil(host, 15000, () -> externalSubscriptionDialog(subscriptions) == null));
        users.logout();
    }

    /**
     * Reopens the coupon preference while logged in; this time the alert dialog's custom view is
     * the input field, which is filled in and confirmed with the positive button.
     */
    private static void sendCoupon(VPElnefenSubscriptionsFragment fragment, String coupon) {
        clickPreference(fragment, "couponPref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOfAlert(dialog).getView();
        input.setText(coupon);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Gives the Robolectric shadow of an alert dialog, through which its message and custom view
     * are read.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOfAlert(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    /**
     * Returns the first Press-DI dialog fragment still added to the activity, or null when there
     * is none; both the opening and the closing of that dialog are checked this way.
     */
    private static VPElnefenExternalSubscriptionsFragment externalSubscriptionDialog(Activity activity) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof VPElnefenExternalSubscriptionsFragment && f.isAdded()) {
                return (VPElnefenExternalSubscriptionsFragment) f;
            }
        }
        return null;
    }

    /**
     * Waits up to 15 seconds for a message dialog to be showing, fails the test otherwise, and
     * returns that dialog.
     */
    private static VPUserMessageDialog awaitMessage(AppHost host) {
        assertTrue("message shown", waitUntil(host, 15000, () -> showingDialog(VPUserMessageDialog.class) != null));
        return showingDialog(VPUserMessageDialog.class);
    }
}
