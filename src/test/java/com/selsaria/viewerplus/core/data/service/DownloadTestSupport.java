package com.selsaria.viewerplus.core.data.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPagerAdapter;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the download tests share: the app started against the stand-in server, its covers, and the broadcasts it sends. */
public class DownloadTestSupport {

    /**
     * The same app id the catalog uses; item() and state() look issues up under it.
     */
    public static final String APP_ID = "elnefen";
    /** HOME-2024-01: free, with articles, tools and extras. */
    public static final long FREE = 1001L;
    /** HOME-2024-02: paid, pages 1 and 2 are its preview. */
    public static final long PAID = 1002L;
    /** GARDEN-2024-01: paid, without articles, tools or extras. */
    public static final long PAID_PLAIN = 2001L;

    /** Starts the stand-in server and the app from its launcher, and returns the newsstand once it is shown. */
    public static Activity startNewsstand(AppHost host) {
        StandInServer.start();
        // The referee is reset and the views are pointed at this application before the splash
        // starts, so the first covers already use them.
        resetReferee();
        useThisTestsApplication();
        host.start(VPSplashScreenActivity.class, null);
        Activity top = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenNewsstandActivity);
        return top;
    }

    /**
     * The referee is a singleton of the process and keeps the statuses and the notification manager of the
     * application it was made with; each Robolectric test has a new application, so it starts anew with it.
     */
    public static void resetReferee() {
        try {
            // Clearing the field makes the next getInstance() build a new referee with this test's
            // application.
            Field instance = IssueDownloadReferee.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The issue views keep the application in static final fields, read when their class is loaded. A device
     * has one application per process; Robolectric makes one per test in the same class loader, so the fields
     * are set to this test's application, or the views would compute their state from an earlier test's files.
     */
    public static void useThisTestsApplication() {
        VPApplication app = VPApplication.getInstance();
        setStatic(AbstractIssueView.class, "mApplication", app);
        setStatic(MainIssueView.class, "mApplication", app);
        setStatic(MainIssueView.class, "mCatalogManager", app.getCatalogManager());
        setStatic(ArchiveIssueView.class, "mApplication", app);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // Class initialization must run before the write, or it would run afterwards and put
            // back its own value.
            field.get(null); // initialises the class first
            // Field.set refuses static final fields even when made accessible, so the value is
            // written at the field's static base and offset.
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pages the phone cover pager to the issue and returns its main issue view. */
    public static MainIssueView cover(AppHost host, Activity newsstand, long issueId) {
        ViewPager pager = (ViewPager) newsstand.findViewById(R.id.smartphone_cover_view);
        SmartphoneCoverViewPagerAdapter adapter = (SmartphoneCoverViewPagerAdapter) pager.getAdapter();
        // The first item with the id is paged to, without animation so that it is current at once.
        for (int page = 0; page < adapter.getCount(); page++) {
            if (adapter.getCatalogItem(page).getId() == issueId) {
                pager.setCurrentItem(page, false);
                // Runs queued work so the pager lays out that page's view before the search.
                host.run(0, null);
                MainIssueView v = find(pager, issueId);
                assertNotNull(v);
                return v;
            }
        }
        throw new AssertionError("no cover for " + issueId);
    }

    /**
     * Depth-first search. Views whose item is not yet bound are skipped.
     */
    private static MainIssueView find(View v, long issueId) {
        if (v instanceof MainIssueView && ((MainIssueView) v).getItem() != null
                && ((MainIssueView) v).getItem().getId() == issueId) {
            return (MainIssueView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MainIssueView found = find(g.getChildAt(i), issueId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the app until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(AppHost host, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so one that already holds returns at once;
        // otherwise the app runs in 20 ms steps.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.run(20, null);
        }
        // One more pass, so work posted by the step that met the condition also runs.
        host.run(0, null);
        return true;
    }

    /** Presses a button of the dialog on screen. */
    public static void press(AppHost host, int whichButton) {
        // Takes the latest dialog, which must still be showing; a dismissed one fails the assert.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.getButton(whichButton).performClick();
        host.run(0, null);
    }

    public static ICatalogItem item(long issueId) {
        return VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(APP_ID, issueId, true);
    }

    public static IssueState state(long issueId) {
        return VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(APP_ID, item(issueId));
    }

    public static File issueDir(long issueId) {
        return VPApplication.getInstance().getFileManager().getIssueDir(issueId);
    }

    /** The download broadcasts the app sends, each with the issue's state when it arrived, oldest first. */
    public static class Events {
        /**
         * Receivers add entries as broadcasts arrive. Copy-on-write lets tests iterate the list
         * while more come in.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * Stays -1 until any progress arrives, then holds the highest percentage seen.
         */
        public volatile int lastProgress = -1;

        public Events() {
            // Registered on the application's static context and not unregistered here, so each
            // Events keeps receiving for the rest of the test.
            new IssueReadableReceiver() {
                @Override
                public void onIssueReadable(String appId, Long issueId, boolean preview) {
                    list.add("readable " + issueId);
                }
            }.registerReceiver(VPApplication.staticContext);
            new IssueDownloadResultReceiver() {
                @Override
                public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean preview) {
                    // The state is read on arrival, for example "result 1001 SUCCESS DOWNLOADED".
                    list.add("result " + issueId + " " + result + " " + state(issueId));
                }
            }.registerReceiver(VPApplication.staticContext);
            new IssueDownloadProgressReceiver() {
                @Override
                public void onIssueDownloadProgress(int percentage, String appId, Long issueId, boolean preview) {
                    lastProgress = Math.max(lastProgress, percentage);
                }
            }.registerReceiver(VPApplication.staticContext);
        }

        /** The first result broadcast for the issue, or null. */
        public String result(long issueId) {
            for (String e : list) {
                // The trailing space keeps issue 100 from matching "result 1001 ...".
                if (e.startsWith("result " + issueId + " ")) {
                    return e;
                }
            }
            return null;
        }
    }
}
