/*
 * Lists the binded issues from the catalog under a category bar with one tab per key of the
 * returned map, using the same layout resource as the other saved-item sections. onCreateView
 * loads the map and builds the bar and list starting at the first tab. onResume reloads the map,
 * rebuilds the bar adapter and restores the last chosen tab from the position field, clamped to
 * the new key count. The fragment retains its instance, so position survives configuration changes
 * while the views are recreated.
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
import com.selsaria.viewerplus.application.newsstand.saveditem.BindedItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBinder extends VPFragment{

    private static final Logger log = LoggerFactory.getLogger(FragmentBinder.class);

    private Map<String, List<ICatalogItem>> issues;
    private TypefacedTextView text;
    private TypefacedTextView label;
    private ImageView icon;
    private ListView mIssueListView;
    private HorizontalListView categoryBar;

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

        this.mIssueListView = (ListView) v.findViewById(R.id.saved_items);
        this.icon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
        this.text = (TypefacedTextView) v.findViewById(R.id.saved_pages_no_content_text);
        this.label = (TypefacedTextView) v.findViewById(R.id.saved_pages_no_content_label);
        this.categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);

        // Loaded before updateNoContentLabel and initTabs, which both read it.
        this.issues = VPApplication.getInstance().getCatalogManager().getCatalog().getBindedIssues();

        icon.setImageResource(R.drawable.icon_nocontent_binder);
        text.setText(R.string.no_content_binder_text);
        label.setText(R.string.no_content_binder_label);

        updateNoContentLabel();

        this.initTabs(v);
        // Hides the bar for zero or one tab, so it shows only with two or more.
        if (this.getTabs().size() <= 1) {
            this.categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);
            this.categoryBar.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("onResume");
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setLogo(R.drawable.transparent_bg_resource);
        actionBar.setTitle(R.string.binded_pages_title);

        issues = VPApplication.getInstance().getCatalogManager().getCatalog().getBindedIssues();
        // The bar adapter is rebuilt only for a non-null map.
        if (issues != null) {
            categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));
        }
        if (issues != null && issues.size() == 0) {
            // An empty map gets an empty adapter, so rows from an earlier map are cleared.
            mIssueListView.setAdapter(new BindedItemsAdapter(getView().getContext(), new TextView(getView().getContext()).getId(), new ArrayList<ICatalogItem>()));
        } else if (issues != null) {
            // Clamps a stale position to the last tab when keys were removed; for example,
            // position 3 with two keys becomes 1. Size is at least one in this branch, so the
            // result is never negative.
            if(position>=issues.size()){
                position = issues.size() - 1;
            }
            // The bar's tab adapter was rebuilt above from the reloaded keys, so restore its
            // selection along with the list.
            categoryBar.setSelection(position);
            // Lists the clamped tab's issues, looking the tag up through a fresh getTabs call over
            // the reloaded map.
            mIssueListView.setAdapter(new BindedItemsAdapter(getView().getContext(), new TextView(getView().getContext()).getId(), issues.get(getTabs().get(position).tag)));
        }
        updateNoContentLabel();
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        log.info("onPause");
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        log.debug("onAttach");
        super.onAttach(activity);
    }

    /**
     * Builds one tab per map key, with the key used for both constructor arguments, in the map's
     * key iteration order.
     */
    protected List<VPTab> getTabs() {
        List<VPTab> tabs = new ArrayList<VPTab>();
        for (String key : issues.keySet()) {
            tabs.add(new VPTab(key, key));
        }

        return tabs;
    }

    /**
     * Last tab index chosen in the bar, starting at 0. The selection listener writes it, and
     * onResume reads and clamps it.
     */
    int position = 0;

    /**
     * With at least one tab, enables selection, installs the adapter and listener and lists the
     * first tab's issues; with none, the bar is hidden. The issues, bar and list fields must
     * already be assigned.
     */
    private void initTabs(final View inflatedFragmentView) {
        if (getTabs().size() > 0) {
            this.categoryBar.setAllowItemSelection(true);
            this.categoryBar.setForceChildreHeightToFillParent(true);

            this.categoryBar.setAdapter(new SavedPagesTabsAdapter(getTabs()));

            this.categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Resolves the tag through a fresh getTabs call, so the position maps onto the
                    // current map's key order.
                    FragmentBinder.this.mIssueListView.setAdapter(new BindedItemsAdapter(getActivity(), 0, issues.get(getTabs().get(position).getTag())));

                    FragmentBinder.this.categoryBar.setSelection(position);
                    // The parameter shadows the field, so the qualified assignment is needed to
                    // record the choice for onResume.
                    FragmentBinder.this.position = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });

            this.categoryBar.setSelection(0);
            this.mIssueListView.setAdapter(new BindedItemsAdapter(getActivity(), 0, issues.get(getTabs().get(0).getTag())));
        } else {
            this.categoryBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows all three empty-content views when the map has no keys and hides them otherwise.
     */
    private void updateNoContentLabel() {
        if (issues.size() > 0) {
            text.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getName() {
        return FragmentBinder.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.BINDER;
    }

}
