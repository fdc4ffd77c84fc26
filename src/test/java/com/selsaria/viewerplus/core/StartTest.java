/*
 * Starts the app from its splash activity and gives it up to 30 seconds to reach the newsstand. It
 * then requires a newsstand fragment that is attached to that activity.
 */
package com.selsaria.viewerplus.core;

import android.app.Activity;
import android.app.Fragment;

import com.selsaria.viewerplus.application.newsstand.FragmentNewsstand;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesNewsstandWithItsHomeFragment() {
        AppHost host = new AppHost();
        host.start(VPSplashScreenActivity.class, null);
        Activity top = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenNewsstandActivity);
        boolean home = false;
        // Any fragment counts if it is a FragmentNewsstand and is added; the OR keeps a match even
        // when later fragments do not match.
        for (Fragment f : top.getFragmentManager().getFragments()) {
            home |= f instanceof FragmentNewsstand && f.isAdded();
        }
        assertTrue(home);
    }
}
