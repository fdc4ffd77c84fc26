/*
 * Drives the user account screens end to end against StandInServer. One test signs up a fresh
 * address from the newsstand tray, checks the tray greeting and the settings, edits the privacy
 * choice and the password on the account screen, logs out, logs back in with the new password and
 * finally logs out while the newsstand is shown. The other test checks that the sign-up form lists
 * its validation errors and stays open. Static helpers fill forms, wait for the message dialog and
 * walk the view tree to read the tray's login view. Each stage relies on state left by the
 * previous one in the user manager, its preferences and the server.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.hearstcommons.settings.user.VPElnefenUserAccountActivity;
import com.selsaria.viewerplus.ui.tray.TrayLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.UUID;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickPreference;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickTrayItem;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.contentFragment;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.showingDialog;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.startNewsstand;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserAccountFlowTest {

    @Test
    public void signUpThenLogInEditAndLogOut() {
        AppHost host = new AppHost();
        Activity newsstand = startNewsstand(host);
        // The same manager is read at every login check that follows.
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // A random eight-character suffix gives each run a new address, so sign-up does not meet
        // an account that an earlier run created.
        String username = "reader-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

        // Sign up from the tray, agreeing to the privacy terms but not to third parties.
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_sign_up));
        // Waits up to five seconds for the sign-up screen; the instanceof check turns a wrong
        // screen into a message naming what was reached.
        Activity signUp = host.run(5000, VPSignInActivity.class);
        assertTrue("reached " + signUp, signUp instanceof VPSignInActivity);
        // Both address fields and both password fields match, so only the radio buttons decide the
        // privacy flags.
        fillSignUp(signUp, username, username, "secret1", "secret1");
        ((RadioButton) signUp.findViewById(R.id.privacy_agree_radio_button)).setChecked(true);
        ((RadioButton) signUp.findViewById(R.id.privacy_thirdy_disagree_radio_button)).setChecked(true);
        AppHost.screenshot(signUp, "user_sign_up");
        // On this screen the button with id sign_in_button submits the sign-up form.
        signUp.findViewById(R.id.sign_in_button).performClick();
        // awaitMessage allows up to 15 seconds for the request to come back before the dialog is
        // read.
        VPUserMessageDialog done = awaitMessage(host);
        assertEquals(signUp.getString(R.string.sign_up_success), done.getTextView().getText().toString());
        done.dismiss();
        // The message is dismissed first, then up to two seconds are allowed for the sign-up
        // screen to finish.
        assertTrue(waitUntil(host, 2000, signUp::isFinishing));
        assertTrue(users.isUserLoggedIn());
        // Matches the third-party disagree radio checked before submitting.
        assertFalse(users.getUser().hasAcceptedThirdPartyPrivacy());

        // The tray's login view greets the user, and the settings show the account.
        resume(host, newsstand);
        // resume has confirmed the newsstand is on top before the tray is read.
        assertEquals(username, trayGreeting(newsstand));
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_settings));
        Activity settings = host.run(5000, VPPreferenceActivity.class);
        VPPreferenceFragment settingsFragment = contentFragment(settings);
        // Once logged in, prefAccount's summary carries the address; after logout the same entry's
        // title turns into the login label, checked further down.
        assertEquals(username, settingsFragment.findPreference("prefAccount").getSummary());
        // The sign-up entry must not be on the settings screen for a logged-in user.
        assertNull("sign-up entry hidden", settingsFragment.findPreference("prefSignIn"));

        // The account screen: edit the privacy choices.
        clickPreference(settingsFragment, "prefAccount");
        Activity account = host.run(5000, VPElnefenUserAccountActivity.class);
        assertTrue("reached " + account, account instanceof VPElnefenUserAccountActivity);
        VPUserAccountFragment accountFragment = contentFragment(account);
        assertEquals(username, accountFragment.findPreference("prefUsername").getTitle());
        AppHost.screenshot(account, "user_account");
        clickPreference(accountFragment, "prefEditAccount");
        // The dialog is taken from the preference only after the click has opened it.
        Dialog editAccount = ((VPEditUserAccountDialogPreference) accountFragment.findPreference("prefEditAccount")).getDialog();
        // The edit dialog starts from the stored choice, the disagree made at sign-up.
        assertTrue(((RadioButton) editAccount.findViewById(R.id.privacy_thirdy_disagree_radio_button)).isChecked());
        ((RadioButton) editAccount.findViewById(R.id.privacy_thirdy_agree_radio_button)).setChecked(true);
        editAccount.findViewById(R.id.submit).performClick();
        // The dialog closing is taken as the save completing; the user object is read only after
        // that.
        assertTrue(waitUntil(host, 10000, () -> !editAccount.isShowing()));
        assertTrue(users.getUser().hasAcceptedThirdPartyPrivacy());

        // Change the password.
        clickPreference(accountFragment, "prefEditPassword");
        // Taken after the click, once the preference has opened its dialog.
        Dialog editPassword = ((VPEditUserPasswordDialogPreference) accountFragment.findPreference("prefEditPassword")).getDialog();
        ((EditText) editPassword.findViewById(R.id.old_password_field)).setText("secret1");
        ((EditText) editPassword.findViewById(R.id.new_password_field)).setText("secret2");
        ((EditText) editPassword.findViewById(R.id.new_password_confirm_field)).setText("secret2");
        // secret1 is the password set at sign-up; secret2 is used again by the second login below.
        editPassword.findViewById(R.id.save_button).performClick();
        VPUserMessageDialog updated = awaitMessage(host);
        assertEquals(account.getString(R.string.password_update_success), updated.getTextView().getText().toString());
        updated.dismiss();
        // The password dialog is expected to close within two seconds of the success message being
        // dismissed.
        assertTrue(waitUntil(host, 2000, () -> !editPassword.isShowing()));

        // Log out: the account screen closes, nobody is logged in, and the settings offer the login.
        clickPreference(accountFragment, "prefLogout");
        // 15 seconds are allowed for the logout to complete and the account screen to finish.
        assertTrue(waitUntil(host, 15000, account::isFinishing));
        assertFalse(users.isUserLoggedIn());
        // Checks that the stored username in the login_manager preferences is cleared, not only
        // the in-memory login state.
        assertNull(account.getSharedPreferences("login_manager", Context.MODE_PRIVATE).getString("username", null));
        // Settings must be back on top before its account entry is read.
        assertTrue(waitUntil(host, 2000, () -> host.top() == settings));
        // After logout the prefAccount entry is titled with the login string.
        assertEquals(settings.getString(R.string.login), settingsFragment.findPreference("prefAccount").getTitle());

        // Log in again from the settings: the old password is refused, the new one is taken.
        clickPreference(settingsFragment, "prefAccount");
        Activity login = host.run(5000, VPLoginActivity.class);
        assertTrue("reached " + login, login instanceof VPLoginActivity);
        // secret1 is the password from before the change, so the server must refuse it.
        logIn(login, username, "secret1");
        VPUserMessageDialog refused = awaitMessage(host);
        assertEquals(login.getString(R.string.bad_credentials), refused.getTextView().getText().toString());
        refused.dismiss();
        // A refused login leaves nobody logged in.
        assertFalse(users.isUserLoggedIn());
        logIn(login, username, "secret2");
        assertTrue(waitUntil(host, 15000, login::isFinishing));
        assertTrue(users.isUserLoggedIn());
        // The acceptance saved through the edit dialog must come back with the new login, after
        // the logout.
        assertTrue("privacy choices kept by the service", users.getUser().hasAcceptedThirdPartyPrivacy());
        assertTrue(waitUntil(host, 2000, () -> host.top() == settings));
        assertEquals(username, settingsFragment.findPreference("prefAccount").getSummary());

        // Back on the newsstand, the tray greets the user again.
        settings.finish();
        resume(host, newsstand);
        assertEquals(username, trayGreeting(newsstand));
        // A logout while the newsstand is shown, as a refused login gives, brings the login prompt back.
        users.logout();
        // null means the greeting container is no longer visible.
        assertNull(trayGreeting(newsstand));
    }

    @Test
    public void signUpFormRefusesMistakesWithoutSending() {
        // This test starts the server itself and opens the sign-up screen directly, without the
        // newsstand.
        StandInServer.start();
        AppHost host = new AppHost();
        Activity signUp = host.start(VPSignInActivity.class, null);
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();

        // A bad email, confirmations that differ and no privacy choice: every mistake is listed.
        fillSignUp(signUp, "not-an-email", "other", "secret", "secreT");
        signUp.findViewById(R.id.sign_in_button).performClick();
        // Read right after the click without waiting, so the errors must already be showing from
        // validation alone.
        VPUserMessageDialog errors = showingDialog(VPUserMessageDialog.class);
        assertNotNull(errors);
        String text = errors.getTextView().getText().toString();
        // contains is used because the first case does not pin the order or joining of the four
        // messages; the second case does.
        assertTrue(text, text.contains(signUp.getString(R.string.error_email_not_valid)));
        assertTrue(text, text.contains(signUp.getString(R.string.error_email_confirm_must_match)));
        assertTrue(text, text.contains(signUp.getString(R.string.error_password_confirm_must_match)));
        assertTrue(text, text.contains(signUp.getString(R.string.error_accept_privacy)));
        errors.dismiss();

        // A good address with an empty password, and only one of the two privacy questions answered.
        fillSignUp(signUp, "reader@example.com", "reader@example.com", "", "");
        ((RadioButton) signUp.findViewById(R.id.privacy_disagree_radio_button)).setChecked(true);
        signUp.findViewById(R.id.sign_in_button).performClick();
        errors = showingDialog(VPUserMessageDialog.class);
        text = errors.getTextView().getText().toString();
        // Exact text: each message ends with a newline, password first, then privacy; the address
        // fields are valid, so no address message appears.
        assertEquals(signUp.getString(R.string.error_password_not_empty) + "\n"
                + signUp.getString(R.string.error_accept_privacy) + "\n", text);
        errors.dismiss();

        // A 300 ms run lets any pending work take effect before checking that nobody is logged in
        // and the form is still open.
        host.run(300, null);
        assertFalse(users.isUserLoggedIn());
        assertFalse(signUp.isFinishing());
    }

    /**
     * Sets the four text fields only; the radio buttons are left to the caller.
     */
    private static void fillSignUp(Activity signUp, String email, String emailConfirm, String password, String passwordConfirm) {
        ((EditText) signUp.findViewById(R.id.username_field)).setText(email);
        ((EditText) signUp.findViewById(R.id.username_confirm_field)).setText(emailConfirm);
        ((EditText) signUp.findViewById(R.id.password_field)).setText(password);
        ((EditText) signUp.findViewById(R.id.password_confirm_field)).setText(passwordConfirm);
    }

    /**
     * Fills both fields and submits; the caller waits for the result.
     */
    private static void logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username_field)).setText(username);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Waits up to 15 seconds for a message dialog, then looks it up again, since the condition
     * only yields a boolean.
     */
    private static VPUserMessageDialog awaitMessage(AppHost host) {
        assertTrue("message shown", waitUntil(host, 15000, () -> showingDialog(VPUserMessageDialog.class) != null));
        return showingDialog(VPUserMessageDialog.class);
    }

    /** Lets the screens above the newsstand close, so that it is resumed. */
    private static void resume(AppHost host, Activity newsstand) {
        // 200 ms lets finishing screens go; the identity check then fails if anything still covers
        // the newsstand.
        host.run(200, null);
        assertTrue(newsstand == host.top());
    }

    private static TrayLoginView trayLoginView(Activity newsstand) {
        // First TrayLoginView in depth-first order under the decor view, or null if there is none.
        return find(newsstand.getWindow().getDecorView(), TrayLoginView.class);
    }

    /** The user name the tray's login view greets, or null when it shows the login button. */
    private static String trayGreeting(Activity newsstand) {
        TrayLoginView view = trayLoginView(newsstand);
        // The greeting container's visibility decides the state: INVISIBLE and GONE both give
        // null, and the name label is read only when the container is VISIBLE.
        if (view.findViewById(R.id.container_hello_user).getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) view.findViewById(R.id.tray_login_username_label)).getText().toString();
    }

    /**
     * Depth-first; returns the first match and stops, so a matching ViewGroup is returned without
     * its children being searched.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
