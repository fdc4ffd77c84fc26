/*
 * Drives the advertising manager through downloaded banner descriptors. Each test first changes
 * the parsed configuration by reflection, enabling banners and setting the app id. The fetch
 * helper then writes a descriptor file, starts the manager's fetch, and turns the main looper
 * until the fetch callback fires. The assertions read which set is current and which banner action
 * is chosen for a position, after page-view broadcasts have been sent and handled.
 */
package com.selsaria.viewerplus.core.data.advertising;

import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner rules, on descriptors laid where the manager keeps the last one it downloaded: the
 * app id is one the content service has no descriptor for, so each fetch falls back to that file.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingManagerTest {

    /**
     * Set in enableBanners before each test, after the configuration changes, and used by every
     * fetch and request.
     */
    private IAdvertisingManager manager;

    /** Sets a configuration value in the map that VPConfiguration parsed the asset into. */
    @SuppressWarnings("unchecked")
    public static void configure(String section, String key, String value) throws Exception {
        // Reaches the private map that the configuration was parsed into, so a value can change
        // without editing the asset.
        Field field = VPConfiguration.class.getDeclaredField("mMainMap");
        field.setAccessible(true);
        // The section must already exist in that map; otherwise get returns null and the put
        // throws a NullPointerException.
        Map<String, Object> main = (Map<String, Object>) field.get(VPApplication.getInstance().getVPConfiguration());
        ((Map<String, Object>) main.get(section)).put(key, value);
    }

    @Before
    public void enableBanners() throws Exception {
        configure("banner", "enabled", "@bool/true");
        configure("global", "appId", "@string/no-ads-here");
        // The manager is read only after the configuration is changed.
        manager = VPApplication.getInstance().getAdvertisingManager();
    }

    private void fetch(String descriptor) throws Exception {
        // The descriptor goes where the manager keeps its downloaded one, with its parent folders
        // created first because Files.write does not create them.
        File file = VPApplication.getInstance().getFileManager().getBannerDescriptorFile(false);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
        // A one-element array, because the anonymous callback can only change state it reaches
        // through an effectively final variable.
        final boolean[] done = {false};
        manager.fetch(new AdvertisingFetchCallback() {
            @Override
            public void onPrefetchComplete(boolean result) {
            }

            @Override
            public void onFetchComplete(boolean result) {
                done[0] = true;
            }
        });
        // Polls for up to 10 seconds, idling the main looper each turn so posted callbacks run,
        // and sleeping 10 ms between turns.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails when the fetch never completed within the wait.
        assertTrue(done[0]);
    }

    /**
     * Builds one set's JSON; the times text is put in raw, so it must be empty or start with a
     * comma, as in the callers.
     */
    private static String set(String name, int weight, String times, String banners) {
        return "{\"setName\":\"" + name + "\",\"version\":1,\"weight\":" + weight + times
                + ",\"action\":{\"type\":\"webpage\",\"definition\":{\"URL\":\"http://127.0.0.1:8765/web/" + name + ".html\"}}"
                + ",\"banners\":[" + banners + "]}";
    }

    /**
     * The smallest banner: a splash-page position and a version, with no action and no view space.
     */
    private static final String ANY_BANNER = "{\"position\":\"splashPage\",\"version\":1}";

    @Test
    public void setsShareTheClockByWeightAndExpiredOnesNeverShow() throws Exception {
        // The expired set comes first with the largest weight: it must get no slice of the cycle.
        String expired = set("expired", 5, ",\"startTime\":\"2020-01-01 00:00:00\",\"endTime\":\"2021-01-01 00:00:00\"", ANY_BANNER);
        String open = set("open", 1, "", ANY_BANNER);
        String live = set("live", 3, ",\"startTime\":\"2020-01-01 00:00:00\",\"endTime\":\"2099-01-01 00:00:00\"", ANY_BANNER);
        // The clock is read modulo 4000 before and after the fetch, because the current set
        // depends on the time and the fetch may cross a second boundary. For example, before 950
        // and after 1020 accept either "open" or "live".
        long before = System.currentTimeMillis() % 4000;
        fetch("[" + expired + "," + open + "," + live + "]");
        long after = System.currentTimeMillis() % 4000;
        // Weights 1 and 3: "open" (no time bounds) owns the first second of each 4 s cycle, "live" the other three.
        String name = manager.getCurrentBannerSetName();
        // A remainder below 1000 falls in the first quarter of the cycle, which belongs to "open"
        // (weight 1 of 4).
        String expectedBefore = before < 1000 ? "open" : "live";
        String expectedAfter = after < 1000 ? "open" : "live";
        assertTrue(name, name.equals(expectedBefore) || name.equals(expectedAfter));
    }

    @Test
    public void noLiveSetMeansNoBanner() throws Exception {
        // The only set has ended, so there is no current set and every request gives null.
        fetch("[" + set("expired", 5, ",\"endTime\":\"2021-01-01 00:00:00\"", ANY_BANNER) + "]");
        assertNull(manager.getCurrentBannerSetName());
        assertNull(manager.requestBannerAction(BannerPosition.SPLASH_PAGE));
        assertNull(manager.requestBanner(BannerPosition.SPLASH_PAGE, BannerOrientation.PORTRAIT));
    }

    @Test
    public void bannersFollowTheViewSpaceOnAndOffRules() throws Exception {
        // The interstitial is on for magazine "home" and off for that magazine's page 2.
        String interstitial = "{\"position\":\"interstitial\",\"version\":1,\"action\":{\"type\":\"video\",\"definition\":{\"URL\":\"v\"}},"
                + "\"viewSpace\":{\"on\":[{\"magazine\":\"home\"}],\"off\":[{\"magazine\":\"home\",\"page\":\"2\"}]}}";
        // The footer is on for one issue only, whatever the magazine.
        String footer = "{\"position\":\"viewerFooterExpandable\",\"version\":1,"
                + "\"viewSpace\":{\"on\":[{\"issue\":\"GARDEN-2024-01\"}]}}";
        fetch("[" + set("spring", 1, "", interstitial + "," + footer) + "]");

        // Before any page is shown, every banner matches.
        assertEquals("video", manager.requestBannerAction(BannerPosition.INTERSTITIAL).getType());
        assertNotNull(manager.requestBannerAction(BannerPosition.VIEWER_FOOTER_EXPANDABLE));

        // On page 1 of a "home" issue the interstitial is on, and the footer is off because the
        // issue is not the one it names.
        showPages("home", "HOME-2024-01", 1);
        assertNotNull(manager.requestBannerAction(BannerPosition.INTERSTITIAL));
        assertNull(manager.requestBannerAction(BannerPosition.VIEWER_FOOTER_EXPANDABLE));

        // Page 2 matches the off rule, which overrides the on rule.
        showPages("home", "HOME-2024-01", 2);
        assertNull(manager.requestBannerAction(BannerPosition.INTERSTITIAL));
        // One page of a spread that is on and not off is enough.
        showPages("home", "HOME-2024-01", 2, 3);
        assertNotNull(manager.requestBannerAction(BannerPosition.INTERSTITIAL));

        // An element without a magazine still matches on its issue; the banner without an action
        // takes its set's.
        showPages("garden", "GARDEN-2024-01", 1);
        assertNull(manager.requestBannerAction(BannerPosition.INTERSTITIAL));
        assertEquals("http://127.0.0.1:8765/web/spring.html",
                manager.requestBannerAction(BannerPosition.VIEWER_FOOTER_EXPANDABLE).getDefinition().get("URL"));

        // The set's on list and the banner's off list are merged.
        fetch("[" + set("summer", 1, ",\"viewSpace\":{\"on\":[{\"magazine\":\"home\"}]}",
                "{\"position\":\"interstitial\",\"version\":1,\"viewSpace\":{\"off\":[{\"magazine\":\"home\",\"page\":\"2\"}]}}") + "]");
        showPages("home", "HOME-2024-01", 1);
        assertNotNull(manager.requestBannerAction(BannerPosition.INTERSTITIAL));
        showPages("home", "HOME-2024-01", 2);
        assertNull(manager.requestBannerAction(BannerPosition.INTERSTITIAL));
    }

    /**
     * Sends the page-view broadcast and then idles the main looper so the receiver has handled it
     * before the next request.
     */
    private static void showPages(String magazine, String issue, Integer... pages) {
        AdvertisingViewSpaceChangedReceiver.sendBroadcast(RuntimeEnvironment.getApplication(), magazine, issue, pages);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
