/*
 * Gives a fragment activity a list of callbacks and forwards its pause and resume to each
 * registered callback in the order they were added. The list is built in onCreate and emptied in
 * onDestroy.
 */
package com.selsaria.viewerplus.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * FragmentActivity that implements the {@link VPLifeCycleInterface}.
 * Pause and resume are dispatched to every registered {@link VPLifeCycleCallback}.
 */

public abstract class VPLifeCycleFragmentActivity extends VPFragmentActivity implements VPLifeCycleInterface {


    private List<VPLifeCycleCallback> mRegisteredForLifeCycle;
    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list exists only once this has run, so any registration has to come after onCreate.
        mRegisteredForLifeCycle = new ArrayList<>();
    }


    @Override
    protected void onPause() {
        // Dispatching before super lets callbacks react while the activity is still resumed.
        dispatchOnPause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Dispatching after super means callbacks see a fully resumed activity.
        dispatchOnResume();
    }

    
    @Override
    protected void onStop() {
        super.onStop();
    }
    

    @Override
    public void registerForLifeCycle(VPLifeCycleCallback mLifeCycle) {
        // The same callback can be added more than once, and it is then called once for each time
        // it was added.
        mRegisteredForLifeCycle.add(mLifeCycle);
    }


    @Override
    public void unregisterForLifeCycle(VPLifeCycleCallback mLifeCycle) {
        mRegisteredForLifeCycle.remove(mLifeCycle);
    }


    @Override
    public void dispatchOnPause() {
        for (VPLifeCycleCallback lc : mRegisteredForLifeCycle) {
            lc.onPause();
        }
    }


    @Override
    public void dispatchOnResume() {
        for (VPLifeCycleCallback lc : mRegisteredForLifeCycle) {
            lc.onResume();
        }
    }


    @Override
    protected void onDestroy() {
        // After this runs, no callback registered earlier will be notified again.
        mRegisteredForLifeCycle.clear();
        super.onDestroy();
    }
    
    
}
