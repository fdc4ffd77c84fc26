/*
 * Groups a flat list of catalog items into one row per year, and each row is an ArchiveViewGroup
 * that lays out that year's issues. The constructor builds the sections once, and getCount,
 * getItem and getView read them instead of the ArrayAdapter's own list.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ArchiveItemsAdapter extends ArrayAdapter<List<ICatalogItem>> {
    List<ArchiveSectionItem> mItems = new ArrayList<ArchiveSectionItem>();
    String mLabel;

    public ArchiveItemsAdapter(Context context, int textViewResourceId,
            List<ICatalogItem> objects) {
        // The base list is left empty; getCount and getItem are overridden, so the adapter relies
        // on mItems alone.
        super(context, textViewResourceId);
        // LinkedHashMap keeps the years in order of first appearance, and items within a year keep
        // their input order. Example: items from 2015, 2014 and 2015 give two sections, 2015
        // holding the first and third items and 2014 the second.
        LinkedHashMap<Integer, List<ICatalogItem>> sectionedItems = new LinkedHashMap<Integer, List<ICatalogItem>>();
        for (ICatalogItem item : objects) {
            List<ICatalogItem> list = sectionedItems.get(item.getYear());
            if (list == null) {
                list = new ArrayList<ICatalogItem>();
                list.add(item);
                sectionedItems.put(item.getYear(), list);
            } else {
                list.add(item);
            }
        }
        for (Integer year : sectionedItems.keySet()) {
            ArchiveSectionItem asi = new ArchiveSectionItem(year,
                    sectionedItems.get(year));
            mItems.add(asi);
        }
    }

    private class ArchiveSectionItem {
        Integer year;
        List<ICatalogItem> issues;

        public ArchiveSectionItem(Integer year, List<ICatalogItem> issues) {
            super();
            this.year = year;
            this.issues = issues;
        }

        public List<ICatalogItem> getIssues() {
            return issues;
        }

        public Integer getYear() {
            return year;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArchiveViewGroup vg;
        // Recycled rows are cast back to ArchiveViewGroup, so every row this adapter produces must
        // be that type; setItems rebuilds the row's children each time.
        if (convertView == null) {
            vg = new ArchiveViewGroup(parent.getContext());
        } else {
            vg = (ArchiveViewGroup) convertView;
        }
        // Fill the view
        vg.setItems(String.valueOf(mItems.get(position).getYear()),
                getItem(position));
        return vg;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public List<ICatalogItem> getItem(int position) {
        return mItems.get(position).getIssues();
    }

}
