/*
 * Shows, for each catalog item in the list, the highlights saved for it. Each getView call reuses
 * the recycled SavedItemsViewGroup when there is one, queries the catalog for highlighted items by
 * the item's id, and passes them on with the magazine name and label.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class HighlightsItemsAdapter extends ArrayAdapter<ICatalogItem> {

    private static final VPApplication mApplication = VPApplication.getInstance();

    public HighlightsItemsAdapter(Context context, int textViewResourceId,
                                  List<ICatalogItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SavedItemsViewGroup vg ;
        if (convertView == null) {
            vg = new SavedItemsViewGroup(parent.getContext());
        } else {
            vg = (SavedItemsViewGroup) convertView;
        }

        // Queried again each time a row is bound, so the row reflects the catalog's current
        // highlights instead of a list kept by the adapter.
        List<IHighlightedItem> highlightedPages = mApplication.getCatalogManager().getCatalog()
                .getHighlightedItems(getItem(position).getId());
        vg.setHighlightsItems(getItem(position).getMagazineName(), getItem(position).getLabel(), highlightedPages);
        return vg;
    }

}
