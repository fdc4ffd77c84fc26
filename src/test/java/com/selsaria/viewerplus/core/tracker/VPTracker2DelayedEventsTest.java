package com.selsaria.viewerplus.core.tracker;

import android.os.Looper;

import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManagerTest;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apart from VPTracker2Test: the tracker's send scheduler is static and outlives a test, so a tracker
 * started here would post its events into that class's next test.
 */
@RunWith(RobolectricTestRunner.class)
public class VPTracker2DelayedEventsTest {

    @Test
    public void aPageTurnDuringTheSearchDelayKeepsTheSearchEvent() throws Exception {
        AdvertisingManagerTest.configure("tracker", "enabled2", "@bool/true");
        VPTracker2Test.onWifi();
        VPTracker2 tracker = (VPTracker2) VPApplication.getInstance().getVPTracker2();
        Map<String, Object> issue = new HashMap<>();
        issue.put("id", 7L);
        issue.put("magazine_id", "HOME");
        Map<String, Object> page = new HashMap<>();
        page.put("id", 70L);
        page.put("issue_id", 7L);
        // A search in the reader, then a page turn before the search's delay is over.
        tracker.trackIssueTextSearch(new CatalogItemWrapper(issue), "garden", 3000);
        tracker.trackPageView(VPAppSection.UNKNOW, new CatalogItemWrapper(issue), new PageWrapper(page),
                VPTrackerInterface2.EventState.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        boolean search = false;
        for (VPTrackerEvent2 event : (Queue<VPTrackerEvent2>) ReflectionHelpers.getField(tracker, "mEventMainQueue")) {
            search |= event.getCode() == VPTrackerEvent2.VPTrackerEventCode.ISSUE_TEXT_SEARCH;
        }
        assertTrue(search);
    }
}
