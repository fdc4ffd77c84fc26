/*
 * Builds the smartphone cover pager for one catalog section. init resolves the app id, loads the
 * section's items from the catalog manager, drops issues whose properties don't match the key's
 * required properties, and hands the rest to a SmartphoneCoverViewPagerAdapter. It then reports
 * the first item to the click listener if that item is an issue, so the caller starts with a
 * selection. init must be called before the pager shows anything, since no adapter is set until
 * then.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartphoneCoverViewPager extends ViewPager {
    private Context context;

    public SmartphoneCoverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SmartphoneCoverViewPager(Context context) {
        super(context);
        this.context = context;
    }

    public void init(OnCoverClickListener listener, ICatalogKey catalogKey) {
        String appId = (catalogKey.getAppId() == null) ? VPApplication.getInstance().getCatalogManager().getCurrentAppId() : catalogKey.getAppId();
        List<ICatalogSectionItem> itemsRaw = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(appId, catalogKey.getSectionId());
        List<ICatalogSectionItem> items = new ArrayList<>();
        for(ICatalogSectionItem item : itemsRaw) {
            // Every required property must be present and equal, and the first missing or
            // different key marks the issue for removal. For example, with required {lang=de}, an
            // issue with lang=en or with no lang is dropped. Non-issue items are always kept, and
            // so is every item when the key has no properties.
            boolean breaked = false;
            if(item.isIssue() && catalogKey.getProperties() != null) {
                for(String key : catalogKey.getProperties().keySet()) {
                    // Properties are read with the same current-app fallback as the list above.
                    Map<String, String> properties = VPApplication.getInstance().getCatalogManager().getCatalog().getProperties(appId, item.getId());
                    if(properties.containsKey(key) && properties.get(key).equals(catalogKey.getProperties().get(key))) {
                        // property matches, check the next one
                    } else {
                        breaked = true;
                        break;
                    }
                }
            }
            if(!(breaked && item.isIssue())) {
                items.add(item);
            }
        }
        SmartphoneCoverViewPagerAdapter adapter = new SmartphoneCoverViewPagerAdapter(context, items, listener, catalogKey);
        this.setAdapter(adapter);
        this.setClipChildren(false);
        this.setPageMargin(0);
        this.setPageMarginDrawable(null);
        // Runs after the adapter is set, passing position 0 and the pager's first child along with
        // the item.
        setFirstItem(items, listener);
    }

    protected void setFirstItem(List<ICatalogSectionItem> items, OnCoverClickListener listener) {
        if(items != null && items.size() > 0) {
            if(items.get(0).isIssue()) {
                listener.onCoverClick(0, this.getChildAt(0), items.get(0), null);
            }
        }
    }
}
