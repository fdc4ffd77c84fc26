/*
 * Shows the current app's owned issues as a category bar with one tab per key of the owned-issues
 * map, above a list filled with the selected key's issues. onCreateView loads the map and builds
 * the bar and list. onResume reloads the map and registers six download and purchase receivers,
 * and onPause unregisters them, so callbacks arrive only while the fragment is resumed. Five of
 * the callbacks reload the map, while the progress callback only logs. The pause and result
 * callbacks also rebuild the bar adapter and refresh the matching issue's view, and the result
 * callback hands the outcome to the hosting activity.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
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
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveIssueView;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveItemsAdapter;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveViewGroup;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentArchive extends VPFragment{
    private static final Logger log = LoggerFactory.getLogger(FragmentArchive.class);

    private ImageView icon;
    private TextView label;
    private TextView text;
    private HorizontalListView categoryBar;
    private ListView pagesView;

    /**
     * Owned issues keyed by the strings that become tab tags. onCreateView, onResume and most
     * receiver callbacks replace the whole map; it is never edited in place in this class.
     */
    private Map<String, List<ICatalogItem>> issues;

    /**
     * The tab list the category bar adapter was last built from; bar positions index into it.
     */
    private List<VPTab> barTabs;

    /**
     * Current app id captured in onCreateView. The purchase callback reads it because that
     * callback receives only the SKU.
     */
    private String appId;

    /**
     * Reloads the map only and leaves the bar and list adapters as they were.
     */
    IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
        @Override
        public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
            log.debug("downloadStarted");
            issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
        }
    };

    /**
     * Reloads like the started receiver, but takes the app id from the field rather than from a
     * callback argument.
     */
    ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
        @Override
        public void onItemPurchased(String purchasedSku) {
            log.debug("itemPurchased");
            issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(FragmentArchive.this.appId);
        }
    };

    /**
     * Reloads the map, then rebuilds barTabs and the bar adapter together so the selection
     * listener keeps indexing the same list the bar shows. Finally it refreshes the view of the
     * paused issue.
     */
    IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
        @Override
        public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
                log.debug("downloadPause");
                    issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
                    barTabs = getTabs();
                    categoryBar.setAdapter(new SavedPagesTabsAdapter(barTabs));
                    refreshItemView(issueId);

        }
    };

    /**
     * Receives progress percentages but only logs them; no view is updated here.
     */
    IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
        @Override
        public void onIssueDownloadProgress(final int percentage, final String appId, final Long issueId, boolean downloadingPreview) {
            log.debug("downloadProgress");

        }
    };

    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview) {
            log.debug("downloadResult");
            issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
            barTabs = getTabs();
            categoryBar.setAdapter(new SavedPagesTabsAdapter(barTabs));
            refreshItemView(issueId);
            // The cast requires the host to be a VPBaseNewsstandActivity; any other host throws
            // ClassCastException here.
            VPBaseNewsstandActivity activity = (VPBaseNewsstandActivity) getActivity();
            activity.handleDownloadResult(result);
        }

    };

    /**
     * Reloads the map without touching any view.
     */
    IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
        @Override
        public void onIssueReadable(String appId, Long issueId, boolean preview) {
            log.debug("issueReadable");
            issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);

        }
    };



    /**
     * Builds one tab per map key, passing the key as both constructor arguments. Tab order follows
     * the map's key iteration order, so keys A then B give tabs at positions 0 and 1. The issues
     * field must be loaded before this is called.
     */
    protected List<VPTab> getTabs() {
        List<VPTab> tabs = new ArrayList<VPTab>();
        for (String key : issues.keySet()) {
            tabs.add(new VPTab(key, key));
        }

        return tabs;
    }

    /**
     * Finds the bar. When at least one tab exists, it enables selection, installs the adapter and
     * listener, selects position 0 and fills the list with the first tab's issues. With no tabs,
     * the bar is hidden and the list adapter is left unset. pagesView and issues must already be
     * assigned.
     */
    private void initTabs(final View inflatedFragmentView) {
        categoryBar = (HorizontalListView) inflatedFragmentView.findViewById(R.id.category_bar);
        if (getTabs().size() > 0) {
            categoryBar.setAllowItemSelection(true);
            categoryBar.setForceChildreHeightToFillParent(true);

            barTabs = getTabs();
            categoryBar.setAdapter(new SavedPagesTabsAdapter(barTabs));

            categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The tag comes from the tab list the bar adapter was built from, so the
                    // position always matches what the bar shows.
                    String tag = barTabs.get(position).getTag();
                    pagesView.setAdapter(new ArchiveItemsAdapter(getActivity(), 0, issues.get(tag)));

                    categoryBar.setSelection(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });

            // Starts on the first tab with its issues listed, so the list is filled before the
            // user picks a tab.
            categoryBar.setSelection(0);
            String tag = getTabs().get(0).getTag();
            pagesView.setAdapter(new ArchiveItemsAdapter(getActivity(), 0, issues.get(tag)));
        } else {
            categoryBar.setVisibility(View.GONE);
        }
    }

    /**
     * Scans only the rows currently attached to pagesView, descending into each ArchiveViewGroup's
     * flow layout to find ArchiveIssueView children whose item id equals issueId, and refreshes
     * each match. Rows scrolled out of the list are not children and are not visited.
     */
    private void refreshItemView(Long issueId) {
        log.debug("refreshItemView " + issueId);
        for(int i=0;i<pagesView.getChildCount();i++) {
            if(pagesView.getChildAt(i) instanceof ArchiveViewGroup){
                ArchiveViewGroup avg = (ArchiveViewGroup) pagesView.getChildAt(i);
                log.debug("archiveViewGroup " + issueId + " childs:" + avg.getChildCount());
                for(int j=0;j<avg.getFlowLayout().getChildCount();j++) {
                    if(avg.getFlowLayout().getChildAt(j) instanceof ArchiveIssueView) {
                        log.debug("issueArchiveView " + issueId);
                        ArchiveIssueView iav = (ArchiveIssueView) avg.getFlowLayout().getChildAt(j);
                        // Long.compareTo compares values, so distinct Long objects holding the
                        // same id still match.
                        if(issueId.compareTo(iav.getItem().getId()) == 0) {
                            iav.refreshItemState();
                            // When the list holds a single row, the list is rebuilt from the first
                            // tab of the reloaded map. If the map has no keys left, the
                            // empty-content state is shown and both the list and the bar are
                            // hidden.
                            if(pagesView.getChildCount() == 1 ) {
                                if(getTabs().size()>0 ) {
                                    categoryBar.setSelection(0);
                                    String tag = getTabs().get(0).getTag();
                                    pagesView.setAdapter(new ArchiveItemsAdapter(getActivity(), 0, issues.get(tag)));
                                }
                                else {
                                    updateNoContentLabel();
                                    icon.setImageResource(R.drawable.icon_nocontent_archive);
                                    text.setText(R.string.no_content_archive_text);
                                    label.setText(R.string.no_content_archive_label);

                                    pagesView.setVisibility(View.GONE);
                                    categoryBar.setVisibility(View.GONE);
                                }
                            }

                            // Leaves only the loop over this row's flow-layout children; the scan
                            // of the remaining rows continues.
                            break;
                        }
                    }
                }
            }
        }
    }



    /**
     * Called from onResume and mirrored by unregisterReceivers in onPause, so each registration is
     * paired with one unregistration.
     */
    private void registerReceivers(Context context) {
        downloadPauseReceiver.registerReceiver(context);
        downloadProgressReceiver.registerReceiver(context);
        downloadStartedReceiver.registerReceiver(context);
        downloadResultReceiver.registerReceiver(context);
        issueReadableReceiver.registerReceiver(context);
        itemPurchasedReceiver.registerReceiver(context);
    }

    private void unregisterReceivers(Context context) {
        downloadPauseReceiver.unregisterReceiver(context);
        downloadProgressReceiver.unregisterReceiver(context);
        downloadStartedReceiver.unregisterReceiver(context);
        downloadResultReceiver.unregisterReceiver(context);
        issueReadableReceiver.unregisterReceiver(context);
        itemPurchasedReceiver.unregisterReceiver(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_saved_pages, container, false);

        this.pagesView = (ListView) v.findViewById(R.id.saved_items);
        this.icon = (ImageView) v.findViewById(R.id.saved_pages_no_content_title);
        this.text = (TextView) v.findViewById(R.id.saved_pages_no_content_text);
        this.label = (TextView) v.findViewById(R.id.saved_pages_no_content_label);

        // The map must be loaded before updateNoContentLabel and initTabs, since both read it.
        appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);

        updateNoContentLabel();

        icon.setImageResource(R.drawable.icon_nocontent_archive);
        text.setText(R.string.no_content_archive_text);
        label.setText(R.string.no_content_archive_label);

        // initTabs shows the bar whenever there is at least one tab, and the check below hides it
        // again for a single tab. The bar is therefore visible only with two or more tabs, while a
        // single key still gets its issues listed.
        this.initTabs(v);
        if (this.getTabs().size() <= 1) {
            this.categoryBar = (HorizontalListView) v.findViewById(R.id.category_bar);
            this.categoryBar.setVisibility(View.GONE);
        }

        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("onResume");
        // Replaces the action bar logo and title each time this section comes forward.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setLogo(R.drawable.transparent_bg_resource);
        actionBar.setTitle(R.string.archive_pages_title);

        // This local appId shadows the field, so the field keeps the value read in onCreateView.
        String appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        // Only the map and the empty-content views are refreshed here; the bar and list keep the
        // adapters built earlier.
        issues = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
        updateNoContentLabel();
        registerReceivers(getActivity());
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        log.info("onPause");
        // Unregisters before super.onPause, mirroring registration after super.onResume.
        unregisterReceivers(getActivity());
        super.onPause();
    }

    /**
     * Shows the text and icon when the map is empty and hides them otherwise; the label's
     * visibility is not changed here.
     */
    private void updateNoContentLabel() {
        if (issues.size() > 0) {
            text.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getName() {
        return FragmentArchive.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.ARCHIVE;
    }

}
