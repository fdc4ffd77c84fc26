package com.selsaria.viewerplus.core;

/**
 * Base of the activities that host framework fragments (getFragmentManager()). It is the
 * fragment-host twin of {@link VPActivity}: it keeps the debug-alert receiver and the themed
 * dialog size, and adds nothing else.
 */
public abstract class VPFragmentActivity extends VPActivity {
}
