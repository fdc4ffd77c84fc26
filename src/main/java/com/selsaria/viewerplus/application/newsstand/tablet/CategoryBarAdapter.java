package com.selsaria.viewerplus.application.newsstand.tablet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.List;

/**
 * Category bar tabs, one per catalog section, each labelled with the section label. The cells are
 * CategoryBarTab views inflated from view_category_bar_tab.
 */
public class CategoryBarAdapter extends BaseAdapter {

    private List<ICatalogKey> mKeys;

    /**
     * The list is stored as given, not copied; null shows an empty bar.
     */
    public CategoryBarAdapter(List<ICatalogKey> keys) {
        mKeys = keys;
    }

    /**
     * Replaces the sections; the caller then calls notifyDataSetChanged.
     */
    public void setDataSet(List<ICatalogKey> keys) {
        // Null is allowed here too; the bar keeps its old tabs until notifyDataSetChanged is
        // called.
        mKeys = keys;
    }

    @Override
    public int getCount() {
        // A null list counts as zero tabs, so the bar can be set up before any sections arrive.
        return mKeys != null ? mKeys.size() : 0;
    }

    @Override
    public ICatalogKey getItem(int position) {
        // Not null-guarded; the list only asks for positions below getCount.
        return mKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setDataSet reorders the sections.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout's root to be a TextView, since recycled views come from
        // this adapter.
        TextView tab = (TextView) convertView;
        if (tab == null) {
            tab = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_category_bar_tab, parent, false);
        }
        tab.setText(getItem(position).getLabel());
        return tab;
    }
}
