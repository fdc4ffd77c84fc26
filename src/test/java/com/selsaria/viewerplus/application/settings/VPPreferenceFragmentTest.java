/*
 * Exercises the settings screen reached from the newsstand tray, as a user would, with the app
 * started against the test server. The first test taps each entry and checks what it starts: a
 * version title, web pages whose URLs must answer HTTP 200, a mail chooser, a store link and the
 * credits activity. The second logs into the test catalog through its dialog, first with a wrong
 * password and then the right one. After each step it checks the catalog, the web service's test
 * flag and the newsstand's cover count, and finally logs out. Asynchronous results are polled with
 * waitUntil, which runs the host in short steps until a condition holds or time runs out.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickPreference;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickTrayItem;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.contentFragment;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.showingDialog;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.startNewsstand;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VPPreferenceFragmentTest {

    @Test
    public void settingsFromTheTrayOpenEachEntry() throws Exception {
        AppHost host = new AppHost();
        Activity newsstand = startNewsstand(host);
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_settings));
        // host.run returns whatever is on top after up to 5 s, so the instanceof check catches a
        // settings screen that never opened.
        Activity settings = host.run(5000, VPPreferenceActivity.class);
        assertTrue("reached " + settings, settings instanceof VPPreferenceActivity);
        // The preference fragment is the one the activity placed in android.R.id.content, found
        // through its fragment manager.
        VPPreferenceFragment fragment = contentFragment(settings);
        AppHost.screenshot(settings, "settings");

        // The version row's title is the pref_app_version string formatted with the version name,
        // so changing either the format string or the name's source breaks this check.
        assertEquals(settings.getString(R.string.pref_app_version, VPUtilities.getAppVersionName()),
                fragment.findPreference("prefAppVersion").getTitle().toString());

        // FAQ, privacy and terms open the web view on pages the site serves.
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        // FAQ and privacy come from the app configuration and terms from a string resource; each
        // URL is fetched over the network, so the pages must be reachable.
        assertEquals(conf.getFaqURL(), webPageOpenedBy(settings, fragment, "prefFaq"));
        assertEquals(conf.getPrivacyURL(), webPageOpenedBy(settings, fragment, "prefPrivacy"));
        assertEquals(settings.getString(R.string.terms_link), webPageOpenedBy(settings, fragment, "prefTerms"));

        // Contact us: a mail to the support address, with the device details attached.
        clickPreference(fragment, "prefContactUs");
        // getNextStartedActivity takes the oldest start intent not yet read, so each entry's
        // intent is read right after its tap and the order of taps matters.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only the presence of the attachment is checked, not its content.
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Rate: the app's page in the store.
        clickPreference(fragment, "prefRate");
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=it.elnefen.home", rate.getDataString());

        clickPreference(fragment, "prefCredits");
        // Unlike the earlier entries, credits is checked by waiting for the activity itself to
        // come on top.
        Activity credits = host.run(5000, VPCreditsActivity.class);
        assertTrue("reached " + credits, credits instanceof VPCreditsActivity);
        AppHost.screenshot(credits, "settings_credits");
    }

    /** The number of the newsstand's covers. */
    private static int covers(Activity newsstand) {
        // Counts covers through the smartphone cover pager's adapter, so it reflects what the
        // newsstand has been given to show; the cast fails on a layout without that pager.
        return ((SmartphoneCoverViewPager) newsstand.findViewById(R.id.smartphone_cover_view)).getAdapter().getCount();
    }

    /** The issue codes of the app's catalog. */
    private static List<String> issueCodes() {
        List<String> codes = new ArrayList<>();
        // Collects the issue codes of all issues the current catalog holds for the app id passed,
        // which is also the app id the test logs in with.
        for (ICatalogItem item : VPApplication.getInstance().getCatalogManager().getCatalog().getAllIssues("elnefen")) {
            codes.add(item.getIssueCode());
        }
        return codes;
    }

    @Test
    public void testCatalogNeedsItsPasswordShowsItsIssueAndLogoutHidesIt() {
        AppHost host = new AppHost();
        Activity newsstand = startNewsstand(host);
        // Three covers and no test issue are the baseline; login must raise the count to 4 and
        // logout bring it back to 3.
        assertEquals(3, covers(newsstand));
        assertFalse(issueCodes().contains("HOME-2024-T1"));
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_settings));
        Activity settings = host.run(5000, VPPreferenceActivity.class);
        VPPreferenceFragment fragment = contentFragment(settings);
        WebServiceManager wsm = (WebServiceManager) VPApplication.getInstance().getWebservice();
        // Kept so that assertSame can prove, by identity, that a failed login does not replace the
        // catalog.
        ICatalog before = VPApplication.getInstance().getCatalogManager().getCatalog();

        // A wrong password is refused with the app's message; the catalog stays as it was.
        clickPreference(fragment, "prefTestCatalog");
        TestCatalogDialog dialog = showingDialog(TestCatalogDialog.class);
        assertNotNull(dialog);
        // Logout stays hidden while no test catalog is active.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_test_catalog_logout).getVisibility());
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_app_id)).setText("elnefen");
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_password)).setText("preview");
        dialog.findViewById(R.id.dialog_test_catalog_ok).performClick();
        // The refusal arrives asynchronously as an alert, so the host runs in steps, for up to 15
        // s, until the latest alert shows the app's message.
        assertTrue(waitUntil(host, 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Accesso all'area di test fallito".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // After a refusal the login dialog stays open for a retry, and the test flag and catalog
        // stay unchanged.
        assertTrue(dialog.isShowing());
        assertFalse(wsm.isTestCatalogActive());
        assertSame(before, VPApplication.getInstance().getCatalogManager().getCatalog());

        // The right one reloads the catalog with the test issue, which the newsstand shows beside the others.
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_password)).setText("elnefen-preview");
        dialog.findViewById(R.id.dialog_test_catalog_ok).performClick();
        // The dialog closing within 15 s is taken as the sign the login succeeded and the catalog
        // reloaded.
        assertTrue("catalog reloaded", waitUntil(host, 15000, () -> !dialog.isShowing()));
        assertTrue(wsm.isTestCatalogActive());
        settings.onBackPressed();
        // Back must resume the very same newsstand instance, compared with ==.
        assertTrue(host.run(5000, VPElnefenNewsstandActivity.class) == newsstand);
        // The cover count is polled until it reaches 4: the three earlier covers plus the test
        // issue.
        assertTrue(waitUntil(host, 5000, () -> covers(newsstand) == 4));
        assertTrue(issueCodes().contains("HOME-2024-T1"));

        // Opened again, the dialog shows the test login and offers only logout, which hides the test issue.
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_settings));
        settings = host.run(5000, VPPreferenceActivity.class);
        clickPreference(contentFragment(settings), "prefTestCatalog");
        TestCatalogDialog again = showingDialog(TestCatalogDialog.class);
        // With a test catalog active, the logout button shows and the app id field is disabled, so
        // logout is the only action offered.
        assertEquals(View.VISIBLE, again.findViewById(R.id.dialog_test_catalog_logout).getVisibility());
        assertFalse(again.findViewById(R.id.dialog_test_catalog_app_id).isEnabled());
        again.findViewById(R.id.dialog_test_catalog_logout).performClick();
        assertTrue(waitUntil(host, 15000, () -> !again.isShowing()));
        assertFalse(wsm.isTestCatalogActive());
        settings.onBackPressed();
        host.run(5000, VPElnefenNewsstandActivity.class);
        // After logout the covers drop back to 3 and the test issue leaves the catalog.
        assertTrue(waitUntil(host, 5000, () -> covers(newsstand) == 3));
        assertFalse(issueCodes().contains("HOME-2024-T1"));
    }

    /** Taps the entry, checks it starts the web view, and that the site answers its url; returns the url. */
    private static String webPageOpenedBy(Activity settings, VPPreferenceFragment fragment, String key) throws Exception {
        // Taps the entry and takes its start intent, which must target the web view activity and
        // carry the page in its url extra.
        clickPreference(fragment, key);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A real HTTP request checks that the page answers 200; the URL is the assertion message,
        // so a failure names it.
        assertEquals(url, 200, connection.getResponseCode());
        // Only the status code is needed, so the connection is released right away.
        connection.disconnect();
        return url;
    }
}
