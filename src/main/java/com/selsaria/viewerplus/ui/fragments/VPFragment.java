package com.selsaria.viewerplus.ui.fragments;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;

import java.util.List;

/**
 * Base of the fragments shown in the newsstand activity. The activity tells them apart by
 * {@link #getName()} and tracks the section each one reports.
 */
public abstract class VPFragment extends Fragment {

    /**
     * Identifies the fragment; showing a fragment with the current name does nothing.
     */
    public abstract String getName();

    /**
     * Section the activity tracks while this fragment is shown.
     */
    public abstract VPAppSection getSectionName();

    /**
     * One tab of a saved-items category bar: a label to show and the key it selects.
     */
    public static class VPTab {
        private String label;
        public String tag;

        /**
         * tag is the key the tab selects; label is only shown.
         */
        public VPTab(String label, String tag) {
            this.label = label;
            this.tag = tag;
        }

        public String getLabel() {
            return label;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Shows each tab's label as a category-bar cell (view_category_bar_tab), like the newsstand
     * category bar.
     */
    public static class SavedPagesTabsAdapter extends BaseAdapter {

        private final List<VPTab> mTabs;

        public SavedPagesTabsAdapter(List<VPTab> tabs) {
            mTabs = tabs;
        }

        @Override
        public int getCount() {
            // A null list gives an empty bar, so getItem is never reached for it.
            return mTabs != null ? mTabs.size() : 0;
        }

        @Override
        public VPTab getItem(int position) {
            return mTabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells come from this adapter, so they are TextViews; the layout root must
            // be one too.
            TextView tab = (TextView) convertView;
            if (tab == null) {
                tab = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_category_bar_tab, parent, false);
            }
            tab.setText(getItem(position).getLabel());
            return tab;
        }
    }
}
