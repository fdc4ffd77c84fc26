/*
 * Callback for a tap on an issue cover, receiving the app id, an anchor view, the catalog item and
 * an action string.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public interface OnCoverClickListener {
    void onCoverClick(final int appId, final View anchor, final ICatalogItem item,
                      final String action);
}
