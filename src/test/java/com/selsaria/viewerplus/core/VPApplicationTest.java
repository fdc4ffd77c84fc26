package com.selsaria.viewerplus.core;

import com.selsaria.viewerplus.application.settings.user.VPLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VPApplicationTest {

    @Test
    public void anActivityBrieflyCoveredByADialogStillTakesTheAppToTheBackgroundWhenStopped() {
        ActivityController<VPLoginActivity> login = Robolectric.buildActivity(VPLoginActivity.class).setup();
        assertTrue(VPApplication.isApplicationInForeground());
        // A dialog-styled activity covers it for a moment: paused and resumed, never stopped.
        login.pause().resume();
        // Then the user leaves the app.
        login.pause().stop();
        assertFalse(VPApplication.isApplicationInForeground());
    }
}
