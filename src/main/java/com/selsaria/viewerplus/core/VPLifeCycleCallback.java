package com.selsaria.viewerplus.core;

/**
 * Callback notified of the pause and resume dispatched by a {@link VPLifeCycleInterface}.
 */

public interface VPLifeCycleCallback {

    /********************
     * onResume section *
     ********************/
    void onResume();


    /********************
     * onPause section *
     ********************/
    void onPause();
    
}
