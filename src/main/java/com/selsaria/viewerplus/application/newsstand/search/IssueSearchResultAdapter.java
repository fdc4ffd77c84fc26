package com.selsaria.viewerplus.application.newsstand.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.kiosk.KioskIssueView;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a search adapter to filter the available issues
 */
public class IssueSearchResultAdapter extends ArrayAdapter<ICatalogSectionItem> {

    /**
     * Keeps the full list in mItems and shows mFilteredItems, which getCount and getItem read
     * from.
     */
    private static final Logger log = LoggerFactory.getLogger(IssueSearchResultAdapter.class);

    private List<ICatalogSectionItem> mItems;
    private List<ICatalogSectionItem> mFilteredItems;

    /**
     * New instantiation of IssueSearchResultAdapter
     *
     * @param context           android context
     * @param textViewResourceId ResourceId of the text view
     * @param items             List<ICatalogSectionItem> list of the issues
     */
    public IssueSearchResultAdapter(Context context, int textViewResourceId, List<ICatalogSectionItem> items) {
        super(context, textViewResourceId, items);
        mItems = items;
        // A separate copy, so clearing the filtered list never empties the source list.
        mFilteredItems = new ArrayList<ICatalogSectionItem>(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KioskIssueView item;
        if (convertView == null) {
            item = instantiateIssueView(parent.getContext());
            item.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            item = (KioskIssueView) convertView;
        }

        item.setItem(null, getItem(position));
        return item;
    }

    @Override
    public int getCount() {
        return mFilteredItems.size();
    }

    @Override
    public ICatalogSectionItem getItem(int position) {
        // The modulo wraps the position into range, for example position 7 with 5 results gives
        // index 2. With no results the size is 0 and this throws ArithmeticException, but getCount
        // also returns 0 then.
        int realPosition = position % mFilteredItems.size();
        return mFilteredItems.get(realPosition);
    }

    /**
     * Returns a new instantiation of KioskIssueView
     * @param context android context
     * @return a new KioskIssueView
     */
    protected KioskIssueView instantiateIssueView(Context context) {
        return new KioskIssueView(context);
    }


    public void performSearch(String queryString) {
        log.debug("performSearch: %s", queryString);
        // The old list is emptied before being replaced by the new filtered one.
        mFilteredItems.clear();
        mFilteredItems = onFilterIssues(mItems, queryString);
        notifyDataSetChanged();
    }

    /**
     * Filter issues by queryString.
     * This method can be overridden by derived class to apply a specific filter
     *
     * @param issues List<ICatalogSectionItem> list of issues before applying filter
     * @param queryString String above which the issues will be filtered
     * @return List<ICatalogSectionItem> filtered list of the issues
     */
    protected List<ICatalogSectionItem> onFilterIssues(List<ICatalogSectionItem> issues, String queryString) {
        log.debug("onFilterIssues by: %s", queryString);
        List<ICatalogSectionItem> filteredIssues = new ArrayList<ICatalogSectionItem>();
        for (ICatalogSectionItem issue : issues) {
            log.debug("issue label: " + issue.getLabel());
            // Case-insensitive substring match on the label; a null label would throw here.
            if (issue.getLabel().toLowerCase().contains(queryString.toLowerCase())) {
                filteredIssues.add(issue);
            }
        }
        return filteredIssues;
    }

    public void clearResults() {
        log.debug("clearResults");
        mFilteredItems.clear();
        // A new copy of the full list is made rather than reusing mItems, so later clear() calls
        // cannot touch the source.
        mFilteredItems = new ArrayList<ICatalogSectionItem>(mItems);
        notifyDataSetChanged();
    }
}
