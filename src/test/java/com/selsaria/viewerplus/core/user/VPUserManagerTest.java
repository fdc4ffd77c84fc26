/*
 * Drives the application's user manager against the server that setUp starts, and records each
 * listener callback in results under its kind ("signIn", "login", "password", "account", "coupon",
 * "pressdi"). call removes the kind's old result, runs the request and then polls await. await
 * idles the main looper until the kind has a result or 10 s pass, and returns null if none came,
 * so a timeout shows up as an assertEquals mismatch against null. The first test follows the login
 * state in the "login_manager" preferences through logout, login, a freshly built manager and a
 * second logout. The second test checks that each error status the service answers reaches the
 * fail listener as the matching string resource.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user manager of this app (VPElnefenUserManager) against the stand-in sign-in service: the login state
 * it keeps in preferences, and the error statuses the service answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VPUserManagerTest {

    private Context context;
    private AbstractVPUserManager manager;
    /** What the last call of each kind reported: "ok" or the failure message. */
    private final Map<String, String> results = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // Listeners added to this manager below put their results into the shared map.
        manager = VPApplication.getInstance().getUserManager();
        manager.addOnSignInEventListener(new OnSignInEventListener() {
            // On success the value is "ok" followed by the coupon message. The tests expect plain
            // "ok" when the coupon is empty, and "ok" plus the coupon_not_found text when the
            // coupon is unknown.
            public void onSignInSuccess(String couponMessage) { results.put("signIn", "ok" + couponMessage); }
            public void onSignInFail(String message) { results.put("signIn", message); }
        });
        manager.addOnLoginEventListener(new OnLoginEventListener() {
            public void onLoginSuccess() { results.put("login", "ok"); }
            public void onLoginFail(String message) { results.put("login", message); }
        });
        manager.addOnEditUserPasswordEventListener(new OnEditUserPasswordEventListener() {
            public void onEditPasswordSuccess() { results.put("password", "ok"); }
            public void onEditPasswordFail(String message) { results.put("password", message); }
        });
        manager.addOnEditUserAccountEventListener(new OnEditUserAccountEventListener() {
            public void onEditAccountSuccess() { results.put("account", "ok"); }
            public void onEditAccountFail(String message) { results.put("account", message); }
        });
        manager.addOnSendCouponEventListener(new OnSendCouponEventListener() {
            public void onSendCouponSuccess() { results.put("coupon", "ok"); }
            public void onSendCouponFail(String message) { results.put("coupon", message); }
        });
        manager.addOnSendExternalSubscriptionEventListener(new OnSendExternalSubscriptionEventListener() {
            // Results of the external subscription calls are kept under the key "pressdi".
            public void onSendExternalSubscriptionSuccess() { results.put("pressdi", "ok"); }
            public void onSendExternalSubscriptionFail(String message) { results.put("pressdi", message); }
        });
    }

    @Test
    public void loginStateIsKeptInPreferencesUntilLogout() {
        // A random username keeps registration from failing with username_already_used when it
        // meets users left on the server from other calls.
        String username = newUsername();
        assertEquals("ok", register(username, "secret", ""));
        String registeredId = manager.getUser().getId();
        assertNotNull(registeredId);
        // Logging out first means the login below has to do the work itself instead of finding a
        // session already open.
        manager.logout();
        assertFalse(manager.isUserLoggedIn());

        assertEquals("ok", call("login", () -> manager.login(params("username", username, "password", "secret"))));
        SharedPreferences prefs = context.getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        assertEquals(username, prefs.getString(VPUserManager.PREF_KEY_USERNAME, null));
        assertEquals("secret", prefs.getString(VPUserManager.PREF_KEY_PASSWORD, null));
        String userId = prefs.getString(VPUserManager.PREF_KEY_USER_ID, null);
        // Registration and login read the user id under the same key.
        assertEquals(registeredId, userId);
        // The flags come from register's parameters (privacy "true", privacy3rd "false"). Each
        // default is the opposite value, so a missing key fails the assertion.
        assertTrue(prefs.getBoolean(VPUserManager.PREF_KEY_PRIVACY, false));
        assertFalse(prefs.getBoolean(VPUserManager.PREF_KEY_PRIVACY_THIRD_PARTY, true));
        assertNotNull(prefs.getString(VPUserManager.PREF_KEY_SESSION_TOKEN, null));

        // A new start of the app reads the user back from the preferences, and logs in again.
        results.clear();
        // No login is called on the new manager, yet "relogin" is awaited after its listener is
        // added. The constructor starts the login from the stored credentials, and the callback
        // arrives later on the looper.
        VPUserManager restarted = new VPElnefenUserManager(context);
        assertTrue(restarted.isUserLoggedIn());
        assertEquals(username, restarted.getUser().getUsername());
        assertEquals(userId, restarted.getUser().getId());
        restarted.addOnLoginEventListener(new OnLoginEventListener() {
            public void onLoginSuccess() { results.put("relogin", "ok"); }
            public void onLoginFail(String message) { results.put("relogin", message); }
        });
        assertEquals("ok", await("relogin"));

        // Logout on the first manager clears the same preferences that a new VPElnefenUserManager
        // reads, so the new one starts logged out.
        manager.logout();
        assertNull(prefs.getString(VPUserManager.PREF_KEY_USERNAME, null));
        assertFalse(new VPElnefenUserManager(context).isUserLoggedIn());
    }

    @Test
    public void serverErrorStatusesReachTheListeners() {
        String username = newUsername();
        // Registration succeeds; the coupon's status comes with it.
        assertEquals("ok" + text(R.string.coupon_not_found), register(username, "secret", "NO-SUCH-COUPON"));
        assertEquals(text(R.string.username_already_used), register(username, "other", ""));

        assertEquals(text(R.string.bad_credentials),
                call("password", () -> manager.editUserPassword(params("old_password", "wrong", "new_password", "new"))));

        assertEquals(text(R.string.coupon_expired), call("coupon", () -> manager.sendCoupon(params("coupon", "SPRING-2023"))));
        // The same coupon passes once and is refused the second time with coupon_already_used.
        assertEquals("ok", call("coupon", () -> manager.sendCoupon(params("coupon", "WELCOME-2024"))));
        assertEquals(text(R.string.coupon_already_used),
                call("coupon", () -> manager.sendCoupon(params("coupon", "WELCOME-2024"))));

        // 301, a field missing, has no message of its own.
        assertEquals(text(R.string.unknow_error), call("pressdi", () -> manager.sendExternalSubscription(pressdi("PD-1001", ""))));
        assertEquals(text(R.string.pressdi_code_not_found),
                call("pressdi", () -> manager.sendExternalSubscription(pressdi("PD-9999", "MI"))));
        assertEquals("ok", call("pressdi", () -> manager.sendExternalSubscription(pressdi("PD-1001", "MI"))));
        assertEquals(text(R.string.pressdi_code_already_used),
                call("pressdi", () -> manager.sendExternalSubscription(pressdi("PD-1001", "MI"))));

        // A session token the service did not give is refused.
        manager.getUser().setSessionToken("forged");
        assertEquals(text(R.string.invalid_session_token),
                call("account", () -> manager.editUserAccount(params("privacy", "true", "privacy3rd", "true"))));

        // A wrong password is refused and leaves nobody logged in.
        assertEquals(text(R.string.bad_credentials),
                call("login", () -> manager.login(params("username", username, "password", "wrong"))));
        // After a refused login, isUserLoggedIn is false for this manager.
        assertFalse(manager.isUserLoggedIn());
    }

    private String register(String username, String password, String coupon) {
        // Registration always sends privacy "true" and privacy3rd "false", and the first test
        // checks those values in the preferences.
        return call("signIn", () -> manager.signIn(params("username", username, "password", password,
                "privacy", "true", "privacy3rd", "false", "coupon", coupon)));
    }

    /** Runs the request and returns what the listeners of its kind reported. */
    private String call(String kind, Runnable request) {
        // The old result is removed first, so await cannot return a previous call of the same
        // kind.
        results.remove(kind);
        request.run();
        return await(kind);
    }

    private HashMap<String, String> pressdi(String code, String province) {
        HashMap<String, String> p = new HashMap<>();
        p.put("pressdiCode", code);
        p.put("email", "reader@example.com");
        p.put("prov", province);
        p.put("store", "pressdi");
        p.put("magazine_id", "home");
        return p;
    }

    private String await(String kind) {
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so posted callbacks run, then sleeps 10 ms so background
        // work can go on. The loop stops after 10 s or when the thread is interrupted.
        while (!results.containsKey(kind) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return results.get(kind);
    }

    private String text(int res) {
        return context.getString(res);
    }

    private static String newUsername() {
        // The name is "reader-" plus the first 8 characters of a random UUID, giving a new address
        // on each call.
        return "reader-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Builds pairs from alternating names and values, so ("coupon", "X") gives one pair. An odd
     * count throws ArrayIndexOutOfBoundsException at namesAndValues[i + 1].
     */
    private static List<NameValuePair> params(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }
}
