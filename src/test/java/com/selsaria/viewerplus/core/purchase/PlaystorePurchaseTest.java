/*
 * Tests purchases with the Google Play store: a refused purchase of the paid issue, an
 * authorization granted by StandInServer that makes the issue downloadable, a store-paid receipt
 * that stays pending through a restore, the start-up offer to restore pending receipts, and the
 * subscriptions screen. failures() gives a list of SKUs whose purchase failed, and waitUntil polls
 * it while pumping the host. The alert text is read through alertMessage. After each test,
 * forgetGrants stops the server and deletes every authorization the catalog holds.
 */
package com.selsaria.viewerplus.core.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.DownloadTestSupport;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.hearstcommons.settings.VPElnefenSubscriptionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickPreference;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.clickTrayItem;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.contentFragment;
import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.PAID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.cover;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.press;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.runUntil;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.failures;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.pendingReceipt;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.waitDialogEnds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying, subscribing and restoring with the manifest's store, Google Play, on its unpaid stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaystorePurchaseTest {

    /**
     * The product id of the PAID issue; the failure list, the receipt preferences and isPurchased
     * are all keyed by it.
     */
    private static final String PAID_SKU = "home_2024_02";

    private final AppHost host = new AppHost();

    /** What the server granted goes with it, and the app forgets it: its purchase data outlive the test's application. */
    @After
    public void forgetGrants() {
        // Each authorization id the catalog lists is deleted one by one.
        StandInServer.start().stop();
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        for (String authId : catalog.getAllAuthorizationsIds()) {
            catalog.deleteAuthorizationsWhereAuthId(authId);
        }
    }

    /**
     * Fails unless the latest dialog exists and is showing, then returns its message text.
     */
    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void buyingAPaidIssueFromTheMainIssueViewIsRefusedUnpaid() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        List<String> failed = failures();
        MainIssueView view = cover(host, newsstand, PAID);
        assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
        // the price on the cover's purchase button is the store's
        String price = VPApplication.getInstance().getPurchaseManager().getPrice(view.getItem());
        // Accepts both "2.99" and "2,99", since the formatted price depends on the locale's
        // decimal separator. The button text must end with that same price.
        assertTrue(price, price.contains("2.99") || price.contains("2,99"));
        assertTrue(((android.widget.Button) view.findViewById(R.id.purchase_button)).getText().toString().endsWith(price));

        ((android.widget.Button) view.findViewById(R.id.purchase_button)).performClick();

        // One failure is recorded for PAID_SKU, the store_error alert is shown, and nothing is
        // purchased or left pending.
        assertTrue(waitUntil(host, 5000, () -> failed.size() == 1));
        assertEquals("[" + PAID_SKU + "]", failed.toString());
        assertEquals(newsstand.getString(R.string.store_error), alertMessage());
        AppHost.screenshot(newsstand, "purchase_refused");
        assertFalse(VPApplication.getInstance().getCatalogManager().isPurchased(PAID_SKU));
        assertEquals(IssueState.NOT_PURCHASED, cover(host, newsstand, PAID).getCurrentState());
        assertFalse(pendingReceipt(PAID_SKU));
    }

    @Test
    public void aGrantedAuthorizationShowsTheIssuePurchasedAndItDownloads() {
        // A grant made before start-up makes the catalog report the issue purchased and shows the
        // download button on its cover.
        StandInServer.grantAuthorization(PAID_SKU);
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        assertTrue(VPApplication.getInstance().getCatalogManager().isPurchased(PAID_SKU));
        MainIssueView view = cover(host, newsstand, PAID);
        assertEquals(IssueState.PURCHASED, view.getCurrentState());
        assertEquals(View.VISIBLE, view.findViewById(R.id.download_button).getVisibility());

        view.findViewById(R.id.download_button).performClick();
        // The click opens a dialog; the host is passed once so that it shows, and its neutral
        // button starts the download.
        host.run(0, null);
        press(host, DialogInterface.BUTTON_NEUTRAL);

        assertTrue(runUntil(host, () -> events.result(PAID) != null, 20000));
        assertEquals("result 1002 SUCCESS DOWNLOADED", events.result(PAID));
        assertTrue(VPApplication.getInstance().getFileManager().isIssueDownloaded(PAID));

        // the files outlive the test's application: delete the issue as the user would
        events.list.clear();
        cover(host, newsstand, PAID).findViewById(R.id.delete_button).performClick();
        host.run(0, null);
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(runUntil(host, () -> events.result(PAID) != null, 20000));
        assertFalse(VPApplication.getInstance().getFileManager().isIssueReadable(PAID));
    }

    /** Paid at the store, the receipt is kept until the server grants it, and a restore from the settings sends it again. */
    @Test
    public void aStorePaidReceiptStaysPendingAndRestoreFromTheSettingsSendsItAgain() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        List<String> failed = failures();
        // Marks PAID_SKU as paid in InAppBillingService, so the click produces a receipt that is
        // sent to the server.
        InAppBillingService.payForTest(newsstand, PAID_SKU);
        cover(host, newsstand, PAID).findViewById(R.id.purchase_button).performClick();

        // the server finds no payment behind the receipt: the purchase fails and the receipt stays
        assertTrue(waitUntil(host, 20000, () -> failed.size() == 1));
        assertTrue(pendingReceipt(PAID_SKU));
        // The pending receipt is stored as JSON in the receipt manager's preferences under the
        // SKU. It has type 1, price 2.99 in EUR, and receipt data that names PAID_SKU as
        // productId.
        SendReceipt pending = SendReceipt.fromJson(VPApplication.getInstance().getReceiptManager()
                .getPreferences().getString(PAID_SKU, null));
        assertEquals(1, pending.getReceiptType());
        assertEquals(2.99f, pending.getPrice(), 0.001f);
        assertEquals("EUR", pending.getCurrencyCode());
        assertTrue(pending.getReceiptData().contains("\"productId\":\"" + PAID_SKU + "\""));
        assertEquals(IssueState.NOT_PURCHASED, cover(host, newsstand, PAID).getCurrentState());

        clickTrayItem(newsstand, newsstand.getString(R.string.tray_settings));
        Activity settings = host.run(5000, VPPreferenceActivity.class);
        VPPreferenceFragment fragment = contentFragment(settings);
        clickPreference(fragment, "prefRestorePurchases");
        waitDialogEnds(host);
        // The restore sends the same receipt again, so a second failure for the same SKU is
        // recorded and the receipt is still pending.
        assertTrue(waitUntil(host, 20000, () -> failed.size() == 2));
        assertEquals("[" + PAID_SKU + ", " + PAID_SKU + "]", failed.toString());
        assertTrue(pendingReceipt(PAID_SKU));
        assertFalse(VPApplication.getInstance().getCatalogManager().isPurchased(PAID_SKU));
    }

    @Test
    public void theNewsstandOffersToRestorePendingReceiptsAndEndsItsWait() {
        StandInServer.start();
        // A receipt stored before start-up makes the newsstand open with the not-active-purchases
        // alert.
        VPApplication.getInstance().getReceiptManager().storeSendReceiptData(PAID_SKU,
                new SendReceipt("{}", 1, null, 2.99f, "EUR", null));
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        assertEquals(newsstand.getString(R.string.alert_not_active_purchases), alertMessage());
        // Accepting the offer runs the restore until its dialog ends, and the receipt stays
        // pending afterwards.
        press(host, DialogInterface.BUTTON_POSITIVE);
        waitDialogEnds(host);
        assertTrue(pendingReceipt(PAID_SKU));
    }

    @Test
    public void subscriptionsScreenListsPricesSubscribeFailsAndActiveOnesAreListed() {
        // Granting home_yearly before start-up makes it show as an active subscription with the
        // key home_yearly_active.
        StandInServer.grantAuthorization("home_yearly");
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        List<String> failed = failures();
        clickTrayItem(newsstand, newsstand.getString(R.string.tray_subscriptions));
        Activity subscriptions = host.run(5000, VPElnefenSubscriptionActivity.class);
        VPSubscriptionFragment fragment = contentFragment(subscriptions);

        PreferenceCategory offered = (PreferenceCategory) fragment.findPreference("subscriptionList");
        // Two offered subscriptions are listed; monthly's summary has to contain a 4 from its
        // price. The active entry carries the store's title and an end date.
        assertEquals(2, offered.getPreferenceCount());
        Preference monthly = fragment.findPreference("home_monthly");
        assertNotNull(monthly);
        assertTrue(String.valueOf(monthly.getSummary()), String.valueOf(monthly.getSummary()).contains("4"));
        Preference active = fragment.findPreference("home_yearly_active");
        assertNotNull(active);
        assertEquals(subscriptions.getString(R.string.subscription_play), active.getTitle().toString());
        assertTrue(active.getSummary().toString().startsWith(subscriptions.getString(R.string.subscription_end_at)));
        AppHost.screenshot(subscriptions, "subscriptions_prices");

        // Subscribing to monthly fails in the same way as a purchase, with one failure and the
        // store_error alert. The alert is dismissed before the restore is clicked.
        clickPreference(fragment, "home_monthly");
        assertTrue(waitUntil(host, 5000, () -> failed.size() == 1));
        assertEquals("[home_monthly]", failed.toString());
        assertEquals(subscriptions.getString(R.string.store_error), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        clickPreference(fragment, "prefRestorePurchases");
        waitDialogEnds(host);
        // After the restore, the active yearly entry is still listed.
        assertNotNull(fragment.findPreference("home_yearly_active"));
    }
}
