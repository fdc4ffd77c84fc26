/*
 * Starts the app from the splash activity with StandInServer running and checks the newsstand
 * home. It covers the catalog fetched at start, sections and covers on phone and tablet layouts,
 * refresh, the options menu, every tray entry, and the kiosk home leading to one magazine's
 * issues. openNewsstand is the first step of each test. The helpers find views by class, tap a
 * child through its parent's touch handling, and report where an action led, either as a started
 * activity's class or as the fragment in main_fragment. The class qualifiers give a phone screen
 * unless a test overrides them.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.kiosk.KioskIssueView;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivity;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.tray.TrayLoginView;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newsstand home (FragmentNewsstand) and its tray, from the launcher, on the stand-in's catalog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class NewsstandHomeTest {

    /**
     * Landscape tablet qualifiers, for the test that needs the category bar and the horizontal
     * cover pager rather than the spinner.
     */
    private static final String TABLET = "w1280dp-h800dp-land";

    private final AppHost host = new AppHost();

    /**
     * The server is started before the splash so the catalog fetch has something to answer. The
     * activity host.run hands back must be the newsstand, and a further short run follows before
     * views are read.
     */
    private VPElnefenNewsstandActivity openNewsstand() {
        StandInServer.start();
        host.start(VPSplashScreenActivity.class, null);
        Activity top = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenNewsstandActivity);
        host.run(300, null);
        return (VPElnefenNewsstandActivity) top;
    }

    /**
     * Every view of type in the subtree of v, depth-first with parents before children; the tests
     * rely on this order, for example when listing covers by issue code.
     */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** A finger tap on the child, as the parent's touch handling receives it. */
    private static void tap(View parent, View child) {
        // Centre of the child in the parent's frame; only the parent's horizontal scroll is
        // subtracted, which fits the horizontal category bar this is used on.
        float x = child.getLeft() + child.getWidth() / 2f - parent.getScrollX();
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, then up at the same point 50 ms later, so the parent's touch handling sees a tap
        // rather than a drag.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A missing view makes this throw rather than return false.
     */
    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Tray items that swap fragments instead of starting an activity are checked through the
     * fragment held in main_fragment.
     */
    private static Fragment mainFragment(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Pops the next started intent, so each call consumes one; returns null when nothing was
     * started.
     */
    private static String nextStarted(Activity a) {
        Intent started = shadowOf(a).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void splashFetchesTheCatalogThenShowsTheNewsstand() {
        Activity newsstand = openNewsstand();
        assertTrue(mainFragment(newsstand) instanceof FragmentNewsstand);
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        // The catalog fetched at start must already hold three issues for this magazine id and two
        // sections, so no refresh is needed.
        assertEquals(3, catalog.getAllIssues("elnefen").size());
        assertEquals(2, catalog.getCatalogSections().size());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsSectionsInTheCategoryBarAndACoverTapShowsTheIssueWithItsStateButtons() {
        Activity newsstand = openNewsstand();
        View root = newsstand.getWindow().getDecorView();
        HorizontalListView bar = (HorizontalListView) root.findViewById(R.id.category_bar);
        // One bar entry per catalog section; the entry at index 1 is the section labelled Home.
        assertEquals(2, bar.getAdapter().getCount());
        assertEquals("Home", ((ICatalogKey) bar.getAdapter().getItem(1)).getLabel());
        HorizontalCoverViewPager pager = (HorizontalCoverViewPager) root.findViewById(R.id.horizontal_cover_view);
        MainIssueView main = (MainIssueView) root.findViewById(R.id.main_newsstand_item);
        // Covers are keyed by issue code so each can be clicked by code; equal codes would
        // collapse, so the size check also shows the three codes differ.
        Map<String, IssueViewSmall> covers = new LinkedHashMap<>();
        for (IssueViewSmall cover : views(pager, IssueViewSmall.class)) {
            covers.put(cover.getItem().getIssueCode(), cover);
        }
        assertEquals(3, covers.size());

        // A paid issue: buy and subscribe; the free one: download.
        covers.get("GARDEN-2024-01").findViewById(R.id.cover).performClick();
        // host.run lets the click's effects settle before main is read.
        host.run(200, null);
        assertEquals("GARDEN-2024-01", main.getItem().getIssueCode());
        // The paid issue offers purchase and subscribe but no download; the free one below offers
        // download and no purchase.
        assertTrue(shown(main, R.id.purchase_button) && shown(main, R.id.subscribe_button) && !shown(main, R.id.download_button));
        covers.get("HOME-2024-01").findViewById(R.id.cover).performClick();
        host.run(1000, null);
        assertEquals("HOME-2024-01", main.getItem().getIssueCode());
        assertTrue(shown(main, R.id.download_button) && !shown(main, R.id.purchase_button));
        AppHost.screenshot(newsstand, "newsstand_tablet");

        // The magazine's section narrows the covers to its issues.
        tap(bar, bar.getChildAt(1));
        // After the section is picked, only its two issues remain, in the order the pager holds
        // them.
        host.run(300, null);
        List<String> codes = new ArrayList<>();
        for (IssueViewSmall cover : views(pager, IssueViewSmall.class)) {
            codes.add(cover.getItem().getIssueCode());
        }
        assertEquals(List.of("HOME-2024-02", "HOME-2024-01"), codes);
    }

    @Test
    public void phoneShowsSectionsInTheSpinnerAndTheCoversWithTheirStateButtons() {
        Activity newsstand = openNewsstand();
        View root = newsstand.getWindow().getDecorView();
        Spinner spinner = (Spinner) root.findViewById(R.id.category_spinner);
        // On the phone layout the same two sections sit in a spinner, and the pager holds one page
        // per issue.
        assertEquals(2, spinner.getAdapter().getCount());
        SmartphoneCoverViewPager pager = (SmartphoneCoverViewPager) root.findViewById(R.id.smartphone_cover_view);
        assertEquals(3, pager.getAdapter().getCount());
        // The first MainIssueView found in the pager is the issue shown first, HOME-2024-02, which
        // is paid.
        MainIssueView shownIssue = views(pager, MainIssueView.class).get(0);
        assertEquals("HOME-2024-02", shownIssue.getItem().getIssueCode());
        assertTrue(shown(shownIssue, R.id.purchase_button) && !shown(shownIssue, R.id.download_button));
        AppHost.screenshot(newsstand, "newsstand_phone");

        // Picking the second section narrows the pager from three issues to two.
        spinner.setSelection(1);
        host.run(300, null);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void refreshReloadsTheCatalog() {
        Activity newsstand = openNewsstand();
        ICatalog before = VPApplication.getInstance().getCatalogManager().getCatalog();
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        // Refresh is detected by catalog identity: the host runs until getCatalog returns a
        // different object or 20000 ms pass, and assertNotSame reports a timeout.
        long end = System.currentTimeMillis() + 20000;
        while (VPApplication.getInstance().getCatalogManager().getCatalog() == before && System.currentTimeMillis() < end) {
            host.run(100, null);
        }
        host.run(300, null);
        ICatalog after = VPApplication.getInstance().getCatalogManager().getCatalog();
        assertNotSame(before, after);
        assertEquals(3, after.getAllIssues("elnefen").size());
        // The covers are shown again, from the new catalog.
        SmartphoneCoverViewPager pager = (SmartphoneCoverViewPager) newsstand.findViewById(R.id.smartphone_cover_view);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void menuOpensSettingsAndTheWebSite() {
        Activity newsstand = openNewsstand();
        assertNotNull(shadowOf(newsstand).getOptionsMenu().findItem(R.id.menu_settings));
        assertNotNull(shadowOf(newsstand).getOptionsMenu().findItem(R.id.action_website));
        // Each click is followed by nextStarted, which pops the intent, so the second check sees
        // only the website activity.
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.menu_settings));
        assertEquals(VPPreferenceActivity.class.getName(), nextStarted(newsstand));
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_website));
        assertEquals(VPWebViewActivity.class.getName(), nextStarted(newsstand));
    }

    @Test
    public void eachTrayItemReachesItsScreen() {
        VPElnefenNewsstandActivity newsstand = openNewsstand();
        // Tray labels, in the order of the configuration's tray.sections, and where each item's action leads.
        Map<Integer, Class<?>> expected = new LinkedHashMap<>();
        expected.put(R.string.tray_home, FragmentNewsstand.class);
        expected.put(R.string.tray_rss, VPRssFragment.class);
        expected.put(R.string.tray_web_site, VPWebViewActivity.class);
        expected.put(R.string.archive_pages_title, FragmentArchive.class);
        expected.put(R.string.tray_binder, FragmentBinder.class);
        expected.put(R.string.tray_bookmarks, FragmentBookmark.class);
        expected.put(R.string.tray_notes, FragmentNotes.class);
        expected.put(R.string.tray_highlights, FragmentHighlights.class);
        expected.put(R.string.tray_sign_up, VPSignInActivity.class);
        // The subscription screen's class comes from the application's class loader, not a fixed
        // class.
        expected.put(R.string.tray_subscriptions, VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass());
        expected.put(R.string.menu_select_language, VPLanguageSelectionActivity.class);
        expected.put(R.string.tray_settings, VPPreferenceActivity.class);
        // Items keyed by label text in tree order, so comparing the key list with the expected
        // labels checks both which items exist and their order.
        Map<String, TrayItemView> items = new LinkedHashMap<>();
        for (TrayItemView item : views(newsstand.findViewById(R.id.tray), TrayItemView.class)) {
            items.put(item.label.getText().toString(), item);
        }
        List<String> labels = new ArrayList<>();
        for (int label : expected.keySet()) {
            labels.add(newsstand.getString(label));
        }
        assertEquals(labels, new ArrayList<>(items.keySet()));
        // Home last, so that it is reached from another screen.
        expected.put(R.string.tray_home, expected.remove(R.string.tray_home));
        for (Map.Entry<Integer, Class<?>> e : expected.entrySet()) {
            String label = newsstand.getString(e.getKey());
            // The drawer is opened before each click, and the looper is idled so the started
            // activity or fragment swap has run before it is checked.
            newsstand.getTray().openDrawer(Gravity.LEFT);
            items.get(label).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // If no activity was started, the item must have swapped the main fragment, so that
            // fragment's class is compared instead, with the label as the failure message.
            String started = nextStarted(newsstand);
            assertEquals(label, e.getValue().getName(), started != null ? started : mainFragment(newsstand).getClass().getName());
        }
        // The login item is a view of its own, with a button that opens the login screen.
        TrayLoginView login = views(newsstand.findViewById(R.id.tray), TrayLoginView.class).get(0);
        // The first Button inside the login view is the one that opens VPLoginActivity.
        views(login, Button.class).get(0).performClick();
        assertEquals(VPLoginActivity.class.getName(), nextStarted(newsstand));
    }

    @Test
    public void allIssuesOfAMagazineOpensTheMonoheadWithItsIssues() {
        // The kiosk home, named by the manifest meta-data, has a cell for each magazine.
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        // Set before openNewsstand so the newsstand reads the kiosk fragment's class when it
        // starts.
        metaData.putString("it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS", FragmentKiosk.class.getName());
        Activity newsstand = openNewsstand();
        GridView grid = views(newsstand.getWindow().getDecorView(), GridView.class).get(0);
        KioskIssueView garden = null;
        // Cells are built through the adapter's getView, so each item gets one whether or not the
        // grid has laid it out; if several match garden, the last one is kept.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            KioskIssueView cell = (KioskIssueView) grid.getAdapter().getView(i, null, grid);
            if ("garden".equals(cell.getItem().getMagazineId())) {
                garden = cell;
            }
        }
        assertNotNull(garden);
        // A magazine's cover opens all its issues.
        garden.findViewById(R.id.cover).performClick();
        // The monohead activity starts after the click returns; host.run waits for it, and the
        // next short run lets it lay out.
        Activity monohead = host.run(10000, KioskMonoheadActivity.class);
        assertTrue("reached " + monohead, monohead instanceof KioskMonoheadActivity);
        host.run(300, null);
        View root = monohead.getWindow().getDecorView();
        // The monohead shows one magazine: a single spinner entry, one issue in the pager, and the
        // magazine's name as the action bar title.
        assertEquals(1, ((Spinner) root.findViewById(R.id.category_spinner)).getAdapter().getCount());
        SmartphoneCoverViewPager pager = (SmartphoneCoverViewPager) root.findViewById(R.id.smartphone_cover_view);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("GARDEN-2024-01", views(pager, MainIssueView.class).get(0).getItem().getIssueCode());
        assertEquals("El Nefen Garden", monohead.getActionBar().getTitle());
        AppHost.screenshot(monohead, "newsstand_monohead");
    }
}
