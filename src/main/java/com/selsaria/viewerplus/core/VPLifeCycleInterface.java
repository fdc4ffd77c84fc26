package com.selsaria.viewerplus.core;

/**
 * Represent basic life cycle of an Activity
 */

public interface VPLifeCycleInterface {


    /********************
     * Register and Unregister function *
     ********************/
    public void registerForLifeCycle(VPLifeCycleCallback mLifeCycle);
    /**
     * Should be paired with every register call. Otherwise the callback keeps receiving events
     * until the activity is destroyed.
     */
    public void unregisterForLifeCycle(VPLifeCycleCallback mLifeCycle);

    /**
     * Implementations call every registered callback, in order, from their own pause and resume.
     */
    public void dispatchOnPause();
    public void dispatchOnResume();
    
}
