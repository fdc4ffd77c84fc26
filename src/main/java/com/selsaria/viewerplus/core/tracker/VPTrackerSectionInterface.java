/*
 * Lets a screen report the app section it belongs to.
 */
package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;

public interface VPTrackerSectionInterface {

	VPAppSection getSectionName();
}
