/*
 * Shows a newsstand screen of catalog sections, each an ICatalogKey supplied by the hosting
 * activity, and the issue covers of the selected section. It adapts to whichever views the
 * inflated layout holds: a smartphone cover pager with a seek bar and spinner, a tablet horizontal
 * pager with a category bar, or a tablet vertical list with a spinner, plus an optional large main
 * issue view. Broadcast receivers, registered in onResume and unregistered in onPause, push
 * download, readability and purchase state into the cover views on screen. A cover click updates
 * the main item, marks the selected cover, cross-fades a blurred background and broadcasts an
 * advertising view-space change. The instance is retained, and on a configuration change the
 * layout is re-inflated and rewired through initLayout.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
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
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.List;

/**
 * Subclasses can react to clicks and category changes through the customCoverClick and
 * onCategoryBarItemSelected hooks, which do nothing here.
 */
public class FragmentEducational extends VPFragment {
    private static Logger log = LoggerFactory.getLogger(FragmentEducational.class);

    /**
     * The view currently attached to mMainContainer; onConfigurationChanged removes it and stores
     * the replacement here.
     */
    View mFragmentView;
    /**
     * The container given to onCreateView, kept so onConfigurationChanged can swap the fragment
     * view inside it.
     */
    ViewGroup mMainContainer;

    private FragmentNewsstandConfigurator fragmentConfigurator;
    protected SmartphoneCoverViewPager smartphoneCoverPager;
    protected VerticalCoverListView tabletCoverListView;
    protected HorizontalCoverViewPager tabletCoverPager;
    protected Spinner categorySpinner;
    protected HorizontalListView categoryBar;
    /**
     * Index into catalogKeys of the chosen category, written by both the category bar and the
     * spinner listeners. onCoverClick uses it to pick the key passed to mainItem.
     */
    protected int categoryBarCurrentSelectedItem = 0;

    /**
     * True while initLayout runs for a configuration change. When there is no mainItem, the first
     * cover click after the change clears it and skips customCoverClick once.
     */
    private boolean onConfigurationChanged;
    /**
     * Comes from the hosting activity in onCreate and is fetched again in every startUpViews call.
     */
    private List<ICatalogKey> catalogKeys;
    private MainIssueView mainItem;
    private OnCoverClickListener onCoverClickListener;
    /**
     * Position of the last clicked cover. Tablet views get it on init to restore their selection,
     * and startUpViews uses it to index the main item section's issues.
     */
    private int itemPosition = 0;
    /**
     * Last page selected in the smartphone pager, mirrored to the seek bar.
     */
    private int position;
    protected ICatalogKey selectedKey = null;
    protected ICatalogKey mainItemKey = null;
    /**
     * Cleared once initLayout has set up a category bar, or once the spinner listener has run.
     * Because the instance is retained, the start-up key scan and main-item setup happen only
     * once.
     */
    protected boolean isFirstStartUp = true;

    /**
     * Only one blur task is tracked. applyBlurEffect cancels a running task before starting a new
     * one.
     */
    private AsyncTask<String, Void, Bitmap> blurEffectTask;
    /**
     * The drawable that is fading out in the next blur transition. It starts as the default
     * blurred background.
     */
    private Drawable oldBackground;
    private ImageView blurBg;
    /**
     * Created lazily on the first preview download start, not cancelable, and dismissed when the
     * preview result arrives or the reader activity is launched.
     */
    VPWaitDialog previewWaitDialog;

    private SmartphoneCoverSeekBar smartphoneSeekBar;
    /**
     * Number of covers in the smartphone pager adapter. It stays -1 until the spinner listener
     * computes it.
     */
    int maxIssue = -1;

    /**
     * Refreshes only the main issue view, and only when its item id equals the issue whose
     * descriptor arrived.
     */
    IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {
        public void onIssueDescriptorDownloaded(Long issueId) {
            log.debug("DownloadIssueDescriptor received: " + issueId);
            // Ids are unboxed before comparison so that two Long objects holding the same value
            // still match.
            if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                log.debug("refreshing...");
                mainItem.refreshItemState();
            }
        }
    };

    /**
     * Marks the paused issue as indeterminate on the main view and the smartphone pager, and
     * refreshes the state of matching tablet covers.
     */
    IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
        public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
            log.debug("DownloadPause received: " + issueId);
            if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
                mainItem.refreshItemState();
                mainItem.setProgressIndeterminate();
            }

            // Only the first MainIssueView child with a matching id is updated. Children that are
            // not MainIssueView throw ClassCastException and are skipped.
            if (smartphoneCoverPager != null) {
                MainIssueView siv = null;
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        siv = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        if (siv.getItem().getId().longValue() == issueId.longValue()) {
                            break;
                        }
                        // Resetting to null on a mismatch means siv after the loop is either the
                        // matching view or null. A skipped cast leaves it at the null from the
                        // previous pass.
                        siv = null;
                    } catch (ClassCastException e) {
                    }
                }
                if (siv != null) {
                    siv.refreshItemState();
                    siv.setProgressIndeterminate();
                }

            }

            // Every child of the horizontal pager is cast to IssueViewSmall without a type check,
            // and all children with the id are refreshed, not just the first.
            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall siv = (IssueViewSmall) tabletCoverPager
                            .getChildAt(i);
                    if (siv.getItem().getId().equals(issueId)) {
                        siv.refreshItemState();
                    }
                }
            }

            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    // The vertical list can hold children other than covers, such as the header
                    // its HeaderViewListAdapter wraps, so each child is type-checked before the
                    // cast.
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall siv = (IssueViewSmall) tabletCoverListView
                                .getChildAt(i);
                        if (siv.getItem().getId().equals(issueId)) {
                            siv.refreshItemState();
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards the percentage to the main view and the matching smartphone cover. Tablet covers
     * only get a state refresh.
     */
    IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
        public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
            // A progress broadcast without an issue id is ignored before any id comparison, which
            // would otherwise unbox null.
            if (issueId == null) {
                return;
            }
            log.debug("DownloadProgress received: " + issueId + " - " + progress + "%");
            if (mainItem != null) {
                ICatalogItem catalogItem = mainItem.getItem();
                if (catalogItem != null) {
                    Long onDownloadingIssueId = catalogItem.getId();
                    if (onDownloadingIssueId.longValue() == issueId
                            .longValue()) {
                        mainItem.refreshItemState();
                        mainItem.setProgress(progress);
                    }
                }
            }

            if (smartphoneCoverPager != null) {
                MainIssueView siv = null;
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        siv = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        if (siv.getItem().getId().longValue() == issueId.longValue()) {
                            break;
                        }
                        siv = null;
                    } catch (ClassCastException e) {
                    }
                }
                if (siv != null) {
                    siv.refreshItemState();
                    siv.setProgress(progress);
                }

            }

            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall siv = (IssueViewSmall) tabletCoverPager
                            .getChildAt(i);
                    if (siv.getItem().getId().equals(issueId)) {
                        siv.refreshItemState();
                    }
                }
            }

            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall siv = (IssueViewSmall) tabletCoverListView
                                .getChildAt(i);
                        if (siv.getItem().getId().equals(issueId)) {
                            siv.refreshItemState();
                        }
                    }
                }
            }
        }
    };

    /**
     * A preview download shows a blocking wait dialog instead of updating covers. A full download
     * sets the matching covers to an indeterminate progress state.
     */
    IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
        public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
            if (downloadingPreview) {
                // The dialog is built once and reused for later previews.
                if (previewWaitDialog == null) {
                    previewWaitDialog = new VPWaitDialog(getActivity());
                    previewWaitDialog.setCancelable(false);
                }
                previewWaitDialog.show();
                // Preview starts leave the cover views untouched.
                return;
            }
            log.debug("DownloadStart received: " + issueId);
            if (mainItem != null && mainItem.getItem() != null) {
                Long onDownloadingIssueId = mainItem.getItem().getId();
                if (onDownloadingIssueId.longValue() == issueId.longValue()) {
                    mainItem.refreshItemState();
                    mainItem.setProgressIndeterminate();
                }
            }

            if (smartphoneCoverPager != null) {
                MainIssueView siv = null;
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        siv = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        if (siv.getItem().getId().longValue() == issueId.longValue()) {
                            break;
                        }
                        siv = null;
                    } catch (ClassCastException e) {
                    }
                }
                if (siv != null) {
                    siv.refreshItemState();
                    siv.setProgressIndeterminate();
                }

            }

            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall siv = (IssueViewSmall) tabletCoverPager
                            .getChildAt(i);
                    if (siv.getItem().getId().equals(issueId)) {
                        siv.refreshItemState();
                    }
                }
            }

            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall siv = (IssueViewSmall) tabletCoverListView
                                .getChildAt(i);
                        if (siv.getItem().getId().equals(issueId)) {
                            siv.refreshItemState();
                        }
                    }
                }
            }

        }
    };

    /**
     * A preview result only closes the wait dialog, while a full download result refreshes
     * matching covers. In both cases the result is then passed to the hosting
     * VPBaseNewsstandActivity, which the host must be for that cast to succeed.
     */
    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview) {
            log.debug("DownloadResult received: " + result);
            // Same flag as the started broadcast, so a dialog shown for a preview start is
            // dismissed by the matching result.
            if (downloadingPreview) {
                if (previewWaitDialog != null) {
                    previewWaitDialog.dismiss();
                }
            } else {
                if (mainItem != null && mainItem.getItem() != null) {
                    Long onDownloadingIssueId = mainItem.getItem().getId();
                    if (onDownloadingIssueId.longValue() == issueId.longValue()) {
                        mainItem.refreshItemState();
                    }
                }

                if (smartphoneCoverPager != null) {
                    MainIssueView siv = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            siv = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (siv.getItem().getId().longValue() == issueId.longValue()) {
                                break;
                            }
                            siv = null;
                        } catch (ClassCastException e) {
                        }
                    }
                    if (siv != null) {
                        siv.refreshItemState();
                    }
                }

                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall siv = (IssueViewSmall) tabletCoverPager
                                .getChildAt(i);
                        if (siv.getItem().getId().equals(issueId)) {
                            siv.refreshItemState();
                        }
                    }
                }

                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall siv = (IssueViewSmall) tabletCoverListView
                                    .getChildAt(i);
                            if (siv.getItem().getId().equals(issueId)) {
                                siv.refreshItemState();
                            }
                        }
                    }
                }
            }
            ((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
        }
    };

    /**
     * When a preview becomes readable, the issue is loaded and the reader opens in preview mode.
     * When a full issue becomes readable, matching covers are refreshed as in the other receivers.
     */
    IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
        public void onIssueReadable(String appId, Long issueId, boolean preview) {
            log.debug("IssueReadable received: " + issueId);
            if (preview) {
                // Looks the issue up in the in-memory catalog by app id and numeric issue id. The
                // trailing true is passed through unchanged to the catalog.
                ICatalogItem issue = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId.longValue(), true);
                // The reader starts only from the fetch callback, after the issue manager has
                // loaded it.
                VPApplication.getInstance().getIssueManager().fetchIssue(appId, issue, new IssueFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(IIssue issue) {
                        // Each feature flag below is true only when the global configuration
                        // enables the feature and the viewer.standardMode key also allows it. For
                        // example, bookmarks enabled globally but the enableBookmark key false
                        // gives bookmarkEnabled=false.
                        final VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
                        Intent i = new Intent(getActivity(), VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
                        i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
                        i.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
                        i.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
                        i.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
                        i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
                        i.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
                        i.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
                        i.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());

                        i.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
                        i.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
                        i.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
                        i.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
                        // The back button depends only on its viewer.standardMode key and has no
                        // global switch.
                        i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());

                        // The id comes from the fetched issue's catalog item, not from the
                        // broadcast, together with the app id and the readerPreview marker the
                        // reader reads.
                        i.putExtra("issueId", issue.getCatalogItem().getId());
                        i.putExtra("appId", appId);
                        i.putExtra("readerPreview", true);

                        // The wait dialog shown when the preview download started is closed only
                        // after the reader launch has been requested.
                        startActivity(i);
                        if (previewWaitDialog != null) {
                            previewWaitDialog.dismiss();
                        }
                    }
                });
            } else {
                if (mainItem != null && mainItem.getItem() != null) {
                    Long onDownloadingIssueId = mainItem.getItem().getId();
                    if (onDownloadingIssueId.longValue() == issueId.longValue()) {
                        mainItem.refreshItemState();
                        mainItem.setProgressIndeterminate();
                    }
                }

                if (smartphoneCoverPager != null) {
                    MainIssueView siv = null;
                    for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                        try {
                            siv = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                            if (siv.getItem().getId().longValue() == issueId.longValue()) {
                                break;
                            }
                            siv = null;
                        } catch (ClassCastException e) {
                        }
                    }
                    if (siv != null) {
                        siv.refreshItemState();
                        siv.setProgressIndeterminate();
                    }

                }

                if (tabletCoverPager != null) {
                    for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                        IssueViewSmall siv = (IssueViewSmall) tabletCoverPager
                                .getChildAt(i);
                        if (siv.getItem().getId().equals(issueId)) {
                            siv.refreshItemState();
                        }
                    }
                }

                if (tabletCoverListView != null) {
                    for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                        if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                            IssueViewSmall siv = (IssueViewSmall) tabletCoverListView
                                    .getChildAt(i);
                            if (siv.getItem().getId().equals(issueId)) {
                                siv.refreshItemState();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Matches covers by SKU rather than issue id, since a purchase broadcast carries only the
     * product SKU.
     */
    ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
        public void onItemPurchased(String sku) {
            if (mainItem != null && mainItem.getItem() != null) {
                if (mainItem.getItem().getSku().equals(sku)) {
                    mainItem.refreshItemState();
                    mainItem.setProgressIndeterminate();
                }
            }

            if (smartphoneCoverPager != null) {
                MainIssueView siv = null;
                for (int i = 0; i < smartphoneCoverPager.getChildCount(); i++) {
                    try {
                        siv = (MainIssueView) smartphoneCoverPager.getChildAt(i);
                        // A smartphone cover is updated only if it is a MainIssueView whose item
                        // SKU equals the purchased one. Other children are skipped by the cast
                        // failure.
                        if (siv.getItem().getSku().equals(sku)) {
                            break;
                        }
                        siv = null;
                    } catch (ClassCastException e) {
                    }
                }
                if (siv != null) {
                    siv.refreshItemState();
                    siv.setProgressIndeterminate();
                }

            }

            if (tabletCoverPager != null) {
                for (int i = 0; i < tabletCoverPager.getChildCount(); i++) {
                    IssueViewSmall siv = (IssueViewSmall) tabletCoverPager
                            .getChildAt(i);
                    if (siv.getItem().getSku().equals(sku)) {
                        siv.refreshItemState();
                    }
                }
            }

            if (tabletCoverListView != null) {
                for (int i = 0; i < tabletCoverListView.getChildCount(); i++) {
                    if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
                        IssueViewSmall siv = (IssueViewSmall) tabletCoverListView
                                .getChildAt(i);
                        if (siv.getItem().getSku().equals(sku)) {
                            siv.refreshItemState();
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume against the activity context. The same seven receivers are removed
     * from the same context in unregisterReceivers.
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
     * Called from onPause, so updates reach the views only while the fragment is resumed.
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

    /**
     * Binds to the hosting activity as a FragmentNewsstandConfigurator and takes the category keys
     * from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");

        try {
            fragmentConfigurator = (FragmentNewsstandConfigurator) getActivity();
        } catch (ClassCastException e) {
            log.error("hosting activity must be implements CatalogKeysInjector class");
        }
        // The key list must be non-empty, because initLayout falls back to its first element.
        catalogKeys = fragmentConfigurator.injectCatalogKeys();
        setHasOptionsMenu(true);
        // Retained across activity recreation, so the selection fields and the first-start flag
        // keep their values while views are rebuilt.
        setRetainInstance(true);
    }

    /**
     * Inflates without attaching, since the container adds the returned view itself, and wires the
     * layout as a fresh, not configuration-driven, build.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        log.debug("onCreateView");
        mMainContainer = container;
        mFragmentView = inflater.inflate(R.layout.fragment_educational,
                container, false);
        initLayout(mFragmentView, false);
        return mFragmentView;
    }

    /**
     * Looks up the views the current layout variant provides, resolves the selected and main-item
     * keys, builds the shared cover-click listener, and wires the category bar or spinner plus the
     * smartphone pager. Any lookup can return null when a layout lacks that view, and most later
     * uses check for it.
     */
    public void initLayout(View mainView, boolean onConfigurationChanged) {
        log.debug("initLayout");

        this.onConfigurationChanged = onConfigurationChanged;

        // Target of the blur cross-fade in the blur task's onPostExecute.
        blurBg = (ImageView) mainView.findViewById(R.id.blur_bg);

        mainItem = (MainIssueView) mainView
                .findViewById(R.id.main_newsstand_item);

        tabletCoverPager = (HorizontalCoverViewPager) mainView
                .findViewById(R.id.horizontal_cover_view);
        smartphoneCoverPager = (SmartphoneCoverViewPager) mainView
                .findViewById(R.id.smartphone_cover_view);
        smartphoneSeekBar = (SmartphoneCoverSeekBar) mainView.findViewById(R.id.smartphone_cover_pager_seekbar);

        // Each key is checked against both start-up flags. When several keys carry a flag, the
        // last one in list order wins.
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

        // Without a start-up key, the first category is selected. With keys [A, B] and no flags
        // set, selectedKey becomes A.
        if (selectedKey == null) {
            selectedKey = catalogKeys.get(0); // Select first by default
        }

        // One listener shared by every cover view, so selection, blur and ad broadcasts behave the
        // same across layouts.
        onCoverClickListener = new OnCoverClickListener() {
            @Override
            public void onCoverClick(int itemPosition, View view, ICatalogItem item, String price) {
                FragmentEducational.this.itemPosition = itemPosition;
                log.debug("selectedItemIndex: " + itemPosition);
                if (mainItem != null) {
                    log.info("setItem onCoverClick... " + item.getIssueCode() + "view:" + view);
                    // The key comes from the current category index, not from the clicked view, so
                    // it follows the latest bar or spinner selection.
                    mainItem.setItem(catalogKeys.get(categoryBarCurrentSelectedItem), item);
                } else {
                    // In layouts without a main view, clicks go to the customCoverClick hook,
                    // except the first click after a configuration change, which only clears the
                    // flag.
                    if (FragmentEducational.this.onConfigurationChanged == false) {
                        customCoverClick(itemPosition, view, item, price);
                    } else {
                        FragmentEducational.this.onConfigurationChanged = false;
                    }
                }

                // Every click starts a background blur of the small cover image, even when the
                // blur effect is turned off in configuration, where applyBlurEffect does nothing.
                applyBlurEffect(getActivity(), item.getCoverSmallUrl());

                // Selection highlighting depends on the clicked view's parent type. Views detached
                // from a parent skip it.
                if (view != null && view.getParent() != null) {
                    if (view.getParent() instanceof VerticalCoverListView) {
                        try {
                            VerticalCoverListView vcv = ((VerticalCoverListView) view.getParent());
                            // The vertical list's adapter is a HeaderViewListAdapter, so the cover
                            // adapter is unwrapped before the selected position is stored in it.
                            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) vcv.getAdapter();
                            VerticalCoverListViewAdapter adapter = (VerticalCoverListViewAdapter) headerAdapter.getWrappedAdapter();
                            adapter.setSelectedItem(itemPosition);
                            // Every visible cover is unselected first, and then the clicked one is
                            // selected, so only one shows as selected.
                            for (int i = 0; i < vcv.getChildCount(); i++) {
                                if (vcv.getChildAt(i) instanceof IssueViewSmall) {
                                    ((IssueViewSmall) vcv.getChildAt(i)).setIssueSelected(false);
                                }
                            }
                            IssueViewSmall siv = (IssueViewSmall) view;
                            siv.setIssueSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (view.getParent() instanceof HorizontalCoverViewPager) {
                        try {
                            HorizontalCoverViewPager hcv = ((HorizontalCoverViewPager) view.getParent());
                            HorizontalCoverViewPagerAdapter adapter = (HorizontalCoverViewPagerAdapter) hcv.getAdapter();
                            adapter.setSelectedItem(itemPosition);
                            for (int i = 0; i < hcv.getChildCount(); i++) {
                                ((IssueViewSmall) hcv.getChildAt(i)).setIssueSelected(false);
                            }
                            IssueViewSmall siv = (IssueViewSmall) view;
                            siv.setIssueSelected(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                log.debug("sending viewspace change notification " + item.getMagazineId() + " issue:" + item.getIssueCode());
                // Tells listeners which magazine and issue are now in focus, using the clicked
                // item's ids.
                AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
            }
        };

        // The category bar is present only in the tablet horizontal layout.
        categoryBar = (HorizontalListView) mainView.findViewById(R.id.category_bar);
        if (categoryBar != null) {
            categoryBar.setAllowItemSelection(true);
            categoryBar.setForceChildreHeightToFillParent(true);
            CategoryBarAdapter categoryBarAdapter = new CategoryBarAdapter(catalogKeys);
            categoryBar.setAdapter(categoryBarAdapter);

            // Selecting a category rebuilds the tablet pager for that key while keeping the last
            // clicked position, and then calls the subclass hook.
            categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
                    categoryBarCurrentSelectedItem = position;
                    selectedKey = catalogKeys.get(categoryBarCurrentSelectedItem);
                    if (tabletCoverPager != null) {
                        tabletCoverPager.init(onCoverClickListener, catalogKeys.get(position), itemPosition);
                    }
                    onCategoryBarItemSelected(catalogKeys.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // The bar selection is restored from selectedKey when set. With keys [A, B, C] and
            // selectedKey B, index is 1.
            int index = categoryBarCurrentSelectedItem;
            if (selectedKey != null) {
                index = catalogKeys.indexOf(selectedKey);
            }
            categoryBar.setSelection(index);

            log.debug("selectedKey:" + selectedKey + "itemPosition:" + itemPosition);
            // Builds the tablet pager directly for the restored key and position.
            tabletCoverPager.init(onCoverClickListener, selectedKey, itemPosition);

            // On first start only, the main view shows the first entry of the main-item section,
            // provided that entry is an issue and the section is not empty.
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
            // From here on, initLayout neither rescans start-up keys nor resets the main item.
            isFirstStartUp = false;
        }

        // The spinner appears in the layouts that have no category bar.
        categorySpinner = (Spinner) mainView.findViewById(R.id.category_spinner);
        if (categorySpinner != null) {
            ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(), R.layout.newsstand_category_spinner, R.id.category_label, catalogKeys);

            // With one category or none there is nothing to choose, so the spinner is disabled and
            // drawn without a background.
            if (catalogKeys.size() <= 1) {
                categorySpinner.setEnabled(false);
                categorySpinner.setBackgroundResource(R.drawable.transparent_bg_resource);
            }
            categorySpinner.setAdapter(dataAdapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0,
                                           View adapterView, int position, long arg3) {
                    log.debug("onItemSelected");
                    categoryBarCurrentSelectedItem = position;
                    selectedKey = catalogKeys.get(categoryBarCurrentSelectedItem);
                    // The selected label is switched to the medium typeface. The selected row view
                    // can be null, so it is checked first.
                    if (adapterView != null) {
                        TypefacedTextView categoryLabel = (TypefacedTextView) adapterView.findViewById(R.id.category_label);
                        categoryLabel.setTypeface("medium");
                    }

                    if (smartphoneCoverPager != null) {

                        // The smartphone pager is rebuilt for the new category. Its first cover
                        // then drives the ad broadcast and the blurred background.
                        smartphoneCoverPager.init(onCoverClickListener, catalogKeys.get(position));
                        ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager
                                .getAdapter()).getCatalogItem(0);
                        if (item != null) {
                            AdvertisingViewSpaceChangedReceiver
                                    .sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());

                            if (adapterView != null) {
                                applyBlurEffect(adapterView.getContext(), item.getCoverUrl());
                            }
                        }

                        // Example: a section with 3 issues gives maxIssue 3, so the seek bar is
                        // shown with range 3. A single issue hides it.
                        maxIssue = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager.getAdapter()).getCount();

                        log.debug("MAX ISSUE: " + maxIssue);
                        if (maxIssue >= 2) {
                            smartphoneSeekBar.setVisibility(View.VISIBLE);
                        } else {
                            smartphoneSeekBar.setVisibility(View.GONE);
                        }

                        if (smartphoneSeekBar != null) {
                            log.debug("setmaxissue");
                            // Progress goes back to the first page because the pager was just
                            // rebuilt for the new category.
                            smartphoneSeekBar.setProgress(0);
                            smartphoneSeekBar.setMax(maxIssue);
                        }
                    }

                    // In the vertical tablet layout, the list is rebuilt here. On first start the
                    // main view also gets the first issue of the main-item section.
                    if (tabletCoverListView != null) {
                        tabletCoverListView.init(onCoverClickListener, catalogKeys.get(position), itemPosition);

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

                    // Any spinner selection ends the first-start phase, whatever the layout.
                    isFirstStartUp = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        // Keeps the seek bar in step with swipes and switches the blurred background while a page
        // is being dragged.
        if (smartphoneCoverPager != null) {
            smartphoneCoverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Page whose cover is currently behind the blur during a drag, or -1 when the
                // pager is at rest.
                int current = -1;
                float prevScrollOffset;

                @Override
                public void onPageSelected(int pos) {
                    log.debug("onPageSelected, pos: " + pos);
                    position = pos;
                    smartphoneSeekBar.setProgress(FragmentEducational.this.position);
                    ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager
                            .getAdapter()).getCatalogItem(pos);
                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                }

                @Override
                public void onPageScrolled(int pos, float offset, int offsetPx) {
                    // An offset of exactly 0 means the pager is at rest, so tracking resets and
                    // the next drag starts again from the reported page.
                    if (offset == 0) {
                        current = -1;
                        prevScrollOffset = offset;
                        return;
                    }
                    if (current == -1) {
                        current = pos;
                    }
                    // Crossing upward past the middle counts as moving to the next page. Crossing
                    // back below it counts as moving to the previous one.
                    if (offset > .5) {
                        if (prevScrollOffset < .5) {
                            log.debug("onPageScrolled direction ->");
                            current++;
                            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager
                                    .getAdapter()).getCatalogItem(current);
                            applyBlurEffect(smartphoneCoverPager.getContext(), item.getCoverUrl());
                        }
                    } else {
                        if (prevScrollOffset > .5) {
                            log.debug("onPageScrolled direction <-");
                            current--;
                            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager
                                    .getAdapter()).getCatalogItem(current);
                            applyBlurEffect(smartphoneCoverPager.getContext(), item.getCoverUrl());
                        }

                    }
                    prevScrollOffset = offset;
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

        }

        // Assigned after the spinner listener is built. That listener reads this field when it
        // runs, so it uses the view found here.
        tabletCoverListView = (VerticalCoverListView) mainView.findViewById(R.id.vertical_cover_view);

        // In the vertical tablet layout, the spinner selection is restored to selectedKey, which
        // lets the spinner listener rebuild the list for that category.
        if (tabletCoverListView != null) {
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
        return FragmentEducational.class.getSimpleName();
    }

    /**
     * Sets up the action bar, resets the seek bar, starts receiving download broadcasts, and
     * reports that the catalog section was opened.
     */
    @Override
    public void onResume() {
        super.onResume();
        log.debug("onResume");
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        // Resetting to the first page with the last known count keeps the seek bar consistent with
        // a pager that startUpViews may rebuild.
        if (smartphoneSeekBar != null) {
            log.debug("FIXDABUG:maxIssue " + maxIssue);
            smartphoneSeekBar.setProgress(0);
            smartphoneSeekBar.setMax(maxIssue);
        }
        registerReceivers(getActivity());
        // On later resumes the views are rebuilt from a freshly injected key list. On the first
        // resume, initLayout has already built them.
        if (!isFirstStartUp) {
            startUpViews();
        }

        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    /**
     * Adds the newsstand action bar menu, which includes the refresh action handled in
     * onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
        log.debug("onCreateOptionsMenu");
        inflater.inflate(R.menu.fragment_edu_actionbar_menu, menu1);
    }

    /**
     * Stops broadcasts and cancels any running blur, so a cancelled task never reaches
     * onPostExecute to change the background while paused.
     */
    @Override
    public void onPause() {
        log.debug("onPause");
        unregisterReceivers(getActivity());
        if (blurEffectTask != null) {
            blurEffectTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Rebuilds the view in place for the new configuration, since the retained fragment keeps its
     * state. The old view is removed, the new one is wired with the configuration flag set, then
     * stored and added, so the next change removes the right view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.debug("onConfigurationChanged");

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View newView = inflater.inflate(R.layout.fragment_educational,
                mMainContainer, false);

        mMainContainer.removeView(mFragmentView);

        initLayout(newView, true);

        mFragmentView = newView;

        mMainContainer.addView(mFragmentView);
    }

    /**
     * Only the refresh action is handled here. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh_newsstand) {
            refreshNewsstand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult");
    }

    /**
     * Blocks the screen with a non-cancelable dialog while the catalog is fetched again. The views
     * are rebuilt and the dialog closed in the completion callback, whatever the download result.
     */
    public void refreshNewsstand() {
        log.debug("refreshNewsstand");
        final VPWaitDialog waitDialog = new VPWaitDialog(getActivity());
        waitDialog.setCancelable(false);
        waitDialog.show();
        VPApplication.getInstance().getCatalogManager()
                .fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                        log.debug("catalog fetching complete!");
                        startUpViews();
                        waitDialog.dismiss();
                    }
                });
    }

    /**
     * Takes the key list from the host again and reinitialises whichever cover views exist with
     * the current selectedKey and itemPosition.
     */
    protected void startUpViews() {
        log.debug("startUpViews()");
        catalogKeys = fragmentConfigurator.injectCatalogKeys();
        if (categoryBar != null) {
            // The bar keeps its adapter instance, and only its data set is swapped and redrawn.
            CategoryBarAdapter categoryBarAdapter = ((CategoryBarAdapter) categoryBar.getAdapter());
            categoryBarAdapter.setDataSet(catalogKeys);
            categoryBarAdapter.notifyDataSetChanged();
        }

        if (smartphoneCoverPager != null) {
            smartphoneCoverPager.init(onCoverClickListener, selectedKey);
            ICatalogItem item = ((SmartphoneCoverViewPagerAdapter) smartphoneCoverPager
                    .getAdapter()).getCatalogItem(0);
            if (item != null) {
                AdvertisingViewSpaceChangedReceiver
                        .sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
            }
        }

        if (tabletCoverListView != null) {
            tabletCoverListView.init(onCoverClickListener, selectedKey, itemPosition);
        }
        if (tabletCoverPager != null) {
            log.debug("SelectedKey: " + selectedKey);
            tabletCoverPager.init(onCoverClickListener, selectedKey, itemPosition);
            // The main-item key is used once. The main view shows the entry at itemPosition from
            // that section, and the key is then cleared so later rebuilds keep the user's choice.
            if (mainItemKey != null) {
                List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(mainItemKey.getAppId(), mainItemKey.getSectionId());
                mainItem.setItem(mainItemKey, items.get(itemPosition));
                mainItemKey = null;
            }
        }

        // Only the progress is reset here. The seek bar maximum stays as set in onResume or the
        // spinner listener.
        if (smartphoneSeekBar != null) {
            log.debug("FIXDABUG startupFinished maxIssue: " + maxIssue);
            smartphoneSeekBar.setProgress(0);
        }
    }

    /**
     * Each task loads a blurred version of the given image from the shared image cache off the
     * main thread, then cross-fades the background to it.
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
                // The first transition starts from the default blurred background drawable.
                if (oldBackground == null) {
                    oldBackground = getResources().getDrawable(R.drawable.bg_default_blur);
                }
                Drawable background = new BitmapDrawable(getResources(), result);
                Drawable[] layers = new Drawable[2];
                layers[0] = oldBackground;
                layers[1] = background;

                // A two-layer transition drawable fades from layer 0, the old background, to layer
                // 1, the new blur, over 300 ms.
                TransitionDrawable transitionBackground = new TransitionDrawable(layers);
                blurBg.setImageDrawable(transitionBackground);
                transitionBackground.startTransition(300);
                // The new image becomes the starting layer of the next transition, so consecutive
                // covers fade into each other.
                oldBackground = background;
            }

        };
    }

    /**
     * Starts a blur for the given cover URL only when configuration enables the newsstand blur
     * effect. An AsyncTask can execute only once, so every call creates a new task.
     */
    private void applyBlurEffect(Context context, String coverUrl) {
        if (VPApplication.getInstance().getVPConfiguration().isNewsstandBlurEffectEnabled()) {
            if (blurEffectTask == null) {
                blurEffectTask = getNewBlurTask(context);
            } else if (blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                blurEffectTask = getNewBlurTask(context);
            } else {
                // A task still pending or running is cancelled first, so its bitmap cannot
                // overwrite the newer cover's background.
                blurEffectTask.cancel(true);
                blurEffectTask = getNewBlurTask(context);
            }
            // Runs on the shared thread pool rather than the default serial executor, so a new
            // blur does not wait behind a cancelled one.
            blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
        }
    }

    /**
     * Called on cover clicks in layouts without a main issue view. This class does nothing here.
     */
    protected void customCoverClick(int itemPosition, View view, ICatalogItem item, String price) {
    }

    /**
     * Called after the category bar selection changes. This class does nothing here.
     */
    protected void onCategoryBarItemSelected(ICatalogKey catalogKey) {
    }

    /**
     * Reported to the tracker in onResume as the section that was opened.
     */
    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.ISSUE_CATALOG;
    }
}
