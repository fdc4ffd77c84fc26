/*
 * With banner "enabled" set through AdvertisingManagerTest.configure before each test, checks that
 * the server's banners reach the BannerViews on the splash screen, the newsstand bottom and the
 * reader. It then checks where a click on each banner leads, reading the started intent from the
 * Robolectric shadow of the activity. find searches the view tree depth first and returns the
 * first view of the wanted type, or null if there is none. The reader test also sets
 * numberOfSwipeForInterstitial to 2, so an interstitial appears after two page changes.
 */
package com.selsaria.viewerplus.ui.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManagerTest;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in's banners (stubs/content/advertising) on the splash, the newsstand and the reader, with banner.enabled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerViewTest {

    private final AppHost host = new AppHost();

    /**
     * This runs before each test, so the server and the banner setting are ready before any
     * activity starts.
     */
    @Before
    public void enableBanners() throws Exception {
        StandInServer.start();
        AdvertisingManagerTest.configure("banner", "enabled", "@bool/true");
    }

    /**
     * The root is checked before its children, and children are visited in index order, so the
     * topmost match in layout order wins.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void splashAndCatalogBottomShowTheirBannersAndAClickOpensTheSetsWebPage() {
        Activity splash = host.start(VPSplashScreenActivity.class, null);
        // The splash banner view is kept from before the move to the newsstand. It is checked only
        // afterwards, by which time its banner has loaded.
        BannerView splashBanner = (BannerView) splash.findViewById(R.id.banner_splash_page);
        // host.run keeps the app running for up to 30000 ms until a VPElnefenNewsstandActivity is
        // on top, and returns the top activity.
        Activity newsstand = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + newsstand, newsstand instanceof VPElnefenNewsstandActivity);
        assertTrue(splashBanner.hasBanner());
        // The splash banner's duration is 2 s.
        assertEquals(2, splashBanner.getmBannerDuration());

        BannerView bottom = (BannerView) newsstand.findViewById(R.id.banner_bottom);
        // The bottom banner can arrive after the newsstand shows, so the app is run in 100 ms
        // steps for up to 10 s until it has one.
        long end = System.currentTimeMillis() + 10000;
        while (!bottom.hasBanner() && System.currentTimeMillis() < end) {
            host.run(100, null);
        }
        assertTrue(bottom.hasBanner());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        AppHost.screenshot(newsstand, "banner_catalog_bottom");

        // The catalog banner has no action of its own: the set's web page opens.
        bottom.performClick();
        Intent web = shadowOf(newsstand).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/web/index.html", web.getStringExtra("url"));
    }

    @Test
    public void readerShowsTheFooterBannerAndTheInterstitialAfterItsSwipes() throws Exception {
        // The swipe count is set before the reader opens, so the two gotoPage calls below are
        // enough for the interstitial.
        AdvertisingManagerTest.configure("banner", "numberOfSwipeForInterstitial", "@int/2");
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        ViewerFooterExpandableBannerView footer = find(reader.getWindow().getDecorView(), ViewerFooterExpandableBannerView.class);
        assertNotNull(footer);
        assertTrue(footer.hasBanner());

        // Each page change is followed by 200 ms of running, so the reader handles it before the
        // next one.
        reader.gotoPage(1);
        host.run(200, null);
        reader.gotoPage(2);
        host.run(200, null);
        // The interstitial is looked up only after the second page change. find returns null if it
        // was never added to the window.
        InterstitialBannerView interstitial = find(reader.getWindow().getDecorView(), InterstitialBannerView.class);
        assertNotNull("no interstitial after two page changes", interstitial);
        assertTrue(interstitial.hasBanner());
        AppHost.screenshot(reader, "banner_reader");

        // The interstitial plays its video; the footer opens its app section.
        interstitial.findViewById(R.id.banner_toolbar_squared).performClick();
        Intent video = shadowOf(reader).getNextStartedActivity();
        assertEquals(VPVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/web/promo.mp4", video.getStringExtra("VIDEO_URI"));
        footer.findViewById(R.id.banner_footer_expandable).performClick();
        // The footer click opens whichever subscription activity class the app's class loader
        // names.
        Intent section = shadowOf(reader).getNextStartedActivity();
        assertEquals(VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass().getName(),
                section.getComponent().getClassName());
    }
}
