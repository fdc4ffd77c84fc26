/*
 * Robolectric tests of the second tracker. The first drives the app from the splash screen to the
 * newsstand with tracking switched on and Wi-Fi active. It then polls the posts recorded by
 * StandInServer until an event pack arrives and checks the registration posts and the pack's
 * format. The second checks how one event serializes its values. onWifi is package-visible so
 * VPTracker2DelayedEventsTest can set up the same network.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManagerTest;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.AppHost;
import host.server.StandInServer;
import host.server.TrackerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VPTracker2Test {

    /**
     * Scans in list order and returns the first post whose path begins with pathStart, or null
     * when none does; the callers assert non-null themselves.
     */
    private static TrackerService.Post find(List<TrackerService.Post> posts, String pathStart) {
        for (TrackerService.Post p : posts) {
            if (p.path.startsWith(pathStart)) {
                return p;
            }
        }
        return null;
    }

    /** The device is on Wi-Fi, named as a device names it (the host's default network has no type name). */
    static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected TYPE_WIFI network, available and in state CONNECTED; newInstance takes no
        // type name, so the name is set on the next line.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // Writes the private field directly through reflection, since the shadow offers no setter
        // for the type name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    @Test
    public void registersTheAppAndDeviceThenSendsItsEventPacks() throws Exception {
        StandInServer.start();
        // Posts already recorded are counted so that the subList below searches only posts made
        // after this point.
        int before = StandInServer.trackerPosts().size();
        // tracker.enabled2 as the configuration asset would carry it, set before the tracker starts.
        AdvertisingManagerTest.configure("tracker", "enabled2", "@bool/true");
        // Set before host.start so the network is Wi-Fi from the tracker's first check on.
        onWifi();
        AppHost host = new AppHost();
        host.start(VPSplashScreenActivity.class, null);
        assertTrue(host.run(30000, VPElnefenNewsstandActivity.class) instanceof VPElnefenNewsstandActivity);

        // The tracker sends its packs on its own schedule, 20 s after it started.
        TrackerService.Post send = null;
        List<TrackerService.Post> posts = null;
        // A 40 s deadline, well past the 20 s schedule, so a late pack still gets in while a
        // missing one fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 40000;
        while (send == null && System.currentTimeMillis() < end) {
            // Each pass runs the app for 200 ms so its scheduled work can go ahead, then reads the
            // recorded posts afresh.
            host.run(200, null);
            posts = StandInServer.trackerPosts();
            posts = posts.subList(before, posts.size());
            send = find(posts, "/send/");
        }
        // The loop stops at the first send, so only registrations posted before or with that pack
        // are found here.
        TrackerService.Post app = find(posts, "/registerApplication/");
        TrackerService.Post device = find(posts, "/registerDevice/");
        assertNotNull(app);
        assertEquals("elnefen", app.param("name"));
        assertNotNull(device);
        assertNotNull(device.param("uid"));
        assertNotNull("no event pack in " + posts, send);
        // The pack goes to the ids that the registrations answered.
        assertTrue(send.path, send.path.matches("/send/device/\\d+/app/\\d+/"));

        // Events are "code,timestamp[,value...]" joined by '/', without a trailing '/'.
        String data = send.param("data");
        assertFalse(data.endsWith("/"));
        String[] events = data.split("/");
        for (String event : events) {
            // Each event is a 4-digit code, a 13-digit millisecond timestamp, then any number of
            // comma-led values that hold no comma, for example "1001,1234567890123".
            assertTrue(event, event.matches("\\d{4},\\d{13}(,[^,]*)*"));
        }
        assertTrue(data, events[0].startsWith("1001,")); // the install, queued first
        boolean preload = false;
        for (String event : events) {
            preload |= event.startsWith("1023,"); // the app preload, queued once its END met its START
        }
        assertTrue(data, preload);
    }

    @Test
    public void eventValuesAreUrlEncodedAfterCodeAndTimestamp() {
        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEvent2.VPTrackerEventCode.TRAY_ITEM_INTERACTION,
                VPTrackerInterface2.EventState.PUNCTUAL);
        event.setItemData("news, today/now");
        // A lone event ends with '/', unlike the joined pack. The comma becomes %2C, the space '+'
        // and the slash %2F, so a value can't be taken for a field or event separator.
        assertTrue(event.getDataToString(), event.getDataToString().matches("2012,\\d{13},news%2C\\+today%2Fnow/"));
    }
}
