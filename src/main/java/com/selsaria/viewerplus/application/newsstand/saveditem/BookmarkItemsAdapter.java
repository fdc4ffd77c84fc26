/*
 * Fills each row of a list of catalog items with that item's bookmarks. getView recycles or
 * creates a SavedItemsViewGroup, looks up the bookmarks in the catalog by the item's id and passes
 * them on with the magazine name and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class BookmarkItemsAdapter extends ArrayAdapter<ICatalogItem> {

    private static final VPApplication mApplication = VPApplication.getInstance();

    public BookmarkItemsAdapter(Context context, int textViewResourceId,
                              List<ICatalogItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SavedItemsViewGroup vg ;
        if (convertView == null) {
            vg = new SavedItemsViewGroup(parent.getContext());
        } else {
            // Reuse relies on every recycled view being a SavedItemsViewGroup, which holds as long
            // as getView is the only place rows are built.
            vg = (SavedItemsViewGroup) convertView;
        }

        List<IBookmark> items = mApplication.getCatalogManager().getCatalog().getBookmarks(getItem(position).getId());
        vg.setBookmarksItems(getItem(position).getMagazineName(), getItem(position).getLabel(), items);
        return vg;
    }

}
