package com.selsaria.viewerplus.core.purchase;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;

import static com.selsaria.viewerplus.application.settings.SettingsTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the purchase tests share: the store the app is built for, the failure broadcasts, the wait dialogs. */
final class PurchaseTestSupport {

    private PurchaseTestSupport() {
    }

    /**
     * Builds the app for the given store, as the manifest meta-data "store" would: set before the
     * configuration reads it. The configuration is a singleton of the process, so it is read anew.
     */
    static void useStore(VPConfiguration.Store store) {
        // The meta-data goes into the package manager's own package info, which the configuration
        // reads when it is next built.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo;
        info.metaData.putString("store", store.name());
        // Without this, a configuration built by an earlier test keeps its store and the new value
        // is never read.
        forgetConfiguration();
    }

    /** Drops the configuration singleton, so the next application reads its manifest again. */
    static void forgetConfiguration() {
        try {
            // This relies on the field name "mInstance". If the field is renamed, every caller
            // fails with an IllegalStateException.
            Field instance = VPConfiguration.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The skus of the failed purchases the app broadcasts, oldest first. */
    static List<String> failures() {
        // A copy-on-write list lets a test read or iterate the skus while the receiver is still
        // adding to them.
        final List<String> skus = new CopyOnWriteArrayList<>();
        // Each call registers a receiver of its own, and this method never unregisters it.
        new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                skus.add(sku);
            }
        }.registerReceiver(VPApplication.staticContext);
        return skus;
    }

    /** Waits for the wait dialog on screen to end; fails if none was shown. */
    static void waitDialogEnds(AppHost host) {
        // Idling first runs any posted show(), so that getLatestDialog sees the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("wait dialog shown: " + dialog, dialog instanceof VPWaitDialog);
        assertTrue("wait dialog ended", waitUntil(host, 20000, () -> !dialog.isShowing()));
    }

    /**
     * True while the receipt manager's preferences hold a key equal to the sku.
     */
    static boolean pendingReceipt(String sku) {
        return VPApplication.getInstance().getReceiptManager().getPreferences().contains(sku);
    }
}
