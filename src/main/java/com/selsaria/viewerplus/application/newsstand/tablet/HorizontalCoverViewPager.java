package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.support.v4.view.ViewPagerCustom;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HorizontalCoverViewPager extends ViewPagerCustom {
    private static final Logger log = LoggerFactory.getLogger(HorizontalCoverViewPager.class);
    /**
     * Fetched once when the class loads, so the application instance must exist before this class
     * is first used.
     */
    private static final ICatalogManager mCatalogManager = VPApplication.getInstance().getCatalogManager();

    protected int selectedItem = 0;

    public HorizontalCoverViewPager(Context context) {
        super(context);
    }

    public HorizontalCoverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * selectedItem is kept and passed to the adapter before it is set, so the chosen cover is
     * drawn as selected when the pages are built.
     */
    public void init(OnCoverClickListener listener, ICatalogKey catalogKey, int selectedItem) {
        this.selectedItem = selectedItem;
        String appId = (catalogKey.getAppId() == null) ? mCatalogManager.getCurrentAppId() : catalogKey.getAppId();
        List<ICatalogSectionItem> itemsRaw = mCatalogManager.getCatalog().getIssues(appId, catalogKey.getSectionId());
        List<ICatalogSectionItem> items = new ArrayList<>();
        for(ICatalogSectionItem item : itemsRaw) {
            boolean breaked = false;
            if(item.isIssue() && catalogKey.getProperties() != null) {
                for(String key : catalogKey.getProperties().keySet()) {
                    // Uses the same app id as the list above, including the current-app
                    // fallback.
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
        if(items != null) {
            for(ICatalogItem item: items) {
                log.debug("Item label: " + item.getLabel());
            }
        }
        // Runs after the property filter; subclasses narrow the list here.
        items = filterIssues(catalogKey.getAppId(), items);
        HorizontalCoverViewPagerAdapter adapter = instantiateNewHorizontalCoverViewAdapter(catalogKey, items, listener);
        adapter.setSelectedItem(this.selectedItem);
        this.setAdapter(adapter);
        this.setClipChildren(false);
        this.setPageMargin(0);
        this.setPageMarginDrawable(null);
        // Position 0 is never preselected or reported, and an index past the end is ignored.
        if(this.selectedItem > 0){
            if(this.selectedItem < items.size()){
                setFirstItem(items, listener);
            }
        }
    }
    protected void setFirstItem(List<ICatalogSectionItem> items, OnCoverClickListener listener) {
        log.debug("setFirstItem");
        // Calls the listener only when the chosen item is an issue, after moving the pager to it.
        if(items != null && items.size() > 0 && items.size() > this.selectedItem) {
            if(items.get(this.selectedItem).isIssue()) {
                this.setCurrentItem(this.selectedItem);
                listener.onCoverClick(this.selectedItem, null, items.get(this.selectedItem), null);
            }
        }
    }

    /**
     * Override this methode to filter the returned items based on your criteria
     * @param appid AppID of the shown app
     * @param items Issues to be filtered
     * @return Filtered {@link List} of {@link ICatalogSectionItem}s
     */
    public List<ICatalogSectionItem> filterIssues(String appid, List<ICatalogSectionItem> items){
        return items;
    }

    /**
     * Override this methode to return a customized subclass of {@link HorizontalCoverViewPagerAdapter}
     * @param key {@link ICatalogKey} needed by the adapter to be created
     * @param items All items to be shown
     * @param listener {@link OnCoverClickListener} which has to be attached to the issueView
     * @return Return your custom {@link HorizontalCoverViewPagerAdapter}.
     */
    protected HorizontalCoverViewPagerAdapter instantiateNewHorizontalCoverViewAdapter(ICatalogKey key, List<ICatalogSectionItem> items, OnCoverClickListener listener){
        return new HorizontalCoverViewPagerAdapter(key, getContext(), items, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is handled only when the pages together are wider than the pager, as page widths
        // are fractions of it; for example 8 pages of 0.12 give 0.96 and scrolling stays off.
        return (this.getAdapter()!=null && this.getAdapter().getCount() > 0 && this.getAdapter().getCount()*this.getAdapter().getPageWidth(0) > 1) ?
                super.onTouchEvent(event) : false;
    }
}
