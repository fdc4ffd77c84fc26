/*
 * Runs the newsstand with the store set to Amazon or Samsung and checks that buying the paid issue
 * from its cover changes nothing and that a restore from the settings runs to its end. useStore
 * picks the store before start-up, and the @After hook calls
 * PurchaseTestSupport.forgetConfiguration so the next test starts with the manifest's store. The
 * Amazon case starts from the splash screen, because the sandbox dialog it raises has to be
 * answered before the newsstand appears. Both cases then share the buying and restore helpers.
 */
package com.selsaria.viewerplus.core.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.service.DownloadTestSupport;
import com.selsaria.viewerplus.core.purchase.store.amazon.AmazonPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.samsung.SamsungPurchaseManager;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickPreference;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickTrayItem;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.contentFragment;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.PAID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.cover;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.pendingReceipt;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.useStore;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.waitDialogEnds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying and restoring with the app built for the Amazon or the Samsung store, on their unpaid stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OtherStoresPurchaseTest {

    private final AppHost host = new AppHost();

    /**
     * Runs after each test, so a store chosen with useStore does not carry over into other tests.
     */
    @After
    public void backToTheManifestStore() {
        PurchaseTestSupport.forgetConfiguration();
    }

    /** Buys the paid issue from its cover: the store takes no payment, so it stays not purchased. */
    private void buyingIsRefused(Activity newsstand) {
        MainIssueView view = cover(host, newsstand, PAID);
        assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
        ((android.widget.Button) view.findViewById(R.id.purchase_button)).performClick();
        host.run(500, null);
        assertFalse(VPApplication.getInstance().getCatalogManager().isPurchased("home_2024_02"));
        assertEquals(IssueState.NOT_PURCHASED, cover(host, newsstand, PAID).getCurrentState());
        assertFalse(pendingReceipt("home_2024_02"));
    }

    /**
     * Opens the settings from the tray, clicks the restore preference and returns only once
     * waitDialogEnds does. The restore is checked only by reaching its end.
     */
    private void restoreFromTheSettingsEnds(Activity newsstand) {
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_settings));
        Activity settings = host.run(5000, VPPreferenceActivity.class);
        VPPreferenceFragment fragment = contentFragment(settings);
        clickPreference(fragment, "prefRestorePurchases");
        waitDialogEnds(host);
    }

    @Test
    public void amazonRefusesTheBuyAndRestores() {
        // The store has to be chosen before the app starts, since the purchase manager created at
        // start-up is checked below.
        useStore(VPConfiguration.Store.AMAZON);
        // the store's sandbox tester is installed, as on a developer's device
        PackageInfo tester = new PackageInfo();
        tester.packageName = "com.amazon.mas.test";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tester);
        // The server is started here because this test starts from the splash activity rather than
        // through startNewsstand.
        StandInServer.start();
        host.start(VPSplashScreenActivity.class, null);
        // Waits up to 30000 for a dialog that is both present and showing, then requires its
        // message to be the sandbox override text.
        assertTrue(waitUntil(host, 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog sandbox = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.amazon_sandbox_sdktester_override_message),
                shadowOf(sandbox).getMessage().toString());
        // The negative button dismisses the sandbox dialog, and only then is the newsstand
        // activity reached.
        sandbox.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity newsstand = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + newsstand, newsstand instanceof VPElnefenNewsstandActivity);
        // Checks that the purchase manager is the Amazon one and has completed start-up before the
        // purchase is tried.
        assertTrue(VPApplication.getInstance().getPurchaseManager() instanceof AmazonPurchaseManager);
        assertTrue(VPApplication.getInstance().getPurchaseManager().isStartUpComplete());

        buyingIsRefused(newsstand);
        restoreFromTheSettingsEnds(newsstand);
    }

    @Test
    public void samsungRefusesTheBuyAndRestores() {
        useStore(VPConfiguration.Store.SAMSUNG);
        // startNewsstand is enough here: no start-up dialog is expected for Samsung.
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        assertTrue(VPApplication.getInstance().getPurchaseManager() instanceof SamsungPurchaseManager);
        assertTrue(VPApplication.getInstance().getPurchaseManager().isStartUpComplete());

        buyingIsRefused(newsstand);
        restoreFromTheSettingsEnds(newsstand);
    }
}
