/*
 * Tests, under Robolectric, the rules the purchase jobs rely on. The receipt manager keeps pending
 * receipts in its preferences, one per sku, and resends them. The server's authorizations are
 * saved in the catalog by sku. isPurchased passes on a saved authorization id or on a publisher
 * purchase. Each test first starts the newsstand through DownloadTestSupport and then reads the
 * managers from VPApplication. forgetGrants runs after each test and deletes every saved
 * authorization, so a grant made in one test cannot make isPurchased pass in another.
 */
package com.selsaria.viewerplus.core.purchase;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.service.DownloadTestSupport;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static com.selsaria.viewerplus.core.purchase.PurchaseTestSupport.failures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the purchase jobs rest on: pending receipts, authorizations, and the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    private final AppHost host = new AppHost();

    @After
    public void forgetGrants() {
        // The server is started and then stopped, so it ends up stopped whether or not the test
        // started it.
        StandInServer.start().stop();
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        // Each saved authorization id is deleted one at a time, which leaves the catalog with no
        // grants.
        for (String authId : catalog.getAllAuthorizationsIds()) {
            catalog.deleteAuthorizationsWhereAuthId(authId);
        }
    }

    @Test
    public void pendingReceiptsKeepTheFirstPerSkuAndAreResentUntilGranted() {
        // The app is brought up to the newsstand first, so the receipt manager read on the next
        // line is the running application's.
        DownloadTestSupport.startNewsstand(host);
        BaseReceiptManager receipts = VPApplication.getInstance().getReceiptManager();
        // The failure receiver is registered before any send, so no broadcast is missed. Its list
        // is a CopyOnWriteArrayList because the receiver adds to it while waitUntil reads it.
        List<String> failed = failures();
        assertFalse(receipts.haveStoredSendReceiptData());
        // A second receipt is stored under the same sku. The assertion below shows that the stored
        // JSON still holds "first", so a later store for an sku does not replace the pending one.
        receipts.storeSendReceiptData("home_2024_02", new SendReceipt("first", 1, null, 2.99f, "EUR", null));
        receipts.storeSendReceiptData("home_2024_02", new SendReceipt("second", 1, null, 2.99f, "EUR", null));
        receipts.storeSendReceiptData("home_yearly", new SendReceipt("yearly", 100, null, 39.99f, "EUR", null));
        assertEquals("first", SendReceipt.fromJson(receipts.getPreferences().getString("home_2024_02", null)).getReceiptData());

        // each pending receipt is sent under its sku; the server grants none, so each stays pending
        receipts.tryToSendPendingSendReceipts("play");
        // The test waits up to 20000 ms for two failure broadcasts, one for each of the two skus
        // still stored.
        assertTrue(waitUntil(host, 20000, () -> failed.size() == 2));
        assertTrue(failed.containsAll(List.of("home_2024_02", "home_yearly")));
        // Skus that were not granted stay in the preferences, so the next call to
        // tryToSendPendingSendReceipts sends them again.
        assertTrue(receipts.getPreferences().contains("home_2024_02") && receipts.getPreferences().contains("home_yearly"));

        // Both skus must be removed before haveStoredSendReceiptData turns false.
        receipts.removeSendReceiptData("home_2024_02");
        receipts.removeSendReceiptData("home_yearly");
        assertFalse(receipts.haveStoredSendReceiptData());
    }

    @Test
    public void onlyAGrantedAuthorizationOrAPublisherPurchasePassesThePurchaseCheck() {
        DownloadTestSupport.startNewsstand(host);
        ICatalogManager catalogs = VPApplication.getInstance().getCatalogManager();
        BaseReceiptManager receipts = VPApplication.getInstance().getReceiptManager();
        assertFalse(catalogs.isPurchased("home_2024_02"));

        // an unpaid receipt grants nothing
        receipts.sendReceipts("home_2024_02", "play",
                Collections.singletonList(new SendReceipt("{}", 1, null, 2.99f, "EUR", null)));
        // getAuthorizations asks the server for the "play" store's grants and saves what comes
        // back. The "{}" receipt earned none, so no id is stored for the sku.
        receipts.getAuthorizations("play");
        assertNull(catalogs.getCatalog().getAuthorizationId("home_2024_02"));
        assertFalse(catalogs.isPurchased("home_2024_02"));

        // the authorizations the server answers are saved by sku
        String authId = StandInServer.grantAuthorization("home_2024_02");
        receipts.getAuthorizations("play");
        assertEquals(authId, catalogs.getCatalog().getAuthorizationId("home_2024_02"));
        assertTrue(catalogs.isPurchased("home_2024_02"));
        // A grant is saved per sku, so another sku is still not purchased.
        assertFalse(catalogs.isPurchased("garden_2024_01"));

        // a purchase the publisher knows of passes too
        catalogs.populatePublisherPurchases(Collections.<String, Object>singletonMap("garden_2024_01", "publisher"));
        assertTrue(catalogs.isPurchased("garden_2024_01"));
        assertNotNull(catalogs.getPublisherPurchaseData("garden_2024_01"));
    }
}
