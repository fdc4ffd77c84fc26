/*
 * Shows the newsstand catalog screen. It has one large MainIssueView plus whichever cover widgets
 * the inflated layout contains: a category bar with a horizontal cover pager, a spinner with a
 * vertical cover list, or a spinner with a smartphone cover pager and seek bar. Category
 * selections, cover taps and pager swipes share the fields selectedKey,
 * categoryBarCurrentSelectedItem and isFirstStartUp. They feed the main issue view and the blurred
 * background, and they broadcast a view-space change. Broadcast receivers are registered in
 * onResume and unregistered in onPause. They refresh every visible cover that matches a download,
 * readability or purchase event, and refreshNewsstand refetches the catalog and rebuilds the views
 * through startUpViews.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverSeekBar;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.CategoryBarAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.application.newsstand.tablet.VerticalCoverListView;
import com.selsaria.viewerplus.application.newsstand.tablet.VerticalCoverListViewAdapter;
import com.selsaria.viewerplus.core.FragmentNewsstandConfigurator;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.List;

public class FragmentMonoIssue extends VPFragment {

    /**
     * One static logger shared by every instance of this fragment.
     */
    private static Logger log = LoggerFactory.getLogger(FragmentMonoIssue.class);
    /**
     * The horizontal cover pager, the smartphone pager, the blur background and the vertical cover
     * list are each null when the inflated layout lacks that view id. The code below branches on
     * those nulls to tell which layout is active.
     */
    private HorizontalCoverViewPager tabletCoverPager;
    private SmartphoneCoverViewPager smartphoneCoverPager;
    private ImageView blurBg;
    private VerticalCoverListView tabletCoverListView;
    private MainIssueView mainItem;
    private HorizontalListView categoryBar;
    private Spinner categorySpinner;
    /**
     * Category keys supplied by the host activity in onCreate. Positions reported by the category
     * bar and the spinner are indexes into this list.
     */
    private List<ICatalogKey> catalogKeys;
    private FragmentNewsstandConfigurator fragmentConfigurator;
    /**
     * Index into catalogKeys of the current category. Both selection listeners write it, and cover
     * taps read it to choose the key passed to mainItem.setItem.
     */
    private int categoryBarCurrentSelectedItem = 0;
    private SmartphoneCoverSeekBar smartphoneSeekBar;
    /**
     * Last page selected in the smartphone pager. onResume writes it back to the seek bar.
     */
    private int position;
    /**
     * Holds the most recent blur task so applyBlurEffect can cancel it before starting another.
     */
    private AsyncTask<String, Void, Bitmap> blurEffectTask;
    /**
     * Drawable now shown behind the covers. It becomes the starting layer of the next crossfade.
     */
    private Drawable oldBackground;
    private OnCoverClickListener onCoverClickListener;
    /**
     * Category whose covers are shown. startUpViews rebuilds every cover view from it.
     */
    ICatalogKey selectedKey = null;
    /**
     * Category whose first entry fills the main issue view at startup. startUpViews sets it to
     * null once used, so later refreshes keep the user's choice.
     */
    ICatalogKey mainItemKey = null;
    /**
     * True until the first layout pass has chosen the startup category. Because the instance is
     * retained, a later onCreateView sees false and keeps the current selectedKey instead of
     * rescanning the startup flags. onResume rebuilds the views only when this is false.
     */
    boolean isFirstStartUp = true;
    /**
     * Cover count of the smartphone pager adapter. It stays -1 until the spinner first reports a
     * selection.
     */
    int maxIssue = -1;

    /**
     * Wait dialog for reader-preview downloads. It is created on the first preview start and
     * reused after that, shown by downloadStartedReceiver and dismissed on the result or after the
     * reader opens.
     */
    VPWaitDialog previewWaitDialog;

    /**
     * Registers all seven receivers with the given context. onResume calls it and onPause undoes
     * it, so issue events reach the views only while the fragment is resumed.
     */
    private void registerReceivers(Context context) {
        downloadPauseReceiver.registerReceiver(context);
        downloadProgressReceiver.registerReceiver(context);
        downloadStartedReceiver.registerReceiver(context);
        downloadResultReceiver.registerReceiver(context);
        issueReadableReceiver.registerReceiver(context);
        itemPurchasedReceiver.registerReceiver(context);
        issueDescriptorDownloadedReceiver.registerReceiver(context);
    }

    /**
     * Mirror of registerReceivers. It must get the same receivers and context so each registration
     * is removed.
     */
    private void unregisterReceivers(Context context) {
        downloadPauseReceiver.unregisterReceiver(context);
        downloadProgressReceiver.unregisterReceiver(context);
        downloadStartedReceiver.unregisterReceiver(context);
        downloadResultReceiver.unregisterReceiver(context);
        issueReadableReceiver.unregisterReceiver(context);
        itemPurchasedReceiver.unregisterReceiver(context);
        issueDescriptorDownloadedReceiver.unregisterReceiver(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement FragmentNewsstandConfigurator. On a failed cast only an
        // error is logged, and fragmentConfigurator stays null.
        super.onCreate(savedInstanceState);
        log.debug("onCreate");
        try {
            fragmentConfigurator = (FragmentNewsstandConfigurator) getActivity();
        } catch (ClassCastException e) {
            log.error("hosting activity must be implements CatalogKeysInjector class");
        }
        // catalogKeys has to be filled here, before onCreateView, because initLayout reads it
        // right away.
        catalogKeys = fragmentConfigurator.injectCatalogKeys();
        setHasOptionsMenu(true);
        // Retaining the instance keeps every field, including the selection and isFirstStartUp,
        // when the activity is recreated. Only the views are inflated again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView");
        // Inflated without attaching (false) because the fragment framework adds the returned view
        // to the container itself.
        View mainView = inflater.inflate(
                R.layout.fragment_monoissue, container,
                false);
        initLayout(mainView);

        // Sets the padding for the orientation in force at creation. Later changes go through
        // onConfigurationChanged.
        setupOrientation(container.getContext().getResources().getConfiguration(), mainView);
        return mainView;
    }

    /**
     * Looks up the optional widgets, picks the starting category, wires the listeners and triggers
     * the first cover load. Which branches run depends on which view ids the layout contains.
     */
    private void initLayout(View mainView) {
        blurBg = (ImageView) mainView.findViewById(R.id.blur_bg);
        mainItem = (MainIssueView) mainView.findViewById(R.id.main_newsstand_item);
        tabletCoverPager = (HorizontalCoverViewPager) mainView.findViewById(R.id.horizontal_cover_view);
        smartphoneCoverPager = (SmartphoneCoverViewPager) mainView.findViewById(R.id.smartphone_cover_view);
        smartphoneSeekBar = ((SmartphoneCoverSeekBar) mainView.findViewById(R.id.smartphone_cover_pager_seekbar));

        // Scans the keys on the first pass only. When several keys carry the same flag, the last
        // one wins. With keys [A, B, C] where A and C are both selected at startup, selectedKey
        // ends as C.
        if (isFirstStartUp) {
            for (ICatalogKey k : catalogKeys) {
                if (k.isSelectedAtStartUp()) {
                    selectedKey = k;
                }
                if (k.mainItemAtStartUp()) {
                    mainItemKey = k;
                }
            }
        }
        // Falls back to the first key, so catalogKeys must hold at least one entry here.
        if (selectedKey == null) {
            selectedKey = catalogKeys.get(0);
        }

        // Shared by every cover view. A tap shows the item in the main view with the current
        // category's key, starts the blur for its small cover, marks the tapped cover as selected
        // in its parent, and broadcasts the magazine id and issue code.
        onCoverClickListener = new OnCoverClickListener() {
            @Override
            public void onCoverClick(int itemPosition, View view, ICatalogItem item, String price) {
                log.debug("selectedItemIndex: " + itemPosition);
                if (mainItem != null) {
                    log.info("setItem onCoverClick... " + item.getIssueCode() + "view:" + view);
                    mainItem.setItem(catalogKeys.get(categoryBarCurrentSelectedItem), item);
                    applyBlurEffect(getActivity(), item.getCoverSmallUrl());
                    // Highlighting only happens when the tapped view is still attached to a list
                    // or a pager. Other parents just skip to the broadcast.
                    if (view != null && view.getParent() != null) {
                        if (view.getParent() instanceof VerticalCoverListView) {
                            try {
                                VerticalCoverListView vcv = (VerticalCoverListView) view.getParent();
                                // A ListView with headers wraps its adapter in
                                // HeaderViewListAdapter, so the custom adapter is reached through
                                // getWrappedAdapter. Storing the index on the adapter marks rows
                                // that are drawn later. The loop below clears rows already on
                                // screen.
                                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) vcv.getAdapter();
                                VerticalCoverListViewAdapter adapter = (VerticalCoverListViewAdapter) headerAdapter.getWrappedAdapter();
                                adapter.setSelectedItem(itemPosition);
                                // The instanceof check skips header and footer children that are
                                // not covers.
                                for (int i = 0; i < vcv.getChildCount(); i++) {
                                    if (vcv.getChildAt(i) instanceof IssueViewSmall) {
                                        ((IssueViewSmall) vcv.getChildAt(i)).setIssueSelected(false);
                                    }
                                }
                                IssueViewSmall siv = ((IssueViewSmall) view);
                                siv.setIssueSelected(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (view.getParent() instanceof HorizontalCoverViewPager) {
                            try {
                                HorizontalCoverViewPager hcv = (HorizontalCoverViewPager) view.getParent();
                                HorizontalCoverViewPagerAdapter adapter = (HorizontalCoverViewPagerAdapter) hcv.getAdapter();
                                adapter.setSelectedItem(itemPosition);
                                // Every pager child is cast to IssueViewSmall without a type
                                // check. Any exception in this block is caught and printed, and
                                // the tapped cover is then not marked.
                                for (int i = 0; i < hcv.getChildCount(); i++) {
                                    ((IssueViewSmall) hcv.getChildAt(i)).setIssueSelected(false);
                                }
                                IssueViewSmall siv = ((IssueViewSmall) view);
                                siv.setIssueSelected(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    log.debug("sending viewspace change notification " + item.getMagazineId() + " issue:" + item.getIssueCode());
                    // Sent for every tap that reaches a non-null main view, whether or not
                    // highlighting happened.
                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(FragmentMonoIssue.this.getActivity(), item.getMagazineId(), item.getIssueCode());
                }
            }
        };
        // Category bar path. It is present only in layouts that contain R.id.category_bar.
        categoryBar = (HorizontalListView) mainView.findViewById(R.id.category_bar);
        if (categoryBar != null) {
            categoryBar.setAllowItemSelection(true);
            categoryBar.setForceChildreHeightToFillParent(true);
            categoryBar.setAdapter(new CategoryBarAdapter(catalogKeys));

            categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a category restarts the horizontal pager at position 0 with that
                    // category's covers.
                    categoryBarCurrentSelectedItem = position;
                    selectedKey = catalogKeys.get(categoryBarCurrentSelectedItem);
                    if (tabletCoverPager != null) {
                        tabletCoverPager.init(onCoverClickListener, catalogKeys.get(position), 0);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // selectedKey is non-null after the fallback above, so the index comes from indexOf.
            // With keys [A, B, C] and selectedKey B, the bar selects 1.
            int index = categoryBarCurrentSelectedItem;

            if (selectedKey != null) {
                index = catalogKeys.indexOf(selectedKey);
            }
            categoryBar.setSelection(index);
            log.debug("selectedKey:" + selectedKey + "itemPosition:" + 0);
            if (tabletCoverPager != null) {
                // Loads the selected category's covers starting at position 0.
                tabletCoverPager.init(onCoverClickListener, selectedKey, 0);
            }

            // On the first pass the main view gets the first entry of mainItemKey's section, and
            // only when that entry is an issue. An empty or null list leaves the main view as it
            // is.
            if (isFirstStartUp) {
                log.error("firstStartUp");
                if (mainItemKey != null) {
                    List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(mainItemKey.getAppId(), mainItemKey.getSectionId());
                    if (items != null && items.size() > 0) {
                        ICatalogSectionItem item = items.get(0);
                        if (item.isIssue()) {
                            mainItem.setItem(mainItemKey, item);
                        }
                    }
                }
            }

            // Cleared here so that a retained instance re-inflating its views keeps the user's
            // category.
            isFirstStartUp = false;
        }

        // Spinner path. It is present only in layouts that contain R.id.category_spinner.
        categorySpinner = (Spinner) mainView.findViewById(R.id.category_spinner);

        if (categorySpinner != null) {

            // ArrayAdapter shows each ICatalogKey through its toString in the category_label text
            // view.
            ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(), R.layout.newsstand_category_spinner, R.id.category_label, catalogKeys);
            categorySpinner.setAdapter(dataAdapter);

            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {
                    log.debug("onItemSelected");
                    // The spinner writes the same index and key fields as the category bar, so
                    // cover taps and startUpViews see the choice.
                    categoryBarCurrentSelectedItem = position;
                    selectedKey = catalogKeys.get(categoryBarCurrentSelectedItem);
                    if (view != null) {
                        // The selected label is switched to the medium typeface.
                        TypefacedTextView label = (TypefacedTextView) view.findViewById(R.id.category_label);
                        label.setTypeface("medium");
                    }

                    if (smartphoneCoverPager != null) {
                        // Rebuilds the smartphone pager for the chosen category. The first cover
                        // then drives the broadcast and the blurred background. With a null view,
                        // only the broadcast is sent.
                        smartphoneCoverPager.init(onCoverClickListener, catalogKeys.get(position));
                        ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(0);
                        if (item != null) {
                            AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                            if (view != null) {
                                applyBlurEffect(view.getContext(), item.getCoverUrl());
                            }
                        }
                        // The seek bar is shown only when there are two or more covers. With one
                        // cover or none there is nothing to scrub.
                        maxIssue = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCount();
                        log.debug("MAX ISSUE: " + maxIssue);
                        if (maxIssue >= 2) {
                            smartphoneSeekBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            smartphoneSeekBar.setVisibility(View.GONE);
                        }
                        if (smartphoneSeekBar != null) {
								/*
								 * Setto come primo elemento della seekbar quello della prima copertina
								 */
                            smartphoneSeekBar.setProgress(0);
                            // setMax takes the cover count; with 5 covers progress runs 0 to 4.
                            smartphoneSeekBar.setMax(maxIssue);
                        }

                    }

                    // This field is read when the callback runs, not when the listener is created,
                    // so it sees the assignment made later in initLayout. The vertical list
                    // restarts at position 0 for the new category.
                    if (tabletCoverListView != null) {
                        tabletCoverListView.init(onCoverClickListener, catalogKeys.get(position), 0);
                        // Same first-pass main item fill as the category bar path, for layouts
                        // with the vertical list.
                        if (isFirstStartUp) {
                            log.error("firstStartUp");
                            if (mainItemKey != null) {
                                List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(mainItemKey.getAppId(), mainItemKey.getSectionId());
                                if (items != null && items.size() > 0) {
                                    ICatalogSectionItem item = items.get(0);
                                    if (item.isIssue()) {
                                        mainItem.setItem(mainItemKey, item);
                                    }
                                }
                            }
                        }
                    }
                    // Cleared after any spinner selection, so the startup fill above happens at
                    // most once.
                    isFirstStartUp = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }
        // Keeps the seek bar and broadcasts in step with the page that settles. It also swaps the
        // blurred background while a drag is still in progress.
        if (smartphoneCoverPager != null) {
            smartphoneCoverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // current is the page whose cover the background shows during a drag, or -1 when
                // no drag is in progress. prevScrollOffset is the offset of the previous frame.
                int current = -1;
                float prevScrollOffset;

                @Override
                public void onPageSelected(int pos) {
                    log.debug("onPageSelected, pos: " + pos);
                    // Records the page so onResume can restore the seek bar, then moves the bar to
                    // the same page.
                    position = pos;
                    smartphoneSeekBar.setProgress(position);
                    ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(pos);
                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                }

                @Override
                public void onPageScrolled(int pos, float offset, int offsetPx) {
                    // An offset of 0 means the pager has settled. Resetting prevScrollOffset to 0
                    // makes the first frame of the next drag able to cross the 0.5 mark.
                    if (offset == 0) {
                        prevScrollOffset = offset;
                        current = -1;
                        return;
                    }
                    // On the first moving frame, current is set to pos. ViewPager reports the left
                    // one of the two pages in view as pos.
                    if (current == -1) {
                        current = pos;
                    }
                    // Update the blurred background when the scroll crosses the halfway point
                    if (offset > 0.5) {
                        // Crossing from below 0.5 to above 0.5 moves current one page forward.
                        // Dragging from page 2 to 3 gives pos 2 and offsets 0.3 then 0.6, so
                        // current goes from 2 to 3 and cover 3 is blurred. Dragging back from page
                        // 3 first reports pos 2 with offset about 0.95, which sets current to 3.
                        // Falling below 0.5 then brings it to 2.
                        if (prevScrollOffset < 0.5) {
                            log.debug("onPageScrolled direction ->");
                            current = current + 1;
                            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(current);
                            applyBlurEffect(smartphoneCoverPager.getContext(), item.getCoverUrl());
                        }
                    } else {
                        // Crossing from above 0.5 to below 0.5 moves current one page back and
                        // blurs that page's cover.
                        if (prevScrollOffset > 0.5) {
                            log.debug("onPageScrolled direction <-");
                            current = current - 1;
                            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(current);
                            applyBlurEffect(smartphoneCoverPager.getContext(), item.getCoverUrl());
                        }
                    }
                    prevScrollOffset = offset;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // Vertical list path. It is looked up last, after the spinner listener already exists.
        tabletCoverListView = (VerticalCoverListView) mainView.findViewById(R.id.vertical_cover_view);
        if (tabletCoverListView != null) {

            // Layouts with the vertical list also hold the spinner. Selecting the key's index
            // there makes the spinner listener above fill the list.
            int index = categoryBarCurrentSelectedItem;
            if (selectedKey != null) {
                index = catalogKeys.indexOf(selectedKey);
            }
            log.info("setSelection: " + index);
            categorySpinner.setSelection(index);
        }
    }

    /**
     * Identifies this fragment by its simple class name.
     */
    @Override
    public String getName() {
        return FragmentMonoIssue.class.getSimpleName();
    }

    /**
     * The logo is set only when the configurator gives no action bar label. The title is set to
     * the label either way.
     */
    @Override
    public void onResume() {
        log.debug("onResume");

        ActionBar actionBar = getActivity().getActionBar();
        if (fragmentConfigurator.getActionBarLabel() == null) {
            actionBar.setLogo(R.drawable.logo_newsstand_top);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(fragmentConfigurator.getActionBarLabel());


        super.onResume();
        // Puts back the page position recorded by the pager listener. startUpViews below may reset
        // it to 0.
        if (smartphoneSeekBar != null) {
            smartphoneSeekBar.setProgress(position);
        }

        // Registered on each resume, paired with the unregistration in onPause.
        registerReceivers(getActivity());
        // On the first resume, initLayout has just loaded the covers. Later resumes rebuild every
        // view from selectedKey so catalog or state changes made while paused show up.
        if(!isFirstStartUp) {
            startUpViews();
        }

        // Reports that the section returned by getSectionName was opened.
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    /**
     * Adds no behaviour beyond the superclass.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Unregisters before super.onPause while getActivity still returns the same context used to
     * register.
     */
    @Override
    public void onPause() {
        log.debug("onPause");
        unregisterReceivers(getActivity());
        super.onPause();
    }

    /**
     * Re-applies the orientation padding to the existing view instead of inflating again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.debug("onConfigurationChanged");

        setupOrientation(newConfig, getView());

    }

    /**
     * The main issue container gets 140 dp of padding on every side in portrait and 20 dp in
     * landscape, converted to pixels by VPUtilities.dpToPx. A null root or a missing container
     * leaves the padding unchanged.
     */
    private void setupOrientation(Configuration config, View v) {
        if (v != null) {
            View view = v.findViewById(R.id.container_main_issue);
            if (view != null) {
                int padding;
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    padding = VPUtilities.dpToPx(view.getContext(), 140);
                } else {
                    padding = VPUtilities.dpToPx(view.getContext(), 20);
                }
                view.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Adds the newsstand action bar menu, which holds the refresh action.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.debug("onCreateOptionsMenu");
        inflater.inflate(R.menu.fragment_newsstand_actionbar_menu, menu);
    }

    /**
     * The refresh item is consumed here. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId == R.id.action_refresh_newsstand) {
            refreshNewsstand();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs. Results are not acted on.
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult");
    }

    /**
     * Shows a non-cancelable wait dialog while the catalog is fetched. The callback rebuilds the
     * views from the new catalog and then dismisses the dialog, whatever DownloadResult it
     * receives.
     */
    public void refreshNewsstand() {
        log.debug("refreshNewsstand");
        final VPWaitDialog waitDialog = new VPWaitDialog(getActivity());
        waitDialog.setCancelable(false);
        waitDialog.show();
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                log.debug("catalog fetching complete!");
                startUpViews();
                waitDialog.dismiss();
            }
        });
    }


    /**
     * Reloads each cover view present in the layout from selectedKey and gives the category bar
     * adapter the keys again. The horizontal pager path also fills the main view once from
     * mainItemKey. The seek bar returns to the first cover.
     */
    private void startUpViews() {
        log.debug("startUpViews()");
        if (categoryBar != null) {
            CategoryBarAdapter categoryBarAdapter = (CategoryBarAdapter) categoryBar.getAdapter();
            categoryBarAdapter.setDataSet(catalogKeys);
            categoryBarAdapter.notifyDataSetChanged();
        }

        if (smartphoneCoverPager != null) {
            // After the rebuild, the first cover's magazine and issue are broadcast, matching what
            // the spinner listener does.
            smartphoneCoverPager.init(onCoverClickListener, selectedKey);
            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCatalogItem(0);
            if (item != null) {
                AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
            }
        }

        if (tabletCoverListView != null) {
            tabletCoverListView.init(onCoverClickListener, selectedKey, 0);
        }
        if (tabletCoverPager != null) {
            log.debug("SelectedKey: " + selectedKey);
            tabletCoverPager.init(onCoverClickListener, selectedKey, 0);
            // Fills the main view with the first entry of mainItemKey's section, then clears
            // mainItemKey so it happens only once. An empty or null list keeps the key for the
            // next call.
            if (mainItemKey != null) {
                List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(mainItemKey.getAppId(), mainItemKey.getSectionId());
                if (items != null && items.size() > 0) {
                    mainItem.setItem(mainItemKey, items.get(0));
                    mainItemKey = null;
                }
            }
        }
        if (smartphoneSeekBar != null) {
            smartphoneSeekBar.setProgress(0);
        }
    }


    /**
     * Builds a single-use task: the background step asks the image cache for the blurred bitmap of
     * the given URL, and the UI step crossfades to it.
     */
    private AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context context) {
        return new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                VPApplication.getInstance().getImageCache();
                Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(params[0]);
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // On the first transition there is no earlier bitmap, so the crossfade starts from
                // the default blur drawable.
                if (oldBackground == null) {
                    oldBackground = getResources().getDrawable(R.drawable.bg_default_blur);
                }
                Drawable background = new BitmapDrawable(getResources(), result);
                Drawable[] layers = new Drawable[2];
                layers[0] = oldBackground;
                layers[1] = background;

                // TransitionDrawable fades from layer 0 (the old background) to layer 1 (the new
                // bitmap) over 300 ms.
                TransitionDrawable transitionBackground = new TransitionDrawable(layers);
                blurBg.setImageDrawable(transitionBackground);
                transitionBackground.startTransition(300);
                // The new drawable is kept as the starting layer for the next transition.
                oldBackground = background;
            }
        };
    }


    /**
     * Runs only when the configuration enables the newsstand blur. An AsyncTask can execute only
     * once, so each call builds a new task. A still-running one is cancelled first, and a
     * cancelled task does not run onPostExecute, so a slower earlier load cannot replace a newer
     * background.
     */
    private void applyBlurEffect(Context context, String coverUrl) {
        if (VPApplication.getInstance().getVPConfiguration().isNewsstandBlurEffectEnabled()) {
            if (blurEffectTask == null) {
                blurEffectTask = getNewBlurTask(context);
            } else if (blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                blurEffectTask = getNewBlurTask(context);
            } else {
                blurEffectTask.cancel(true);
                blurEffectTask = getNewBlurTask(context);
            }
            // THREAD_POOL_EXECUTOR lets the blur load run in parallel instead of waiting behind
            // other serial AsyncTasks.
            blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
        }
    }

    /*
     * RECEIVERS
     */
    IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {

        // Refreshes the main view when the downloaded descriptor belongs to the issue it shows.
        // Cover views are not touched.
        @Override
        public void onIssueDescriptorDownloaded(Long issueId) {
            log.debug("DownloadIssueDescriptor received: " + issueId);
            if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                log.debug("refreshing...");
                mainItem.refreshItemState();
            }
        }

    };

    /**
     * The download receivers below share one shape. The main view, the matching page of the
     * smartphone pager and matching children of the tablet pager or list are each refreshed for
     * the event's issue id.
     */
    IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

        @Override
        public void onIssueDownloadPaused(String appId, Long issueId, boolean readerPreview) {
            log.debug("DownloadPause received: " + issueId);
            if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                mainItem.refreshItemState();
                mainItem.setProgressIndeterminate();
            }
            if (smartphoneCoverPager != null) {
                MainIssueView item = null;
                // Finds the first pager child that is a MainIssueView with the given id. Children
                // of another type throw ClassCastException and are skipped, and a mismatch resets
                // item to null, so item is non-null only for a real match.
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        item = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        if (item.getItem().getId().longValue() == issueId.longValue()) {
                            break;
                        } else {
                            item = null;
                        }
                    } catch (ClassCastException e) {
                    }
                }
                if (item != null) {
                    item.refreshItemState();
                    item.setProgressIndeterminate();
                }
            }
            // Horizontal pager children are all cast to IssueViewSmall, and every one with the id
            // is refreshed.
            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall item = ((IssueViewSmall) tabletCoverPager.getChildAt(i));
                    if (item.getItem().getId().equals(issueId)) {
                        item.refreshItemState();
                    }
                }
            }
            // The instanceof check skips non-cover rows such as headers.
            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall item = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                        if (item.getItem().getId().equals(issueId)) {
                            item.refreshItemState();
                        }
                    }
                }
            }

        }

    };

    IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

        @Override
        public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean readerPreview) {
            // Events without an issue id are ignored. For a match, the main view and the
            // smartphone page get the numeric progress. Tablet covers only refresh their state.
            if (issueId != null) {
                log.debug("DownloadProgress received: " + issueId + " - " + progress + "%");
                if (mainItem != null) {
                    ICatalogItem item = mainItem.getItem();
                    // The main view may have no item yet, and that case is skipped.
                    if (item != null) {
                        Long id = item.getId();
                        if (id.longValue() == issueId.longValue()) {
                            mainItem.refreshItemState();
                            mainItem.setProgress(progress);
                        }
                    }
                }
                if (smartphoneCoverPager != null) {
                    MainIssueView item = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            item = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (item.getItem().getId().longValue() == issueId.longValue()) {
                                break;
                            } else {
                                item = null;
                            }
                        } catch (ClassCastException e) {
                        }
                    }
                    if (item != null) {
                        item.refreshItemState();
                        item.setProgress(progress);
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall item = ((IssueViewSmall) tabletCoverPager.getChildAt(i));
                        if (item.getItem().getId().equals(issueId)) {
                            item.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall item = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (item.getItem().getId().equals(issueId)) {
                                item.refreshItemState();
                            }
                        }
                    }
                }
            }
        }
    };

    IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

        @Override
        public void onIssueDownloadStarted(String appId, Long issueId, boolean readerPreview) {
            // A reader-preview start only shows the shared wait dialog and leaves the cover views
            // unchanged. The dialog is created on the first preview and reused afterwards.
            if (readerPreview) {
                if (previewWaitDialog == null) {
                    previewWaitDialog = new VPWaitDialog(getActivity());
                    previewWaitDialog.setCancelable(false);
                }
                previewWaitDialog.show();
            } else {
                // A normal download start marks the matching views as in progress with no known
                // percentage yet.
                log.debug("DownloadStart received: " + issueId);
                if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                    mainItem.setProgressIndeterminate();
                }
                if (smartphoneCoverPager != null) {
                    MainIssueView item = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            item = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (item.getItem().getId().longValue() == issueId.longValue()) {
                                break;
                            } else {
                                item = null;
                            }
                        } catch (ClassCastException e) {
                        }
                    }
                    if (item != null) {
                        item.refreshItemState();
                        item.setProgressIndeterminate();
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall item = ((IssueViewSmall) tabletCoverPager.getChildAt(i));
                        if (item.getItem().getId().equals(issueId)) {
                            item.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall item = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (item.getItem().getId().equals(issueId)) {
                                item.refreshItemState();
                            }
                        }
                    }
                }
            }


        }

    };

    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

        // A preview result only closes the wait dialog. A normal result refreshes the matching
        // views. Both paths then pass the result to the host activity's handleDownloadResult, so
        // the host must be a VPBaseNewsstandActivity.
        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean readerPreview) {
            log.debug("DownloadResult received: " + result);
            if (readerPreview) {
                if (previewWaitDialog != null) {
                    previewWaitDialog.dismiss();
                }
            } else {
                if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                }
                if (smartphoneCoverPager != null) {
                    MainIssueView item = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            item = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (item.getItem().getId().longValue() == issueId.longValue()) {
                                break;
                            } else {
                                item = null;
                            }
                        } catch (ClassCastException e) {
                        }
                    }
                    if (item != null) {
                        item.refreshItemState();
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall item = ((IssueViewSmall) tabletCoverPager.getChildAt(i));
                        if (item.getItem().getId().equals(issueId)) {
                            item.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall item = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (item.getItem().getId().equals(issueId)) {
                                item.refreshItemState();
                            }
                        }
                    }
                }
            }


            ((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
        }
    };

    IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {

        @Override
        public void onIssueReadable(final String appId, Long issueId, boolean readerPreview) {
            log.debug("IssueReadable received: " + issueId);
            if (readerPreview) {
                ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId.longValue(), true);
                VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

                    @Override
                    public void onFetchComplete(IIssue issue) {
                        // Each reader feature flag is true only when the global toggle and the
                        // matching viewer.standardMode key are both enabled. The back button flag
                        // depends on its key alone.
                        VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
                        Intent intent = new Intent(getActivity(), VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
                        intent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
                        intent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
                        intent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
                        intent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
                        intent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
                        intent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
                        intent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
                        intent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
                        intent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
                        intent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
                        intent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
                        intent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
                        intent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
                        // The reader receives the issue id from the fetched issue's catalog item,
                        // the app id, and a flag marking the launch as a preview.
                        intent.putExtra("issueId", issue.getCatalogItem().getId());
                        intent.putExtra("appId", appId);
                        intent.putExtra("readerPreview", true);
                        startActivity(intent);
                        if (previewWaitDialog != null) {
                            previewWaitDialog.dismiss();
                        }
                    }
                });

            } else {
                // A readable issue refreshes the matching views and sets an indeterminate progress
                // on the main view and the smartphone page.
                if (mainItem != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                    mainItem.setProgressIndeterminate();
                }
                if (smartphoneCoverPager != null) {
                    MainIssueView item = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            item = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (item.getItem().getId().longValue() == issueId.longValue()) {
                                break;
                            } else {
                                item = null;
                            }
                        } catch (ClassCastException e) {
                        }
                    }
                    if (item != null) {
                        item.refreshItemState();
                        item.setProgressIndeterminate();
                    }
                }
                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall item = ((IssueViewSmall) tabletCoverPager.getChildAt(i));
                        if (item.getItem().getId().equals(issueId)) {
                            item.refreshItemState();
                        }
                    }
                }
                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall item = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                            if (item.getItem().getId().equals(issueId)) {
                                item.refreshItemState();
                            }
                        }
                    }
                }
            }
        }
    };

    ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
        @Override
        public void onItemPurchased(String purchasedSku) {
            // Purchases are matched by SKU instead of issue id, since the broadcast carries only
            // the purchased SKU.
            if (mainItem != null && mainItem.getItem().getSku().equals(purchasedSku)) {
                mainItem.refreshItemState();
                mainItem.setProgressIndeterminate();
            }
            if (smartphoneCoverPager != null) {
                MainIssueView item = null;
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        item = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        if (item.getItem().getSku().equals(purchasedSku)) {
                            break;
                        } else {
                            item = null;
                        }
                    } catch (ClassCastException e) {
                    }
                }
                if (item != null) {
                    item.refreshItemState();
                    item.setProgressIndeterminate();
                }
            }
            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall item = ((IssueViewSmall) tabletCoverPager.getChildAt(i));
                    if (item.getItem().getSku().equals(purchasedSku)) {
                        item.refreshItemState();
                    }
                }
            }
            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall item = (IssueViewSmall) tabletCoverListView.getChildAt(i);
                        if (item.getItem().getSku().equals(purchasedSku)) {
                            item.refreshItemState();
                        }
                    }
                }
            }
        }

    };

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.ISSUE_CATALOG;
    }
}
