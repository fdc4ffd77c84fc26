/*
 * Lists bookmarked issues from the catalog under an optional tab bar with one tab per key of the
 * returned map. onCreateView only binds views and sets the empty-content icon and strings.
 * onResume reloads the map, rebuilds the tabs, updates the empty-content views and resets the list
 * to the first tab or to an empty list. No selection is stored, so each resume starts at the first
 * tab.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.BookmarkItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBookmark extends VPFragment {

    private static final Logger log = LoggerFactory.getLogger(FragmentBookmark.class);

    private Map<String, List<ICatalogItem>> mIssueList;
    private HorizontalListView mIssueTabBar;
    private TextView mText;
    private TextView mLabel;
    private ImageView mIcon;
    private ListView mIssueListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");
        this.setHasOptionsMenu(true);
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView");

        View v = inflater.inflate(R.layout.fragment_saved_pages, container, false);
        mIssueListView = (ListView) v.findViewById(R.id.saved_items);
        mIcon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
        mText = (TextView) v.findViewById(R.id.saved_pages_no_content_text);
        mLabel = (TextView) v.findViewById(R.id.saved_pages_no_content_label);
        mIssueTabBar = (HorizontalListView) v.findViewById(R.id.category_bar);

        mIcon.setImageResource(R.drawable.icon_nocontent_bookmark);
        mText.setText(R.string.no_content_bookmark_text);
        mLabel.setText(R.string.no_content_bookmark_label);
        // No data is loaded here; the list and bar stay unfilled until onResume.
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("onResume");

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setLogo(R.drawable.transparent_bg_resource);
        actionBar.setTitle(R.string.bookmarked_pages_title);

        // Reloaded on every resume, and all view state set below is derived from this map.
        mIssueList = VPApplication.getInstance().getCatalogManager().getCatalog().getBookmarkedIssues();
        log.debug("There are %d issues with bookmark", mIssueList.size());

        // initTabs must run after the reload because getTabs reads mIssueList.
        initTabs();
        updateNoContentLabel();

        // Resets the list to the first tab's issues, or clears it with an empty adapter when no
        // keys remain.
        if (mIssueList.size() > 0) {
            mIssueListView.setAdapter(new BookmarkItemsAdapter(getActivity(), 0, mIssueList.get(getTabs().get(0).getTag())));
        } else {
            mIssueListView.setAdapter(new BookmarkItemsAdapter(getActivity(), 0, new ArrayList<ICatalogItem>()));
        }
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        log.info("onPause");
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        log.info("onAttach");
        super.onAttach(activity);
    }

    /**
     * Shows and fills the bar only for two or more tabs; with one or none, it is hidden and the
     * list shows only what onResume set. Each call installs a new adapter and listener.
     */
    private void initTabs() {
        final List<VPTab> tabList = getTabs();
        if (tabList.size() > 1) {
            mIssueTabBar.setVisibility(View.VISIBLE);

            mIssueTabBar.setAllowItemSelection(true);
            mIssueTabBar.setForceChildreHeightToFillParent(true);

            mIssueTabBar.setAdapter(new SavedPagesTabsAdapter(tabList));

            mIssueTabBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // tabList is the list the bar adapter was built from, so position indexes the
                    // same tabs the bar shows.
                    mIssueListView.setAdapter(new BookmarkItemsAdapter(getActivity(), 0, mIssueList.get(tabList.get(position).getTag())));
                    mIssueTabBar.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });
        } else {
            mIssueTabBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows all three empty-content views for an empty map and hides them otherwise.
     */
    private void updateNoContentLabel() {
        if (mIssueList.size() > 0) {
            mText.setVisibility(View.GONE);
            mIcon.setVisibility(View.GONE);
            mLabel.setVisibility(View.GONE);
        } else {
            mText.setVisibility(View.VISIBLE);
            mIcon.setVisibility(View.VISIBLE);
            mLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one tab per key, with the key passed for both arguments, in the map's iteration
     * order.
     */
    protected List<VPTab> getTabs() {
        List<VPTab> tabs = new ArrayList<VPTab>();
        for (String key : mIssueList.keySet()) {
            tabs.add(new VPTab(key, key));
        }
        return tabs;
    }

    @Override
    public String getName() {
        return FragmentBookmark.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.BOOKMARKS;
    }

}
