package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the settings and user tests do as the user would: start the app, tap tray items and preference rows. */
public final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    /** Starts the app from the launcher, with the stand-in server, and returns its newsstand. */
    public static Activity startNewsstand(AppHost host) {
        // The server is started before the splash screen so that the app's first requests reach
        // it.
        StandInServer.start();
        host.start(VPSplashScreenActivity.class, null);
        // Up to 30 s, since the splash screen loads the catalog before the newsstand opens.
        Activity top = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenNewsstandActivity);
        return top;
    }

    /** Taps the tray item with the given label. */
    public static void clickTrayItem(Activity newsstand, String label) {
        TrayItemView item = findTrayItem(newsstand.getWindow().getDecorView(), label);
        assertNotNull("tray item " + label, item);
        item.performClick();
    }

    private static TrayItemView findTrayItem(View view, String label) {
        // Tray items without a label view are skipped. contentEquals compares the label by its
        // characters, whatever CharSequence type it is.
        if (view instanceof TrayItemView && ((TrayItemView) view).label != null
                && label.contentEquals(((TrayItemView) view).label.getText())) {
            return (TrayItemView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TrayItemView found = findTrayItem(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no item matches. Otherwise the first match in depth-first order is returned.
        return null;
    }

    /** Taps the row of the preference with the given key in the fragment's list. */
    public static void clickPreference(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        assertNotNull("preference " + key, preference);
        // android.R.id.list is the ListView a PreferenceFragment shows its rows in.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The root adapter flattens the screen, categories included, so its index i is row i of
        // the list.
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity with the preference object found above.
            if (adapter.getItem(i) == preference) {
                // List positions count header views, the adapter's indices do not.
                list.performItemClick(null, i + list.getHeaderViewsCount(), adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Runs the app until the condition holds, for up to the given time; returns whether it holds. */
    public static boolean waitUntil(AppHost host, long millis, BooleanSupplier condition) {
        // Wall-clock time, not the app's scheduler time. The condition is checked before the
        // deadline, so one that already holds returns true even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs the app in 30 ms steps between checks.
            host.run(30, null);
        }
        return true;
    }

    /** The newest dialog, if it is showing and of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T showingDialog(Class<T> cls) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is looked at. An older dialog that is still showing gives null.
        return cls.isInstance(dialog) && dialog.isShowing() ? (T) dialog : null;
    }

    /** The fragment the activity shows in its content. */
    @SuppressWarnings("unchecked")
    public static <T> T contentFragment(Activity activity) {
        // Unchecked cast: a fragment of another type fails with ClassCastException where the
        // caller assigns it.
        return (T) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
