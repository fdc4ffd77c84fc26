/*
 * Binds each catalog item in a list to a SavedItemsViewGroup that shows the pages and articles
 * bound to that item. For every row, getView reuses or creates the group and asks the
 * application's catalog for the bound pages and articles by the item's id. It joins both into one
 * list and hands it to the group with the magazine name and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;

import java.util.ArrayList;
import java.util.List;

public class BindedItemsAdapter extends ArrayAdapter<ICatalogItem> {

    /**
     * Fetched once when the class is initialised and shared by every instance; each row reaches
     * the current catalog through it.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();

    public BindedItemsAdapter(Context context, int textViewResourceId,
                              List<ICatalogItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SavedItemsViewGroup vg ;
        if (convertView == null) {
            vg = new SavedItemsViewGroup(parent.getContext());
        } else {
            // The cast assumes the list only recycles views this adapter built, which are always
            // SavedItemsViewGroup instances.
            vg = (SavedItemsViewGroup) convertView;
        }

        // Binded pages first, then binded articles
        List<ISavedItem> items = new ArrayList<>();
        List<IPage> pages = mApplication.getCatalogManager().getCatalog().getBindedPages(getItem(position).getId());
        List<IArticle> articles = mApplication.getCatalogManager().getCatalog().getBindedArticles(getItem(position).getId());

        items.addAll(pages);
        // Order matters for display: with two pages and one article, the list holds the pages at
        // indexes 0 and 1 and the article at 2.
        items.addAll(articles);

        vg.setBindedItems(getItem(position).getMagazineName(), getItem(position).getLabel(), items);

        return vg;
    }

}
