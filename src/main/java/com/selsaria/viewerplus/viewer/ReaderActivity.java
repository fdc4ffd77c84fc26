/*
 * Runs the page reader for one issue, or for a list of pages from several issues. It builds a
 * ReaderConfiguration from the launch extras and starts the full or preview download. It then
 * wires a Reader view whose page-change callbacks update the page labels, analytics page and issue
 * sessions, interstitial and pre-cover banners, background audio and the rich-text button. Toolbar
 * actions read mCurrentPages; in landscape with two pages visible, they share one selection
 * overlay so the user can pick a side. Child screens answer through onActivityResult request
 * codes, and receivers registered between onResume and onPause carry download progress, note edit
 * requests and page jumps. mIsLaunchingActivity, mOnResumeFirstTime and lastPagesShown keep
 * tracking START and END events matched across child screens and rotations.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.help.HelpActivity;
import com.selsaria.viewerplus.application.viewer.index.IndexActivity;
import com.selsaria.viewerplus.application.viewer.mosaic.MosaicActivity;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.richtext.ReadArticleFlowActivity;
import com.selsaria.viewerplus.application.viewer.screencaptures.SaveScreenCaptureActivity;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.tools.IssueToolsParser;
import com.selsaria.viewerplus.application.viewer.tools.Tool;
import com.selsaria.viewerplus.application.viewer.vocalnotes.VocalNoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.BindedPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.TextOverlayRequestReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.InterstitialBannerView;
import com.selsaria.viewerplus.ui.ads.ViewerFooterExpandableBannerView;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayer;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.popup.Popup;
import com.selsaria.viewerplus.ui.popup.PopupContainer;
import com.selsaria.viewerplus.ui.popup.slider.SliderPopup;
import com.selsaria.viewerplus.ui.search.SearchActivity;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButton;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * As a VPTrackerSectionInterface it reports mAppSection. onCreate sets that once to VIEWER, or to
 * VIEWER_PREVIEW when either preview flag is on, and every tracker call in this class passes the
 * same value.
 */
public class ReaderActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface {

    private static final Logger log = LoggerFactory.getLogger(ReaderActivity.class);
    /**
     * Saved-state key for the 0-based page index written by onSaveInstanceState and read back in
     * createUI. It is the same string as the intent extra keys, but it lives in a different
     * bundle.
     */
    private static final String SAVE_INSTANCE_PAGE_POSITION = "pagePosition";
    public static final String EXTRA_INTENT_PAGE_POSITION = "pagePosition";
    /**
     * Index, mosaic and search are started with this code. onActivityResult passes their
     * EXTRA_INTENT_PAGE_POSITION result straight to gotoPage, so those screens return the 0-based
     * index that gotoPage expects rather than a page's 1-based position.
     */
    public static final int REQUEST_CODE_GOTO_PAGE = 15;

    /**
     * Ordinals of this enum double as Popup ids. actionSlider tags the slider popup with
     * SLIDER.ordinal(), and both PopupContainer listeners map an id back by indexing values()
     * after a range check. Popups carrying any other id are ignored by those listeners.
     */
    private enum PopupIdentifier {
        SLIDER
    }

    /**
     * Serializable snapshot of the reader's launch extras. The constructor first assigns hard
     * defaults and then overwrites every field from the bundle, so a missing key keeps the
     * fallback given to the bundle getter. The bundle is dereferenced without a check, so it must
     * not be null.
     */
    public static class ReaderConfiguration implements Serializable {
        private static final long serialVersionUID = 5320107254027561643L;

        public static final String BOOKMARK_ENABLED = "bookmarkEnabled";
        public static final String BINDER_ENABLED = "binderEnabled";
        public static final String INDEX_ENABLED = "indexEnabled";
        public static final String SEARCH_ENABLED = "searchEnabled";
        public static final String MOSAIC_ENABLED = "mosaicEnabled";
        public static final String SLIDER_ENABLED = "sliderEnabled";
        public static final String RICHTEXT_ENABLED = "richTextEnabled";
        public static final String EXTRAS_ENABLED = "enableExtras";
        public static final String SHARE_ENABLED = "shareEnabled";
        public static final String HELP_ENABLED = "helpEnabled";
        public static final String BACK_BUTTON_ENABLED = "backButtonEnabled";
        public static final String MARKER_ENABLED = "markerEnabled";
        public static final String PEN_ENABLED = "penEnabled";
        public static final String NOTES_ENABLED = "notesEnabled";
        public static final String MARK_AREAS_ENABLED = "markAreasEnabled";
        public static final String MANGA_MODE_ENABLED = "mangaMode";
        public static final String PREVIEW_MODE_ENABLED = "readerPreview";
        public static final String READER_SINGLE_PAGE = "singlePage";
        public static final String READER_ISSUE_ID = "issueId";
        public static final String APP_ID = "appId";
        public static final String READER_PAGE_POSITION = "pagePosition";
        public static final String READER_PAGE_IDS = "pageIds";
        public static final String READER_ISSUE_IDS = "issueIds";
        public static final String NUM_PAGES_IN_PORTRAIT = "numPagesInPortrait";
        public static final String NUM_PAGES_IN_LANDSCAPE = "numPagesInLandscape";
        public static final String PREVIEW_ISSUE = "previewIssue";
        public static final int NOT_SETTED = -1;

        public boolean bookmarkEnabled;
        public boolean binderEnabled;
        public boolean indexEnabled;
        public boolean searchEnabled;
        public boolean mosaicEnabled;
        public boolean sliderEnabled;
        public boolean richTextEnabled;
        public boolean shareEnabled;
        public boolean helpEnabled;
        public boolean backButtonEnabled;
        public boolean markerEnabled;
        public boolean penEnabled;
        public boolean notesEnabled;
        public boolean markAreasEnabled;
        public boolean mangaModeEnabled;
        public boolean previewModeEnabled;
        public boolean singlePageEnabled;
        public boolean previewIssue;
        public boolean extrasEnabled;
        public long issueId;
        public String appId;
        public ArrayList<Long> pageIds;
        public ArrayList<Long> issueIds;
        public int pagePosition;
        public int numPagesInPortrait;
        /**
         * Static, so one value is shared by every ReaderConfiguration. Each constructor call
         * overwrites it, and gotoPage reads it through the class rather than through mReaderConf,
         * so the most recently built configuration decides landscape paging.
         */
        public static int numPagesInLandscape = -1;

        /**
         * The context parameter is not read here. Catalog access goes through the VPApplication
         * singleton instead.
         */
        public ReaderConfiguration(Bundle bundle, Context context) {
            // These assignments only set the starting state. Each field except numPagesInLandscape
            // is assigned again from the bundle below, mostly with the same fallback.
            bookmarkEnabled = false;
            binderEnabled = false;
            indexEnabled = false;
            searchEnabled = false;
            mosaicEnabled = false;
            richTextEnabled = false;
            shareEnabled = false;
            helpEnabled = false;
            sliderEnabled = false;
            backButtonEnabled = false;
            markerEnabled = false;
            penEnabled = false;
            notesEnabled = false;
            markAreasEnabled = false;
            mangaModeEnabled = false;
            previewModeEnabled = false;
            singlePageEnabled = false;
            previewIssue = false;
            extrasEnabled = false;
            issueId = -1;
            appId = null;
            pageIds = null;
            issueIds = null;
            pagePosition = 0;
            numPagesInPortrait = -1;

            bookmarkEnabled = bundle.getBoolean(BOOKMARK_ENABLED, false);
            binderEnabled = bundle.getBoolean(BINDER_ENABLED, false);
            indexEnabled = bundle.getBoolean(INDEX_ENABLED, false);
            searchEnabled = bundle.getBoolean(SEARCH_ENABLED, false);
            mosaicEnabled = bundle.getBoolean(MOSAIC_ENABLED, false);
            richTextEnabled = bundle.getBoolean(RICHTEXT_ENABLED, false);
            shareEnabled = bundle.getBoolean(SHARE_ENABLED, false);
            helpEnabled = bundle.getBoolean(HELP_ENABLED, false);
            sliderEnabled = bundle.getBoolean(SLIDER_ENABLED, false);
            backButtonEnabled = bundle.getBoolean(BACK_BUTTON_ENABLED, false);
            markerEnabled = bundle.getBoolean(MARKER_ENABLED, false);
            penEnabled = bundle.getBoolean(PEN_ENABLED, false);
            notesEnabled = bundle.getBoolean(NOTES_ENABLED, false);
            markAreasEnabled = bundle.getBoolean(MARK_AREAS_ENABLED, false);
            mangaModeEnabled = bundle.getBoolean(MANGA_MODE_ENABLED, false);
            previewModeEnabled = bundle.getBoolean(PREVIEW_MODE_ENABLED, false);
            singlePageEnabled = bundle.getBoolean(READER_SINGLE_PAGE, false);
            issueId = bundle.getLong(READER_ISSUE_ID, -1);
            appId = bundle.getString(APP_ID, null);
            previewIssue = bundle.getBoolean(PREVIEW_ISSUE, false);
            // Unlike every other flag, extras default to enabled when the key is absent.
            extrasEnabled = bundle.getBoolean(EXTRAS_ENABLED, true);

            // Page ids and issue ids arrive as a serialized Object[] rather than a long[]. The
            // cast here and the per-element cast to Long both throw ClassCastException if the
            // sender used another array type or element type. When the key is missing the list
            // stays null.
            Object[] pageIdsArr = (Object[]) bundle.getSerializable(READER_PAGE_IDS);
            IIssueReaderProperties issueReaderProperties = null;
            // Per-issue reader properties are looked up only when both an issue id and an app id
            // are present. For multi-issue launches with issueId -1, they stay null and the page
            // counts fall back to 1 for portrait and 2 for landscape.
            if (issueId != -1 && appId != null) {
                issueReaderProperties = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReaderProperties(appId, issueId);
            }

            if (pageIdsArr != null) {
                pageIds = new ArrayList<Long>();
                for (int i = 0; i < pageIdsArr.length; i++) {
                    pageIds.add((Long) pageIdsArr[i]);
                }
            }
            Object[] issueIdsArr = (Object[]) bundle.getSerializable(READER_ISSUE_IDS);
            if (issueIdsArr != null) {
                issueIds = new ArrayList<Long>();
                for (int i = 0; i < issueIdsArr.length; i++) {
                    issueIds.add((Long) issueIdsArr[i]);
                }
            }

            pagePosition = bundle.getInt(READER_PAGE_POSITION, 0);
            // An explicit extra wins; otherwise the issue's properties apply. For example, with no
            // NUM_PAGES_IN_PORTRAIT extra and properties reporting 1 and 2, a view shows one PDF
            // page in portrait and two in landscape. These counts are the divisors used by
            // gotoPage.
            numPagesInPortrait = bundle.getInt(NUM_PAGES_IN_PORTRAIT, issueReaderProperties != null ? issueReaderProperties.getNumPagesPortrait() : 1);
            numPagesInLandscape = bundle.getInt(NUM_PAGES_IN_LANDSCAPE, issueReaderProperties != null ? issueReaderProperties.getNumPagesLandscape() : 2);
        }

        public long getIssueId() {
            return issueId;
        }

        public static int getNumPagesInLandscape() {
            return numPagesInLandscape;
        }

    }

    /**
     * Left and right page of the view the reader currently shows, refreshed by onMoveToChild from
     * mReaderView. Either side can be null, for a single-page view or the edge of an issue. The
     * pair stays null until the first move; onPause and onConfigurationChanged check for that, and
     * the action handlers expect it to be set already.
     */
    public Pair<IPage, IPage> mCurrentPages;

    /**
     * Configuration and infotmation of this reader
     */
    protected ReaderConfiguration mReaderConf;
    /**
     * App-wide configuration from VPApplication. It is read for advertising, the interstitial
     * swipe count, continuous mode and the bookmark app id.
     */
    protected VPConfiguration mConfig;
    protected PopupContainer mPopupContainer;
    /**
     * Shared issue manager from VPApplication. Notes, bookmarks, binder state and articles all go
     * through its current issue, and onDestroy clears it.
     */
    protected IIssueManager mIssueManager;
    private ProgressBar mDownloadProgressBar;
    private TextView mDownloadProgressLabel;
    /**
     * Pages visible just before a rotation. onConfigurationChanged fills it, and the next
     * onMoveToChild consumes it and replaces it with an empty list. While it holds pages,
     * onLeaveChild skips END tracking for them and onMoveToChild tracks only the pages that
     * appeared or disappeared.
     */
    private ArrayList<IPage> lastPagesShown = new ArrayList<IPage>();
    /**
     * Position received from StartLinkPageReceiver when a page link is followed. actionBack
     * broadcasts a jump back to it and hides the back arrow. -1 means no link has been followed
     * yet.
     */
    private int previousPageDiplayed = -1;
    public void setPreviousPageDiplayed(int previousPageDiplayed) {
        this.previousPageDiplayed = previousPageDiplayed;
    }

    /**
     * Paging view built as an anonymous Reader subclass in createUI. Its callbacks below drive
     * most of this activity's state.
     */
    protected Reader mReaderView;

    private LinearLayout mReaderContainer;
    private ReaderPageAdapter mReaderAdapter;
    protected ICatalogItem mCatalogItem;
    protected ToolbarImageButton mIndexButton;
    protected ToolbarImageButton mHelpButton;
    protected ToolbarImageButton mBackButton;
    protected ToolbarImageButton mRichTextButton;
    protected ToolbarImageButton mMosaicButton;
    protected ToolbarImageButton mBookmarkButton;
    protected ToolbarImageButton mBinderButton;
    protected ToolbarImageButton mNoteButton;
    protected ToolbarImageButton mShareButton;
    protected ToolbarImageButton mMarkerButton;
    protected ToolbarImageButton mPenButton;
    protected ToolbarImageButtonSelectable mSearchButton;
    protected ImageButton mToggleToolbarsButton;
    protected ToolbarImageButtonSelectable mSliderButton;
    protected ToolbarImageButtonSelectable mMarkAreasButton;
    protected PopupWindow smartphoneToolsPopup;
    protected View mToolbarTop;
    protected View mToolbarBottom;
    protected LinearLayout mToolbarBottomLeft;
    protected LinearLayout mToolbarBottomRight;
    protected LinearLayout mToolbarTopRight;
    protected ToolbarImageButton mHomeButton;
    protected VPMarkerToolbar mMarkerToolbar;
    protected TextView mPagesCountLabel;
    protected TextView mIssueTitleLabel;
    protected ToolbarImageButton smartphoneToolsButton;
    private ToolbarImageButton issueToolsButton;
    private VPAppSection mAppSection;
    protected VPAudioPlayerWidget mAudioPlayerView;
    protected ImageView pageLinkBack;
    protected RelativeLayout mProgressBarContainer;
    protected VPTrackerInterface2 mTracker;
    protected RelativeLayout mainContainer;
    private LinearLayout saveMarkerContainer;
    private Button saveMarker;
    private LinearLayout closeMarkerContainer;
    private Button closeMarker;
    protected View selectionView;

    /**
     * True until the first onResume completes. On that first resume no page START is tracked,
     * because onMoveToChild already tracks the first pages shown. Later resumes restart page
     * sessions that onPause ended.
     */
    private boolean mOnResumeFirstTime;
    /**
     * Set by the startActivity and startActivityForResult overrides. The onPause that follows then
     * skips the issue-view END, and the matching onResume skips the START, so one issue session
     * spans any child screen. onResume clears the flag.
     */
    private boolean mIsLaunchingActivity;
    /**
     * Issue of the displayed pages, recomputed on each move. When both pages are present, the
     * right page's issue wins; it is null when neither page exists. Search, bookmark and binder
     * lookups, page-link jumps and screen captures use it.
     */
    private Long mIssueId;
    private boolean hasSummary;
    private TextView pageSelectionNumberLeft;
    private TextView pageSelectionNumberRight;
    protected PopupMenu issueToolsPopup;

    private boolean mIsAdvertisingEnabled;
    /**
     * Page moves between interstitials, read once from configuration with a default of 0.
     * pageChangeCount counts moves since the last interstitial and is compared against this value
     * in onMoveToChild.
     */
    private int mNumberOfSwipesForInsterstitial;
    private int pageChangeCount;
    private InterstitialBannerView mInsterstitialBannerView = null;
    private ViewerFooterExpandableBannerView mViewerFooterExpandableBannerView = null;
    private LinearLayout mInsterstitialBannerContainer;
    private LinearLayout mViewerFooterExpandableBannerViewContainer;


    /**
     * Opens the edit screen for a tapped punctual note. TEXT and HYPERLINK notes go to
     * NoteFlowActivity with their content type, and AUDIO notes go to VocalNoteFlowActivity. Every
     * case uses request code 100, so the result is handled by the note branch of onActivityResult.
     */
    PunctualNoteEditRequestReceiver editNoteRequestReceiver = new PunctualNoteEditRequestReceiver() {
        @Override
        public void onPunctualNoteEditRequested(long issueId, long pageId, int noteId) {
            log.info("Edit note!!");
            // getNoteForId must return a note for this id; its content type chooses the editor
            // below, and any type not listed falls to the default case and opens nothing.
            NoteContentType type = mIssueManager.getIssue().getNoteForId(noteId).getNoteContentType();
            Intent i = null;

            switch (type) {
                case TEXT:
                    i = new Intent(ReaderActivity.this, NoteFlowActivity.class);
                    i.putExtra("issue_id", issueId);
                    i.putExtra("page_id", pageId);
                    i.putExtra("extraNoteId", noteId);
                    i.putExtra("note_content_type", NoteContentType.TEXT);
                    startActivityForResult(i, 100);
                    break;
                case AUDIO:
                    i = new Intent(ReaderActivity.this, VocalNoteFlowActivity.class);
                    i.putExtra("issue_id", issueId);
                    i.putExtra("page_id", pageId);
                    i.putExtra("extraNoteId", noteId);
                    startActivityForResult(i, 100);
                    break;
                case HYPERLINK:
                    i = new Intent(ReaderActivity.this, NoteFlowActivity.class);
                    i.putExtra("issue_id", issueId);
                    i.putExtra("page_id", pageId);
                    i.putExtra("extraNoteId", noteId);
                    i.putExtra("note_content_type", NoteContentType.HYPERLINK);
                    startActivityForResult(i, 100);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the text-overlay editor for an existing overlay. The width and height come from the
     * sender and are passed on unchanged. Request code 1005 routes the result to the text-overlay
     * branch of onActivityResult.
     */
    TextOverlayRequestReceiver textOverlayRequestReceiver = new TextOverlayRequestReceiver() {
        @Override
        public void onTextOverlayRequested(long issueId, long pageId, int textOverlayId, float width, float height) {
            log.info("Edit textoverlay!!");

            NoteContentType type = mIssueManager.getIssue().getNoteForId(textOverlayId).getNoteContentType();

            switch (type) {
                case TEXTOVERLAY:
                    Intent i = new Intent(ReaderActivity.this, TextOverlayNoteFlowActivity.class);
                    i.putExtra("issue_id", issueId);
                    i.putExtra("page_id", pageId);
                    i.putExtra("extraNoteId", textOverlayId);
                    i.putExtra("note_content_type", NoteContentType.TEXTOVERLAY);
                    i.putExtra("note_width", width);
                    i.putExtra("note_height", height);
                    startActivityForResult(i, 1005);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reacts to page-jump broadcasts from other screens. Broadcasts flagged as self-generated are
     * ignored, which is how this activity skips its own echo sent from onMoveToChild.
     */
    private final GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {

        @Override
        public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
            if (!selfGenerated) {
                // The broadcast carries a 1-based position, while gotoPage takes a 0-based index.
                // For example, position 5 becomes gotoPage(4).
                gotoPage(pagePosition - 1);
            }
        }
    };

    private final StartLinkPageReceiver mStartLinkPageReceiver = new StartLinkPageReceiver() {

        @Override
        public void onStartLinkPage(String appId, Long issueId, Long pageId, int pagePosition) {
            log.debug("onStartLinkPage - pagePosition: " + pagePosition);
            // Remembers the page a link was followed from, so that actionBack can return there.
            setPreviousPageDiplayed(pagePosition);
        }
    };

    /**
     * Assigned at the end of createUI rather than at declaration. registerReceivers in onResume
     * dereferences it, which relies on onCreate having run createUI first.
     */
    protected ExtraPageLinkReceiver extraPageLinkReceiver;

    /**
     * The download receivers are final fields assigned in instance initializer blocks. These run
     * before the activity's constructor body, so every receiver exists before onCreate.
     */
    private final IssueDownloadPauseReceiver downloadPauseReceiver;

    {
        downloadPauseReceiver = new IssueDownloadPauseReceiver() {

            @Override
            public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
                log.debug("DownloadPause received: " + issueId);
            }
        };
    }

    private final IssueDownloadProgressReceiver downloadProgressReceiver;

    {
        downloadProgressReceiver = new IssueDownloadProgressReceiver() {

            @Override
            public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean downloadingPreview) {
                log.debug("DownloadProgress received: " + issueId + " - " + progress + "%");
            }
        };
    }

    private final IssueDownloadStartedReceiver downloadStartedReceiver;

    {
        downloadStartedReceiver = new IssueDownloadStartedReceiver() {

            @Override
            public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
                log.debug("DownloadStart received: " + issueId);
            }
        };
    }

    private final IssueDownloadResultReceiver downloadResultReceiver;

    {
        downloadResultReceiver = new IssueDownloadResultReceiver() {

            @Override
            public void onIssueDownloadResult(String appId, Long issueDownloaded, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview) {
                log.debug("DownloadResult received: " + result + " issueDownloaded:" + issueDownloaded + " local issue:" + mReaderConf.issueId);
                // Comparing the boxed download id with the configuration's long issueId ignores
                // results for other issues. On a match the bar is reset to indeterminate and the
                // bar and label are hidden, whatever the result value.
                if ((issueDownloaded).compareTo(mReaderConf.issueId) == 0) {
                    mDownloadProgressBar.setIndeterminate(true);
                    mDownloadProgressBar.setVisibility(View.GONE);
                    mDownloadProgressLabel.setText("");
                    mDownloadProgressLabel.setVisibility(View.GONE);
                }
            }
        };
    }

    private final IssuePageDownloadedReceiver pageDownloadedReceiver;

    {
        pageDownloadedReceiver = new IssuePageDownloadedReceiver() {

            @Override
            public void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progress) {
                // Catalog entry of the configured issue, used only to read its magazine id in
                // preview mode.
                final ICatalogItem issueFromCatalog = VPApplication.getInstance().getCatalogManager().getCatalog()
                        .getIssue(mReaderConf.appId, mReaderConf.issueId, true);

                String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
                if (mReaderConf.issueId == issueId) {
                    // In preview mode, progress is shown only when the issue belongs to the
                    // configured preview magazine. Otherwise the event is dropped before any view
                    // changes.
                    if (mReaderConf.previewModeEnabled && !issueFromCatalog.getMagazineId().equals(previewMagazineId)) {
                        return;
                    }

                    mDownloadProgressBar.setVisibility(View.VISIBLE);
                    mDownloadProgressBar.setIndeterminate(false);
                    mDownloadProgressBar.setProgress(progress);
                    mDownloadProgressLabel.setVisibility(View.VISIBLE);
                    mDownloadProgressLabel.setText(progress + "%");
                    // At 100 the bar and label are hidden after 500 ms rather than at once, so
                    // "100%" stays visible briefly before the bar is reset to indeterminate.
                    if (progress == 100) {
                        mDownloadProgressBar.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mDownloadProgressBar.setIndeterminate(true);
                                mDownloadProgressBar.setVisibility(View.GONE);
                                mDownloadProgressLabel.setText("");
                                mDownloadProgressLabel.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                }
            }
        };
    }

    /**
     * Called from onResume and undone by unregisterReceivers in onPause, so broadcasts reach the
     * activity only while it is in the foreground. The two lists must cover the same receivers.
     */
    private void registerReceivers() {
        downloadPauseReceiver.registerReceiver(this);
        downloadProgressReceiver.registerReceiver(this);
        downloadStartedReceiver.registerReceiver(this);
        downloadResultReceiver.registerReceiver(this);
        pageDownloadedReceiver.registerReceiver(this);
        mGotoPageReceiver.registerReceiver(this);
        mStartLinkPageReceiver.registerReceiver(this);
        log.info("register receivers");
        editNoteRequestReceiver.registerReceiver(this);
        textOverlayRequestReceiver.registerReceiver(this);
        extraPageLinkReceiver.registerReceiver(this);
    }

    /**
     * Mirror of registerReceivers, called from onPause before super.onPause.
     */
    private void unregisterReceivers() {
        downloadPauseReceiver.unregisterReceiver(this);
        downloadProgressReceiver.unregisterReceiver(this);
        downloadStartedReceiver.unregisterReceiver(this);
        downloadResultReceiver.unregisterReceiver(this);
        pageDownloadedReceiver.unregisterReceiver(this);
        mGotoPageReceiver.unregisterReceiver(this);
        mStartLinkPageReceiver.unregisterReceiver(this);
        editNoteRequestReceiver.unregisterReceiver(this);
        textOverlayRequestReceiver.unregisterReceiver(this);
        extraPageLinkReceiver.unregisterReceiver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("onCreate");

        // Counters and flags are reset before createUI, because the reader built there can call
        // back into onMoveToChild. Configuration, issue manager, config and tracker must also be
        // ready first, since createUI reads them.
        pageChangeCount = 0;
        mOnResumeFirstTime = true;
        mIsLaunchingActivity = false;
        // getExtras() is passed straight to ReaderConfiguration, which dereferences it. The
        // activity therefore has to be launched with extras.
        mReaderConf = new ReaderConfiguration(getIntent().getExtras(), this);
        mIssueManager = VPApplication.getInstance().getIssueManager();
        mConfig = VPApplication.getInstance().getVPConfiguration();
        mTracker = VPApplication.getInstance().getVPTracker2();
        mIsAdvertisingEnabled = mConfig.isAdvertisingEnabled();
        // With the default of 0, the first page move shows an interstitial; see onMoveToChild for
        // the count.
        mNumberOfSwipesForInsterstitial = mConfig.getIntForKey("banner.numberOfSwipeForInterstitial", 0);


        // createUI runs before the catalog item is looked up, so mCatalogItem is still null while
        // the first page is positioned. Tracker calls throughout guard on that null.
        createUI(savedInstanceState);


        if (mReaderConf.issueId != -1) {

            final String currentAppId = mReaderConf.appId;
            // A single-issue launch needs the app id for catalog lookup and downloads, so its
            // absence is treated as a programming error.
            if (currentAppId == null) {
                throw new IllegalStateException("appId cannot be null");
            }

            final ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();

            mCatalogItem = catalog.getIssue(currentAppId, mReaderConf.issueId, true);
            hasSummary = mCatalogItem.hasSummary();
            log.debug("hasSummary: " + hasSummary);
            // The index button is hidden when the issue has no summary, even if INDEX_ENABLED was
            // set.
            if (!hasSummary) {
                mIndexButton.setVisibility(View.GONE);
            }
            // Preview mode asks the download service for the preview only; otherwise the full
            // issue is requested. Progress and completion come back through the receivers above.
            if (mReaderConf.previewModeEnabled) {
                IssueDownloadService.downloadIssuePreview(VPApplication.getInstance(), currentAppId, mCatalogItem);
            } else {
                IssueDownloadService.downloadIssue(VPApplication.getInstance(), currentAppId, mCatalogItem);
            }
        }

        // Either preview flag puts the whole session into VIEWER_PREVIEW. Only VIEWER issue views
        // are tracked in onResume and onPause.
        if (!mReaderConf.previewIssue && !mReaderConf.previewModeEnabled) {
            mAppSection = VPAppSection.VIEWER;
        } else {
            mAppSection = VPAppSection.VIEWER_PREVIEW;
        }
        if (mCatalogItem != null) {
            mTracker.trackAppSectionOpen(mAppSection, mCatalogItem);
        }


    }

    /**
     * Inflates the reader layout and hides the buttons the configuration disables. It builds the
     * reader and its adapter, jumps to the start page, and wires the popup, marker and selection
     * listeners. It also sets the issue title, the issue tools button and the footer banner.
     */
    public void createUI(Bundle savedInstanceState) {
        log.debug("create UI");

        setContentView(R.layout.activity_reader);

        mainContainer = (RelativeLayout) findViewById(R.id.main_reader_container);
        mInsterstitialBannerContainer = (LinearLayout) findViewById(R.id.squared_banner_container);
        mViewerFooterExpandableBannerViewContainer = (LinearLayout) findViewById(R.id.footer_expandable_container);
        mDownloadProgressBar = (ProgressBar) findViewById(R.id.progress_bar_viewer);
        mDownloadProgressLabel = (TextView) findViewById(R.id.progress_text_view_viewer);

        mToolbarBottomLeft = (LinearLayout) findViewById(R.id.toolbar_bottom_left_container);
        mToolbarBottomRight = (LinearLayout) findViewById(R.id.toolbar_bottom_right_container);
        mToolbarTopRight = (LinearLayout) findViewById(R.id.toolbar_top_right_container);
        pageLinkBack = (ImageView) findViewById(R.id.back_button);
        mAudioPlayerView = (VPAudioPlayerWidget) findViewById(R.id.audio_player_view);
        mMarkerToolbar = (VPMarkerToolbar) findViewById(R.id.marker_toolbar);
        mHomeButton = (ToolbarImageButton) findViewById(R.id.homeButton);
        mBackButton = (ToolbarImageButton) findViewById(R.id.backButton);
        mRichTextButton = (ToolbarImageButton) findViewById(R.id.richTextButton);
        mSearchButton = (ToolbarImageButtonSelectable) findViewById(R.id.searchButton);
        mHelpButton = (ToolbarImageButton) findViewById(R.id.helpButton);
        mIndexButton = (ToolbarImageButton) findViewById(R.id.indexButton);
        mMosaicButton = (ToolbarImageButton) findViewById(R.id.mosaicButton);
        mSliderButton = (ToolbarImageButtonSelectable) findViewById(R.id.sliderButton);
        mBinderButton = (ToolbarImageButton) findViewById(R.id.binderButton);
        mShareButton = (ToolbarImageButton) findViewById(R.id.shareButton);
        mMarkerButton = (ToolbarImageButton) findViewById(R.id.markerButton);
        mPenButton = (ToolbarImageButton) findViewById(R.id.penButton);
        mNoteButton = (ToolbarImageButton) findViewById(R.id.noteButton);
        mBookmarkButton = (ToolbarImageButton) findViewById(R.id.bookmarkButton);
        mMarkAreasButton = (ToolbarImageButtonSelectable) findViewById(R.id.markAreasButton);
        mProgressBarContainer = (RelativeLayout) findViewById(R.id.container_progress);

        // findViewById returns null when a layout variant lacks the id, hence the null checks. A
        // disabled feature only hides its button; the click handler itself is unchanged.
        if (mBackButton != null && !mReaderConf.backButtonEnabled) {
            mBackButton.setVisibility(View.GONE);
        }
        if (mRichTextButton != null && !mReaderConf.richTextEnabled) {
            mRichTextButton.setVisibility(View.GONE);
        }
        if (mBinderButton != null && !mReaderConf.binderEnabled) {
            mBinderButton.setVisibility(View.GONE);
        }

        if (mSearchButton != null && !mReaderConf.searchEnabled) {
            mSearchButton.setVisibility(View.GONE);
        }

        if (mShareButton != null && !mReaderConf.shareEnabled) {
            mShareButton.setVisibility(View.GONE);
        }

        if (mMarkerButton != null && !mReaderConf.markerEnabled) {
            mMarkerButton.setVisibility(View.GONE);
        }

        if (mPenButton != null && !mReaderConf.penEnabled) {
            mPenButton.setVisibility(View.GONE);
        }

        if (mNoteButton != null && !mReaderConf.notesEnabled) {
            mNoteButton.setVisibility(View.GONE);
        }

        if (mHelpButton != null && !mReaderConf.helpEnabled) {
            mHelpButton.setVisibility(View.GONE);
        }

        if (mBookmarkButton != null && !mReaderConf.bookmarkEnabled) {
            mBookmarkButton.setVisibility(View.GONE);
        }

        if (mIndexButton != null && !mReaderConf.indexEnabled) {
            mIndexButton.setVisibility(View.GONE);
        }
        if (mMosaicButton != null && !mReaderConf.mosaicEnabled) {
            mMosaicButton.setVisibility(View.GONE);
        }

        if (mSliderButton != null && !mReaderConf.sliderEnabled) {
            mSliderButton.setVisibility(View.GONE);
        }
        if (mMarkAreasButton != null && !mReaderConf.markAreasEnabled) {
            mMarkAreasButton.setVisibility(View.GONE);
        }

        // Anonymous Reader subclass. The gesture and touch overrides just call super; the
        // lifecycle callbacks below connect the reader to this activity's tracking, ads, audio and
        // marker state.
        mReaderView = new Reader(this) {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return super.onScaleBegin(d);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }

            @Override
            protected void onChildSetup(int i, View v) {
                // Newly set-up children pick up the mark-areas toggle. actionMarkAreas only
                // toggles the views that exist at the time, so a view created later would
                // otherwise start without the areas layer.
                if (mMarkAreasButton.isSelected()) {
                    ReaderView readerView = (ReaderView) v;
                    if (readerView.pageViewLeft != null) {
                        readerView.pageViewLeft.showAreasLayer();
                    }
                    if (readerView.pageViewRight != null) {
                        readerView.pageViewRight.showAreasLayer();
                    }
                }
            }

            @Override
            protected void onMoveToChild(int childIndex) {
                log.info("onMoveToChild " + childIndex);

                // Interstitial cadence: with a swipe count of 3, moves one to three raise
                // pageChangeCount to 3. The fourth move shows the banner, resets the count to 0
                // and raises it to 1, so the next banner comes on the seventh move. With a count
                // of 0, only the first move matches.
                if (mIsAdvertisingEnabled) {
                    if (pageChangeCount == mNumberOfSwipesForInsterstitial) {
                        showSquaredBannerView();
                        pageChangeCount = 0;
                    }
                    pageChangeCount++;

                    // On the first view in landscape, a pre-cover banner tagged "preCover" is laid
                    // over the left page view. onLeaveChild removes it by that tag when the reader
                    // leaves view 0.
                    if (childIndex == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mIsAdvertisingEnabled) {
                        final ViewGroup grp = mReaderView.getCurrentReaderView().pageViewLeft;
                        BannerView viewerBannerPreCover = (BannerView) inflate(ReaderActivity.this, R.layout.view_banner_precover, null);
                        viewerBannerPreCover.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        viewerBannerPreCover.setTag("preCover");
                        grp.addView(viewerBannerPreCover);

                    }
                }

                // The pair is stored before anything reads it. Labels are refreshed first, and
                // mIssueId is recomputed from scratch.
                mCurrentPages = mReaderView.getCurrentIPages();
                currentPagesChanged(mCurrentPages);
                mIssueId = null;

                ArrayList<IPage> currentPages = new ArrayList<IPage>();
                IPage leftPage = mCurrentPages.first;
                IPage rightPage = mCurrentPages.second;
                List<Integer> pagesList = new ArrayList<Integer>();
                if (leftPage != null) {
                    mIssueId = leftPage.getIssueId();
                    currentPages.add(leftPage);
                    pagesList.add(leftPage.getPosition());
                }
                if (rightPage != null) {
                    mIssueId = rightPage.getIssueId();
                    currentPages.add(rightPage);
                    pagesList.add(rightPage.getPosition());
                }

                ICatalogItem item = null;
                if (mReaderConf.issueId != -1) {
                    item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(mReaderConf.appId, mReaderConf.issueId, true);
                }

                // Without a configured issue, for a multi-issue launch, the title comes from the
                // displayed page's issue. This relies on at least one page being present, since
                // mIssueId is unboxed here.
                if (mReaderConf.issueId == -1) {
                    item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(mReaderConf.appId, mIssueId.longValue(), true);
                    mIssueTitleLabel.setText(item.getLabel());

                }
                Integer[] pages = pagesList.toArray(new Integer[0]);
                // Ad-space broadcasts carry the magazine, issue code and visible page positions.
                // They are sent only for single-issue launches, where item is known.
                if (mReaderConf.issueId != -1) {

                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(ReaderActivity.this, item.getMagazineId(), item.getIssueCode(), pages);
                }

                // Tracks only the change across a rotation. From portrait [p3] to landscape
                // [p3,p4], only p4 gets START; from landscape back to portrait, only p4 gets END.
                // Normally lastPagesShown is empty, so every current page gets START here.
                if (currentPages.size() > lastPagesShown.size()) {
                    currentPages.removeAll(lastPagesShown);

                    for (IPage p : currentPages) {
                        log.info("show page " + p);
                        mTracker.trackPageView(mAppSection, item, p, VPTrackerInterface2.EventState.START);
                    }

                } else {
                    lastPagesShown.removeAll(currentPages);
                    for (IPage p : lastPagesShown) {
                        log.info("leave page " + p);
                        mTracker.trackPageView(mAppSection, item, p, VPTrackerInterface2.EventState.END);
                    }


                }
                // Rotation bookkeeping is consumed by this first move. Later moves track START for
                // every page and rely on onLeaveChild for END.
                lastPagesShown = new ArrayList<IPage>();

                // Audio from the previous page stops on every move, before the new left page's
                // background audio is considered.
                if (mAudioPlayerView != null && mAudioPlayerView.getCurrentState() != VPAudioPlayer.AudioPlayerState.IDLE) {
                    mAudioPlayerView.reset();
                    mAudioPlayerView.setVisibility(View.GONE);
                }

                // Leaving a page hides the marker toolbar without going through closeMarker.
                if (mMarkerToolbar != null) {
                    mMarkerToolbar.setVisibility(View.GONE);
                }

                // Only the left page view's background audio is played, and only when both its
                // path and its extra are present.
                final PageView pageView = mReaderView.getCurrentReaderView().getPageViewLeft();
                if (pageView != null) {
                    final String backgroundAudioResourcePath = pageView.getBackgroundAudioResourcePath();
                    final IExtra backgroundAudioExtra = pageView.getExtraAudioBackground();
                    if (backgroundAudioResourcePath != null && backgroundAudioExtra != null) {
                        playAudioResource(backgroundAudioResourcePath, backgroundAudioExtra);
                    }
                }


                // The rich-text button is enabled when any article on the visible pages has a
                // non-empty downloaded file. For example, two articles with one empty file still
                // enable it.
                if (mIssueId != null && mRichTextButton != null) {
                    /**
                     * Update button
                     */
                    List<IArticle> articles = new ArrayList<IArticle>();
                    List<IArticle> goodArticles = new ArrayList<IArticle>();

                    if (leftPage != null) {
                        articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(mIssueId, leftPage.getPosition()));
                    }
                    if (rightPage != null) {
                        articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(mIssueId, rightPage.getPosition()));
                    }

                    for (IArticle a : articles) {
                        File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile(a.getIssueId(), a.getId());
                        if (richtextArticleFile.length() > 0) {
                            goodArticles.add(a);
                        }
                    }
                    if (goodArticles != null && goodArticles.size() > 0) {
                        mRichTextButton.setEnabled(true);
                    } else {
                        mRichTextButton.setEnabled(false);
                    }
                }
                // After this, leftPage is the first non-null side, so the sync broadcast below
                // names the right page when no left page is shown.
                if (leftPage == null) {
                    if (rightPage != null) {
                        leftPage = rightPage;
                    } else {
                        leftPage = null;
                    }
                }

                if (leftPage != null) {
                    // Sent as self-generated, so this activity's own mGotoPageReceiver ignores it
                    // while other screens can follow the current page.
                    GotoPageReceiver.sendBroadcast(ReaderActivity.this, mReaderConf.appId, mIssueId, leftPage.getId(), leftPage.getPosition(), true);
                }
            }

            @Override
            protected void onLeaveChild(int childIndex) {
                super.onLeaveChild(childIndex);
                log.info("onLeaveChild " + childIndex);
                // Removes the pre-cover banner that onMoveToChild added to view 0.
                if (childIndex == 0) {
                    final ViewGroup grp = mReaderView.getCurrentReaderView().pageViewLeft;
                    BannerView viewerBannerPreCover = (BannerView) grp.findViewWithTag("preCover");
                    grp.removeView(viewerBannerPreCover);
                }

                if (mViewerFooterExpandableBannerView != null) {
                    mViewerFooterExpandableBannerView.transparentView.setVisibility(View.GONE);
                }

                IPage leftPage = mCurrentPages.first;
                IPage rightPage = mCurrentPages.second;

                // END is tracked for each page being left, except pages kept in lastPagesShown
                // across a rotation; onMoveToChild settles those itself.
                if (leftPage != null) {
                    Long leftPageId = leftPage.getId();
                    if (!lastPagesShown.contains(leftPage)) {
                        log.info("leave page " + leftPageId);
                        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
                                .getIssue(mReaderConf.appId, leftPage.getIssueId().longValue(), true);
                        mTracker.trackPageView(mAppSection, item, leftPage, VPTrackerInterface2.EventState.END);

                    }
                }

                if (rightPage != null) {
                    Long rightPageId = rightPage.getId();
                    if (!lastPagesShown.contains(rightPage)) {
                        log.info("leave right page " + rightPageId);
                        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
                                .getIssue(mReaderConf.appId, rightPage.getIssueId().longValue(), true);
                        mTracker.trackPageView(mAppSection, item, rightPage, VPTrackerInterface2.EventState.END);

                    }
                }


            }

            @Override
            protected void onSettle(View v) {
                log.info("onSettle called");
                ((ReaderView) v).addHq();
            }

            @Override
            protected void onUnsettle(View v) {
                log.info("onUnsettle called");
                ((ReaderView) v).removeHq();
            }

            @Override
            protected void onNotInUse(View v) {
                ((ReaderView) v).releaseResources();
            }

            @Override
            protected void onStartDraw(PageView pageView) {
                super.onStartDraw(pageView);
                mReaderView.setManhattanMode(mMarkerToolbar.isManhattanMode());
                mReaderView.setDeleteMode(mMarkerToolbar.isDeleteActive());
                pageView.prepareDraw(mMarkerToolbar.getSelectedColor().getColor(), mMarkerToolbar.getSelectedAlpha(), mMarkerToolbar.getSelectedThickness()
                        .getThickness());
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // The delete tool must be in force before the touch picks delete or draw.
                setDeleteMode(mMarkerToolbar.isDeleteActive());
                return super.onInterceptTouchEvent(event);
            }
        };

        // Continuous paging is on unless the configuration turns it off.
        boolean continuousMode = mConfig.getBooleanForKey("viewer.enableContinuousMode", true);

        mReaderView.setContinuousMode(continuousMode);

        mReaderAdapter = new ReaderPageAdapter(ReaderActivity.this, mReaderView, mReaderConf);

        mReaderView.setAdapter(mReaderAdapter);

        // A saved 0-based position from a recreated activity takes precedence over the position in
        // the launch extras.
        int pagePosition = mReaderConf.pagePosition;
        if (savedInstanceState != null) {
            pagePosition = savedInstanceState.getInt(SAVE_INSTANCE_PAGE_POSITION, mReaderConf.pagePosition);
            log.debug("restore saved page position: " + pagePosition);
        }
        // The jump happens before the reader is added to its container. Any tracking this triggers
        // still sees mCatalogItem as null; see onCreate.
        gotoPage(pagePosition);

        mReaderContainer = (LinearLayout) findViewById(R.id.reader_container);
        mReaderContainer.addView(mReaderView);

        mPopupContainer = (PopupContainer) findViewById(R.id.popup_container);
        mPopupContainer.setOnHidePopupListener(new PopupContainer.OnHidingPopupListener() {

            @Override
            public void onHidingPopup(Popup popup) {
                log.debug("onHidePopup");
                int popupId = popup.getId();
                // Only the slider popup is recognised. Hiding it deselects the slider button,
                // keeping the button in step with popups closed by tapping elsewhere or by
                // toggling the toolbars.
                if (popupId > -1 && popupId < PopupIdentifier.values().length) {
                    final PopupIdentifier popupIdentifier = PopupIdentifier.values()[popupId];
                    if (popupIdentifier == PopupIdentifier.SLIDER) {
                        mSliderButton.setSelected(false);
                    }
                }
            }

        });

        mPopupContainer.setOnShowPopupListener(new PopupContainer.OnShowingPopupListener() {

            @Override
            public void onShowingPopup(Popup popup) {
                log.debug("onShowPopup");
                // Showing any popup leaves drawing mode without committing strokes, since
                // commitDrawable is false, and ends the marker session tracking for the current
                // pages.
                hideMarker(false);
                int popupId = popup.getId();
                if (popupId > -1 && popupId < PopupIdentifier.values().length) {
                    final PopupIdentifier popupIdentifier = PopupIdentifier.values()[popupId];
                    if (popupIdentifier == PopupIdentifier.SLIDER && mCatalogItem != null) {
                        mTracker.trackAppSectionOpen(mAppSection, mCatalogItem);
                    }
                }
            }
        });

        mMarkerToolbar.setOnDeleteAllClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete-all clears the strokes on every visible page view, one or two, through
                // cancelPathsAndInvalidate.
                final Pair<IPage, IPage> pages = mReaderView.getCurrentIPages();
                final IPage leftPage = pages.first;
                final IPage rightPage = pages.second;
                if (leftPage != null) {
                    mReaderView.getCurrentReaderView().getPageViewLeft().cancelPathsAndInvalidate();
                }
                if (rightPage != null) {
                    mReaderView.getCurrentReaderView().getPageViewRight().cancelPathsAndInvalidate();
                }
            }
        });

        mToolbarTop = findViewById(R.id.toolbar_top);
        mToolbarBottom = findViewById(R.id.toolbar_bottom);

        mToggleToolbarsButton = (ImageButton) findViewById(R.id.toggle_toolbars_button);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToggleToolbarsButton.getLayoutParams();
        // The toggle button sits half a toolbar height above the bottom edge. For example, a 56 px
        // toolbar gives a 28 px bottom margin.
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.toolbar_size) / 2);
        mToggleToolbarsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleToolbarsAnimated();
            }
        });

        mMarkerToolbar.setOnDoneClickListener(new VPMarkerToolbar.OnDoneClickListener() {

            @Override
            public void onDone() {
                log.debug("mMarkerToolbar onDone");
                // Done on the marker toolbar commits the strokes, like the save button on phones.
                closeMarker(true);
            }
        });

        selectionView = findViewById(R.id.selection_view);
        selectionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the overlay outside its page buttons dismisses it without acting on
                // either page.
                selectionView.setVisibility(View.GONE);
            }
        });

        closeMarkerContainer = (LinearLayout) findViewById(R.id.close_marker_container);
        closeMarker = (Button) findViewById(R.id.close_marker_btn);
        closeMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("closeMarker()");
                // Close discards uncommitted strokes (false); save below commits them (true). Both
                // end drawing mode the same way.
                closeMarker(false);
            }
        });

        saveMarkerContainer = (LinearLayout) findViewById(R.id.save_marker_container);
        saveMarker = (Button) findViewById(R.id.save_marker_btn);
        saveMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("saveMarker()");
                closeMarker(true);
            }
        });

        pageSelectionNumberLeft = (TextView) findViewById(R.id.label_page_left);
        pageSelectionNumberRight = (TextView) findViewById(R.id.label_page_right);

        mPagesCountLabel = (TextView) findViewById(R.id.page_count_txt);
        mIssueTitleLabel = (TextView) findViewById(R.id.book_name_txt);

        // The title prefers the loaded issue's catalog item and falls back to a catalog lookup by
        // id. When neither is found, the label keeps its layout text.
        ICatalogItem item = mIssueManager.getIssue().getCatalogItem();
        long issueId = mReaderConf.issueId;
        if (item == null && issueId != -1) {
            ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
            item = catalog.getIssue(mReaderConf.appId, Long.valueOf(issueId));
        }
        if (item != null) {
            String label = item.getLabel();
            if (label != null) {
                mIssueTitleLabel.setText(label);
            }
        }

        smartphoneToolsButton = (ToolbarImageButton) findViewById(R.id.toolsButton);
        issueToolsButton = (ToolbarImageButton) findViewById(R.id.issueToolsButton);
        // The issue tools button is kept only for a single-issue launch whose tools file parses to
        // a non-null list. createIssueToolsPopup parses the same file again when the button is
        // first used.
        if (mReaderConf.issueId != -1) {
            if (issueToolsButton != null) {
                List<Tool> issueTools = IssueToolsParser.parse(VPApplication.getInstance().getFileManager()
                        .getIssueToolsFile(mReaderConf.issueId, "tools.json").toString());
                if (issueTools == null) {
                    issueToolsButton.setVisibility(View.GONE);
                }
            }
        } else {
            issueToolsButton.setVisibility(View.GONE);
        }

        // The footer banner is added only when it has content; see addViewerFooterExpandable.
        addViewerFooterExpandable();

        // A page-link extra makes the back arrow visible. actionBack hides it again after jumping.
        extraPageLinkReceiver = new ExtraPageLinkReceiver() {
            @Override
            public void onReceive() {
                log.debug("extraPageLinkReceiver");
                pageLinkBack.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Marking the toggle as selected and then toggling takes the hide branch. The reader
        // therefore opens with both toolbars hidden and the toggle deselected.
        mToggleToolbarsButton.setSelected(true);
        toggleToolbarsAnimated();
    }

    /**
     * Slides both toolbars out or in depending on the toggle's selected state, then flips that
     * state. The visibility changes at once; the animation only moves the drawing. When the top
     * animation ends, onToolbarsHide or onToolbarsShow runs depending on the top bar's visibility.
     */
    protected void toggleToolbarsAnimated() {
        log.debug("toggleToolbarsAnimated");
        final boolean isSelected = mToggleToolbarsButton.isSelected();

        int topBarFromY;
        int topBarToY;
        int bottomBarFromY;
        int bottomBarToY;

        // Hide branch. With the top bar at 0 and 56 px high, it slides from 0 to -56 while the
        // bottom bar slides from 0 to +56, both over 300 ms.
        if (isSelected) {
            topBarFromY = mToolbarTop.getTop();
            topBarToY = -mToolbarTop.getHeight();
            mToolbarTop.setVisibility(View.GONE);

            bottomBarFromY = 0;
            bottomBarToY = mToolbarBottom.getHeight();
            mToolbarBottom.setVisibility(View.GONE);

            log.debug("HIDE - TOP FROM " + topBarFromY + " TO " + topBarToY);
            log.debug("HIDE - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);

            // Hiding the toolbars also closes any popup, so the slider button is deselected
            // through the hide listener.
            mPopupContainer.hide();

        } else {
            topBarFromY = -mToolbarTop.getHeight();
            topBarToY = mToolbarTop.getTop();
            mToolbarTop.setVisibility(View.VISIBLE);

            bottomBarFromY = mToolbarBottom.getHeight();
            bottomBarToY = 0;
            mToolbarBottom.setVisibility(View.VISIBLE);

            log.debug("SHOW - TOP FROM " + topBarFromY + " TO " + topBarToY);
            log.debug("SHOW - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);

        }

        final TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, topBarFromY,
                Animation.ABSOLUTE, topBarToY);
        toolbarTopAnimation.setDuration(300);
        // fillAfter keeps the final offset until the end listeners call clearAnimation, which
        // returns each bar to its laid-out position.
        toolbarTopAnimation.setFillAfter(true);
        final TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);

        toolbarBottomAnimation.setFillAfter(true);
        toolbarBottomAnimation.setDuration(300);
        toolbarBottomAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mToolbarBottom.clearAnimation();
            }
        });
        toolbarTopAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mToolbarTop.clearAnimation();
                // Visibility was set before the animation started, so the top bar's visibility
                // tells which way the toggle went.
                if (mToolbarTop.getVisibility() == View.GONE) {
                    onToolbarsHide();
                } else {
                    onToolbarsShow();
                }
            }

        });

        mToolbarTop.startAnimation(toolbarTopAnimation);
        mToolbarBottom.startAnimation(toolbarBottomAnimation);

        mToggleToolbarsButton.setSelected(!isSelected);
    }

    protected void trackShowPage() {

    }

    protected void trackLeavePage() {

    }

    protected void onToolbarsShow() {

    }

    /**
     * Hiding the toolbars also dismisses the left/right page selection overlay.
     */
    protected void onToolbarsHide() {
        if (selectionView != null) {
            selectionView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log.debug("onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);

        if (requestCode == REQUEST_CODE_GOTO_PAGE) {

            if (resultCode == RESULT_OK && data != null) {

                // -1 is passed on when the extra is missing.
                final int pagePosition = data.getIntExtra(EXTRA_INTENT_PAGE_POSITION, -1);
                gotoPage(pagePosition);
            }

        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String action = extras.getString("action");
                int noteId = extras.getInt("extraNoteId");

                if (action.equals("drag_note")) {
                    INote note = mIssueManager.getIssue().getNoteForId(noteId);
                    Long pageId = note.getObjectId();
                    PageView pageView = null;
                    log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: " + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null)
                            + " pagesSecond:" + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));
                    // Pages are matched by id against the visible pair to pick the left or right
                    // page view.
                    if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewLeft();
                    } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewRight();
                    }
                    if (pageView != null) {
                        log.debug("note added");
                        PunctualNoteView noteView = pageView.addNote(note);
                        noteView.prepareForDrag();
                        if (mCatalogItem != null) {
                            // Tracking is sent only for an added note, with the page data of the
                            // view it went on.
                            mTracker.trackPageNote(mCatalogItem, pageView.mPdfPage.pageData);
                        }
                    }
                } else if (action.equals("delete_note")) {
                    PageView pageView = null;
                    Long pageId = extras.getLong("object_id");
                    log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: " + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null)
                            + " pagesSecond:" + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));

                    if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewLeft();
                    } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewRight();
                    }
                    if (pageView != null) {
                        log.debug("note removed");
                        pageView.removeNote(noteId);
                    }
                }
            }

        } else if (requestCode == 1005) {
            // Request 1005 handles text overlays with three actions: "drag_note" adds and starts
            // dragging a new overlay, "delete_note" removes one, and "edit_note" refreshes an
            // existing overlay on its page view. Each action acts only when the page is currently
            // visible.
            if (resultCode == RESULT_OK) {

                Bundle extras = data.getExtras();
                String action = extras.getString("action");

                if (action.equals("drag_note")) {
                    int textOverlayNoteId = extras.getInt("extraNoteId");
                    INote note = VPApplication.getInstance().getIssueManager().getIssue().getNoteForId(textOverlayNoteId);

                    Long pageId = note.getObjectId();
                    PageView pageView = null;

                    log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: " + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null)
                            + " pagesSecond:" + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));

                    if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewLeft();
                    } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewRight();
                    }

                    if (pageView != null) {
                        TextOverlayNoteView textOverlayNoteView = pageView.addTextOvelayNote(note);
                        textOverlayNoteView.prepareForDrag();
                    }
                } else if (action.equals("delete_note")) {
                    int textOverlayNoteId = extras.getInt("extraNoteId");

                    PageView pageView = null;
                    Long pageId = extras.getLong("object_id");
                    log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: " + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null)
                            + " pagesSecond:" + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));

                    if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewLeft();
                    } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewRight();
                    }
                    if (pageView != null) {
                        pageView.removeTextOverlayNote(textOverlayNoteId);
                    }
                } else if (action.equals("edit_note")) {
                    int textOverlayNoteId = extras.getInt("extraNoteId");
                    INote note = VPApplication.getInstance().getIssueManager().getIssue().getNoteForId(textOverlayNoteId);

                    Long pageId = note.getObjectId();
                    PageView pageView = null;

                    log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: " + (mCurrentPages.first != null ? mCurrentPages.first.getId() : null)
                            + " pagesSecond:" + (mCurrentPages.second != null ? mCurrentPages.second.getId() : null));

                    if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewLeft();
                    } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId) == 0) {
                        pageView = getReader().getCurrentReaderView().getPageViewRight();
                    }

                    if (pageView != null) {
                        pageView.editTextOvelayNote(textOverlayNoteId, note);
                    }

                }
            }
        } else if (requestCode == 170) {
            // Rich text returns the 1-based position of the page to show as "numPage".
            if (resultCode == RESULT_OK && data != null) {
                final int numPage = data.getIntExtra("numPage", -1);
                if (numPage > 0) {
                    gotoPage(numPage - 1);
                }
            }
        }

    }

    @Override
    protected void onResume() {

        // The progress container shown by the rich-text and share actions is hidden again when the
        // reader returns to the foreground.
        mProgressBarContainer.setVisibility(View.GONE);

        super.onResume();
        log.info("onResume");

        // The issue-view session starts here unless the reader is returning from a screen it
        // launched itself; see mIsLaunchingActivity.
        if (!mIsLaunchingActivity && mAppSection == VPAppSection.VIEWER) {
            if (mCatalogItem != null) {
                mTracker.trackIssueView(mAppSection, mCatalogItem, "1", VPTrackerInterface2.EventState.START);
            }
        }

        // After the first resume, page sessions ended in onPause restart for the pages still on
        // screen.
        if (!mOnResumeFirstTime) {
            IPage firstPage = mCurrentPages.first;
            IPage secondPage = mCurrentPages.second;
            if (firstPage != null && mCatalogItem != null) {
                mTracker.trackPageView(mAppSection, mCatalogItem, firstPage, VPTrackerInterface2.EventState.START);
            }
            if (secondPage != null && mCatalogItem != null) {
                mTracker.trackPageView(mAppSection, mCatalogItem, secondPage, VPTrackerInterface2.EventState.START);
            }
        }
        registerReceivers();
        mOnResumeFirstTime = false;
        mIsLaunchingActivity = false;
    }

    @Override
    protected void onPause() {

        log.info("onPause");
        // mCurrentPages can still be null when the reader pauses before its first move.
        if (mCurrentPages != null) {
            IPage leftPage = mCurrentPages.first;
            IPage rightPage = mCurrentPages.second;
            if (mCatalogItem != null) {

                if (leftPage != null) {
                    log.info("leave left page " + leftPage.getId());
                    mTracker.trackPageView(mAppSection, mCatalogItem, leftPage, VPTrackerInterface2.EventState.END);
                }

                if (rightPage != null) {
                    log.info("leave right page " + rightPage.getId());
                    mTracker.trackPageView(mAppSection, mCatalogItem, rightPage, VPTrackerInterface2.EventState.END);
                }
            }
        }

        // Issue-view END is skipped when the pause comes from launching a child screen, so the
        // session continues until the reader itself leaves.
        if (!mIsLaunchingActivity && mAppSection == VPAppSection.VIEWER) {
            if (mCatalogItem != null) {
                mTracker.trackIssueView(mAppSection, mCatalogItem, "1", VPTrackerInterface2.EventState.END);
            }
        }
        unregisterReceivers();
        super.onPause();
    }

    @Override
    protected void onStop() {
        log.info("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy");
        if (mAudioPlayerView != null) {
            stopAudioResource();
        }
        // Every ReaderView child still attached releases its resources; views already released
        // through onNotInUse are not children anymore.
        for (int i = 0; i < mReaderView.getChildCount(); i++) {
            View v = mReaderView.getChildAt(i);
            if (v instanceof ReaderView) {
                ReaderView rv = (ReaderView) v;
                rv.releaseResources();
            }
        }
        // The shared issue manager is cleared, so other screens cannot rely on the current issue
        // after the reader is destroyed.
        VPApplication.getInstance().getIssueManager().clear();
        super.onDestroy();
    }

    @Override
    public void finish() {
        log.info("finish");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        log.info("onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.info("onConfigurationChanged");

        // Before the re-layout, the visible pages are recorded in lastPagesShown. The next
        // onLeaveChild and onMoveToChild then track only real changes instead of ending and
        // restarting the same pages.
        if (mCurrentPages != null) {

            IPage leftPage = mCurrentPages.first;
            IPage rightPage = mCurrentPages.second;

            lastPagesShown = new ArrayList<IPage>();

            if (leftPage != null) {
                log.info("current page " + leftPage.getId());
                lastPagesShown.add(leftPage);
            }

            if (rightPage != null) {
                log.info("current right page " + rightPage.getId());
                lastPagesShown.add(rightPage);
            }

            // An open marker session is committed and closed, because the page views are about to
            // be rebuilt. The bottom-left toolbar is shown again.
            if (mMarkerToolbar.getVisibility() == View.VISIBLE) {
                closeMarker(true);
                mToolbarBottomLeft.setVisibility(View.VISIBLE);
            }
            if (selectionView != null) {
                selectionView.setVisibility(View.GONE);
            }
            hideSmartphoneToolsPopup();
            hideCancelSaveButton();
        }

        if (mCatalogItem != null) {
            mTracker.trackDeviceRotation(mAppSection, mCatalogItem);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.info("onSaveInstanceState");

        // Stores the left page as a 0-based index: position 7 is saved as 6, and createUI passes
        // it to gotoPage. With no left page, 0 is saved.
        IPage page = mCurrentPages.first;
        int pagePosition = 0;
        if (page != null) {
            pagePosition = page.getPosition() - 1;
        }
        log.debug("save Page Position: " + pagePosition);
        outState.putInt(SAVE_INSTANCE_PAGE_POSITION, pagePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log.info("onRestoreInstanceState");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.warn("****** WARNING!!! onLowMemory!!!!");
    }

    /**
     * Toggles the page's bookmark: it creates and saves a PAGE bookmark when none exists,
     * otherwise deletes it. The status is broadcast, a toast is shown and the change is tracked.
     * The page must be non-null.
     */
    protected void onBookmarkPage(IPage page) {
        IIssue issue = mIssueManager.getIssue();
        IBookmark bookmark = issue.getBookmarkForPageId(page.getIssueId(), page.getId());

        if (bookmark == null) {
            bookmark = new BookmarkWrapper(mConfig.getAppId(), page.getIssueId(), page.getId(), BookmarkType.PAGE, null);
            mIssueManager.getIssue().saveBookmark(bookmark);
            BookmarkPageStatusReceiver.sendBroadcast(this, true, page.getId());
            VPToastUtils.showToast(getString(R.string.bookmark_added_msg));
            if (mCatalogItem != null) {
                mTracker.trackPageBookmark(mCatalogItem, page, true);
            }
        } else {
            mIssueManager.getIssue().deleteBookmark(bookmark);
            BookmarkPageStatusReceiver.sendBroadcast(this, false, page.getId());
            VPToastUtils.showToast(getString(R.string.bookmark_removed_msg));
            if (mCatalogItem != null) {
                mTracker.trackPageBookmark(mCatalogItem, page, false);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window identified by windowToken.
     */
    protected void dismissKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * The smartphone tools popup is dismissed only on phones; tablets show the same tools in the
     * toolbars.
     */
    protected void hideSmartphoneToolsPopup() {
        if (!VPUtilities.isTablet() && smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
            smartphoneToolsPopup.dismiss();
        }
    }

    /**
     * issueToolsPopup is created lazily by actionIssueTools, so this relies on that having run.
     */
    protected void hideIssueToolsPopup() {
        issueToolsPopup.dismiss();
    }

    public void actionHome(View v) {
        log.debug("actionHome");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.HOME);
        }
        finish();
    }

    public void actionBack(View v) {
        log.debug("actionBack");
        // Jumps back to the page a link was followed from, then hides the back arrow. Without a
        // followed link nothing happens.
        if (previousPageDiplayed != -1) {
            log.debug("previousPageDiplayed: " + previousPageDiplayed);
            GotoPageReceiver.sendBroadcast(ReaderActivity.this, mReaderConf.appId, mIssueId, null, previousPageDiplayed);
            pageLinkBack.setVisibility(View.GONE);
        }
    }

    public void actionHelp(View v) {
        log.debug("actionHelp");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.HELP);
        }
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    /**
     * The index screen returns the chosen page through REQUEST_CODE_GOTO_PAGE.
     */
    public void actionIndex(View v) {
        log.info("actionIndex");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.INDEX);
        }

        Intent i = new Intent(this, IndexActivity.class);
        startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
    }

    public void actionMosaic(View v) {
        log.info("actionMosaic");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.MOSAIC);
        }
        IPage leftPage = mCurrentPages.first;
        IPage rightPage = mCurrentPages.second;

        // The mosaic receives the 1-based position of the first visible page, or -1 when neither
        // page is set.
        int pagePosition = -1;

        if (leftPage != null) {
            pagePosition = leftPage.getPosition();
        } else if (rightPage != null) {
            pagePosition = rightPage.getPosition();
        }

        Intent i = new Intent(this, MosaicActivity.class);
        i.putExtra(EXTRA_INTENT_PAGE_POSITION, pagePosition);
        startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
    }

    public void actionSearch(View v) {
        log.info("actionSearch");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SEARCH);
        }
        Intent i = new Intent(this, SearchActivity.class);
        // The search is scoped to the issue of the displayed pages, which can be null.
        i.putExtra("issueId", mIssueId);
        startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
    }

    public void actionSlider(View v) {
        log.info("actionSlider");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SLIDER);

        }
        // The button state is flipped first. Selecting builds a new slider popup; deselecting
        // hides the container, whose hide listener deselects the button again.
        final boolean isSelected = ((ToolbarImageButtonSelectable) v).isSelected();
        ((ToolbarImageButtonSelectable) v).setSelected(!isSelected);
        if (!isSelected) {
            IPage leftPage = mCurrentPages.first;
            IPage rightPage = mCurrentPages.second;
            SliderPopup sliderView = new SliderPopup(this, (ToolbarImageButtonSelectable) v);
            sliderView.setId(PopupIdentifier.SLIDER.ordinal());
            int pagePosition = -1;

            if (leftPage != null) {
                pagePosition = leftPage.getPosition();
            } else if (rightPage != null) {
                pagePosition = rightPage.getPosition();
            }

            // Slider items appear to hold two pages each, hence the halving. For example, position
            // 7 selects item 3 and position 1 selects item 0.
            sliderView.getViewPager().setCurrentItem(pagePosition / 2);
            mPopupContainer.addPopup(sliderView, PopupContainer.PopupPosition.CENTER_HORIZONTAL_ALIGN_BOTTOM);

        } else {
            mPopupContainer.hide();
        }
    }

    public void actionSmartphoneTools(View view) {
        log.debug("actionTools");
        // The popup is rebuilt on every opening, so it reflects the current orientation and
        // enabled tools.
        if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
            hideSmartphoneToolsPopup();
        } else {
            createSmartphoneTools();
            // Drops below the tools button with a 2 dp vertical offset.
            smartphoneToolsPopup.showAsDropDown(smartphoneToolsButton, 0, VPUtilities.dpToPx(smartphoneToolsButton.getContext(), 2));
        }
    }

    public void actionRichText(View v) {
        log.debug("actionRichText");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.RICHTEXT);
        }
        // The loading overlay is shown only in portrait; onResume hides it again when the reader
        // comes back.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mProgressBarContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressBarContainer.setVisibility(View.GONE);
        }
        IPage leftPage = mCurrentPages.first;
        IPage rightPage = mCurrentPages.second;
        // Sets remove duplicate articles shared by both pages. For example, left {A,B} and right
        // {B} give {A,B}; if only A's file is non-empty, the good set is {A}.
        HashSet<IArticle> unfilteredArticles = new HashSet<IArticle>();
        HashSet<IArticle> goodArticles = new HashSet<IArticle>();
        Long issueId = mIssueManager.getIssue().getCatalogItem().getId();

        if (leftPage != null) {
            unfilteredArticles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId, leftPage.getPosition()));
        }
        if (rightPage != null) {
            unfilteredArticles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId, rightPage.getPosition()));
        }

        for (IArticle a : unfilteredArticles) {
            File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile(a.getIssueId(), a.getId());
            if (richtextArticleFile.length() > 0) {
                goodArticles.add(a);
            }
        }

        for (IArticle a : unfilteredArticles) {
            log.info("actionRichText unfilteredArticle %s", a.getId());
        }

        for (IArticle a : goodArticles) {
            log.info("actionRichText goodArticle %s", a.getId());
        }

        // Exactly one readable article opens the rich-text activity class from the class loader
        // directly. Zero or several open ReadArticleFlowActivity with all the good ids. Both use
        // request 170, whose result jumps to the returned page.
        if (goodArticles.size() != 1) {

            long[] articleIds = new long[goodArticles.size()];
            int count = 0;
            for (IArticle article : goodArticles) {
                articleIds[count] = article.getId();
                count++;
            }

            Intent i = new Intent(this, ReadArticleFlowActivity.class);
            i.putExtra("issueId", issueId);
            i.putExtra("articleIds", articleIds);
            // The nested conditional picks the left page's id, else the right page's, else null.
            i.putExtra("pageId", leftPage != null ? leftPage.getId() : rightPage != null ? rightPage.getId() : null);
            startActivityForResult(i, 170);

        } else {

            Intent i = new Intent(ReaderActivity.this, VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());

            i.putExtra("RICHTEXT_ISSUE_ID", issueId);
            i.putExtra("RICHTEXT_ARTICLE_ID", goodArticles.iterator().next().getId());
            i.putExtra("RICHTEXT_PAGE_ID", leftPage != null ? leftPage.getId() : rightPage != null ? rightPage.getId() : null);
            startActivityForResult(i, 170);
        }
    }

    public void actionBookmark(View v) {
        log.debug("actionBookmark");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.BOOKMARK);
        }

        hideSmartphoneToolsPopup();
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        // In portrait only the left page is considered. In landscape with two pages, the user
        // chooses through the selection overlay; with one page it is used directly.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            log.debug("leftPage: " + leftPage);
            onBookmarkPage(leftPage);
        } else {
            if (leftPage != null && rightPage != null) {
                log.debug("selectionView: " + selectionView);
                if (selectionView != null) {
                    selectionView.setVisibility(View.VISIBLE);
                    // The overlay's two buttons are shared by the bookmark, binder, overlay,
                    // share, note and vocal-note actions. Each call replaces their click listeners
                    // and backgrounds, so the latest action decides what a tap does.
                    Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);

                    IBookmark leftBookmark = mIssueManager.getIssue().getBookmarkForPageId(mIssueId, leftPage.getId());

                    // The inverse background marks a page that already has a bookmark, so the tap
                    // will remove it.
                    if (leftBookmark != null) {
                        leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                    } else {
                        leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                    }

                    leftPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            log.debug("leftPage: " + String.valueOf(leftPage));
                            onBookmarkPage(leftPage);
                        }
                    });

                    Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);

                    IBookmark rightBookmark = mIssueManager.getIssue().getBookmarkForPageId(mIssueId, rightPage.getId());

                    if (rightBookmark != null) {
                        rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                    } else {
                        rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                    }

                    rightPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            onBookmarkPage(rightPage);
                        }
                    });
                }
            } else if (leftPage != null) {
                onBookmarkPage(leftPage);
            } else if (rightPage != null) {
                onBookmarkPage(rightPage);
            }
        }
    }

    public void actionIssueTools(View v) {
        log.debug("actionIssueTools");
        // The popup is built on first use and reused afterwards. Showing it is posted through
        // runOnUiThread.
        if (issueToolsPopup == null) {
            createIssueToolsPopup();
            log.info("show issue tools popup");
        }
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                issueToolsPopup.show();
            }
        });

    }

    public void actionBinder(View v) {
        log.debug("actionBinder");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.BINDER);

        }

        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;

        hideSmartphoneToolsPopup();
        // Same page selection as actionBookmark, with the inverse background marking pages already
        // in the binder.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            togglePageBindStatus(leftPage);
        } else {
            if (leftPage != null && rightPage != null) {
                log.debug("selectionView: " + selectionView);
                if (selectionView != null) {
                    selectionView.setVisibility(View.VISIBLE);
                    Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);

                    final boolean isLeftPageBinded = mIssueManager.getIssue().isPageBinded(mIssueId, leftPage.getId());

                    if (isLeftPageBinded) {
                        leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                    } else {
                        leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                    }

                    leftPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            togglePageBindStatus(leftPage);
                        }
                    });

                    Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);

                    final boolean isRightPageBinded = mIssueManager.getIssue().isPageBinded(mIssueId, rightPage.getId());

                    if (isRightPageBinded) {
                        rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
                    } else {
                        rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
                    }

                    rightPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            togglePageBindStatus(rightPage);
                        }
                    });
                }
            } else if (leftPage != null) {
                togglePageBindStatus(leftPage);
            } else if (rightPage != null) {
                togglePageBindStatus(rightPage);
            }
        }

    }

    /**
     * Adds the page to the binder or removes it, depending on its current state. The status is
     * broadcast with the page id, a toast is shown and the change is tracked.
     */
    private void togglePageBindStatus(final IPage page) {
        final IIssue issue = mIssueManager.getIssue();
        final boolean isPageBinded = issue.isPageBinded(page.getIssueId(), page.getId());

        if (!isPageBinded) {
            issue.bindPage(page.getIssueId(), page);
            VPToastUtils.showToast(getString(R.string.binder_added_msg));
            BindedPageStatusReceiver.sendBroadcast(ReaderActivity.this, true, page.getId());

            if (mCatalogItem != null) {
                mTracker.trackPageBind(mCatalogItem, page, true);

            }
        } else {
            issue.removeBindedPage(page.getIssueId(), page);
            VPToastUtils.showToast(getString(R.string.binder_removed_msg));
            BindedPageStatusReceiver.sendBroadcast(ReaderActivity.this, false, page.getId());

            if (mCatalogItem != null) {
                mTracker.trackPageBind(mCatalogItem, page, false);
            }
        }
    }

    public void actionOverlay(View v) {
        log.debug("actionOverlay");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.TEXTOVERLAY);

        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;

        hideSmartphoneToolsPopup();

        // Page selection follows actionBookmark. Both overlay buttons are reset to the plain
        // background, since an overlay has no on/off state.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            log.debug("leftPage: " + leftPage);
            onTextOverlayNoteActivated(leftPage);
        } else {
            if (leftPage != null && rightPage != null) {

                if (selectionView != null) {
                    selectionView.setVisibility(View.VISIBLE);
                    findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);

                    Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);

                    leftPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            onTextOverlayNoteActivated(leftPage);
                        }
                    });

                    Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);

                    rightPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            onTextOverlayNoteActivated(rightPage);
                        }
                    });
                }
            } else if (leftPage != null) {
                onTextOverlayNoteActivated(leftPage);
            } else if (rightPage != null) {
                onTextOverlayNoteActivated(rightPage);
            }
        }

    }

    /**
     * Starts the text-overlay editor for a page. When that page is on screen, its minimum size is
     * sent as fractions of the page view. For a 120 px minimum width on a 600 px wide page view,
     * note_width is 0.2. An off-screen page sends no size extras.
     */
    private void onTextOverlayNoteActivated(IPage page) {
        PageView pageView = null;

        if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(page.getId()) == 0) {
            pageView = getReader().getCurrentReaderView().getPageViewLeft();
        } else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(page.getId()) == 0) {
            pageView = getReader().getCurrentReaderView().getPageViewRight();
        }

        Intent i = new Intent(this, TextOverlayNoteFlowActivity.class);
        i.putExtra("issue_id", page.getIssueId());
        i.putExtra("page_id", page.getId());
        i.putExtra("note_content_type", NoteContentType.TEXTOVERLAY);

        if (pageView != null) {

            float width = getResources().getDimension(R.dimen.textoverlay_min_width) / (float) pageView.getWidth();
            float height = getResources().getDimension(R.dimen.textoverlay_min_height) / (float) pageView.getHeight();
            log.debug("width: " + width + " height: " + height);
            i.putExtra("note_width", width);
            i.putExtra("note_height", height);
        }

        // Request 1005 routes the editor's result to the text-overlay branch of onActivityResult.
        startActivityForResult(i, 1005);
    }

    public void actionShare(View v) {
        log.debug("actionShare");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SHARE);

        }
        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        hideSmartphoneToolsPopup();
        final PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
        final PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();
        // Portrait shares the left page at once, with the loading overlay shown. Landscape with
        // two pages and both views asks through the selection overlay; with one page, it shares
        // without the overlay.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            log.debug("leftPage: " + leftPage);

            mProgressBarContainer.setVisibility(View.VISIBLE);
            onShareActivated(leftPage, leftPageView);
        } else {
            if (leftPage != null && rightPage != null && leftPageView != null && rightPageView != null) {
                if (selectionView != null) {
                    selectionView.setVisibility(View.VISIBLE);
                    findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                    leftPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            mProgressBarContainer.setVisibility(View.VISIBLE);
                            onShareActivated(leftPage, leftPageView);
                        }
                    });
                    Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                    rightPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            mProgressBarContainer.setVisibility(View.VISIBLE);
                            onShareActivated(rightPage, rightPageView);
                        }
                    });
                }
            } else if (leftPage != null && leftPageView != null) {
                onShareActivated(leftPage, leftPageView);
            } else if (rightPage != null && rightPageView != null) {
                onShareActivated(rightPage, rightPageView);
            }
        }
    }

    /**
     * Shares a page raster image through ACTION_SEND, with the app name as the subject and a
     * formatted body naming the page label and issue title. The page view argument is not read.
     */
    protected void onShareActivated(IPage page, PageView pageView) {

        Intent sendIntent;

        sendIntent = new Intent(Intent.ACTION_SEND);

        File img = VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(), "30", page.getPosition());
        String subject = getResources().getString(R.string.app_name);
        String body = getResources().getString(R.string.share_page_facebook_body, page.getLabel() + "", getResources().getString(R.string.app_name) + " - "
                + mIssueManager.getIssue().getCatalogItem().getLabel());

        sendIntent.setType("image/jpg");
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The loading overlay is hidden just before the chooser opens.
        mProgressBarContainer.setVisibility(View.GONE);
        startActivity(sendIntent);

    }

    public void actionNote(View v) {
        log.debug("actionNote");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.NOTE);
        }

        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        hideSmartphoneToolsPopup();
        // Page selection follows actionBookmark; the chosen page goes to onNoteActivated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            log.debug("leftPage: " + leftPage);
            onNoteActivated(leftPage);
        } else {
            if (leftPage != null && rightPage != null) {
                if (selectionView != null) {
                    selectionView.setVisibility(View.VISIBLE);
                    findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
                    leftPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            onNoteActivated(leftPage);
                        }
                    });
                    Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                    rightPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            onNoteActivated(rightPage);
                        }
                    });
                }
            } else if (leftPage != null) {
                onNoteActivated(leftPage);
            } else if (rightPage != null) {
                onNoteActivated(rightPage);
            }
        }
    }

    /**
     * Opens the text-note editor for a new note on the page. Request 100 brings back a "drag_note"
     * action that places the note.
     */
    private void onNoteActivated(IPage page) {

        Intent i = new Intent(this, NoteFlowActivity.class);
        i.putExtra("issue_id", page.getIssueId());
        i.putExtra("page_id", page.getId());
        i.putExtra("note_content_type", NoteContentType.TEXT);
        startActivityForResult(i, 100);
    }

    public void actionVocalNote(View view) {
        log.debug("actionVocalNote");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.VOCALNOTE);
        }

        final IPage leftPage = mCurrentPages.first;
        final IPage rightPage = mCurrentPages.second;
        // Page selection follows actionBookmark; the chosen page goes to onVocalNoteActivated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            log.debug("leftPage: " + leftPage);
            onVocalNoteActivated(leftPage);
        } else {
            if (leftPage != null && rightPage != null) {
                if (selectionView != null) {
                    selectionView.setVisibility(View.VISIBLE);
                    findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
                    Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);

                    leftPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            log.debug("leftPage: " + String.valueOf(leftPage));
                            onVocalNoteActivated(leftPage);
                        }
                    });
                    Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
                    rightPageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionView.setVisibility(View.GONE);
                            onVocalNoteActivated(rightPage);
                        }
                    });
                }
            } else if (leftPage != null) {
                onVocalNoteActivated(leftPage);
            } else if (rightPage != null) {
                onVocalNoteActivated(rightPage);
            }
        }
    }

    /**
     * Opens the vocal-note recorder for the page. Its result also arrives under request 100.
     */
    private void onVocalNoteActivated(IPage page) {
        Intent i = new Intent(this, VocalNoteFlowActivity.class);
        i.putExtra("issue_id", page.getIssueId());
        i.putExtra("page_id", page.getId());
        startActivityForResult(i, 100);
    }

    public void actionScreenCapture(View view) {
        log.debug("actionScreenCapture");
        // Draws the whole reader view into an ARGB_8888 bitmap of its current size.
        Bitmap capture = Bitmap.createBitmap(mReaderView.getWidth(), mReaderView.getHeight(), Bitmap.Config.ARGB_8888);
        mReaderView.draw(new Canvas(capture));
        // The file name is the current time in milliseconds plus ".png", inside the screen-capture
        // location of the displayed issue.
        File file = VPApplication.getInstance().getFileManager().getScreencapturesFile(mIssueId, System.currentTimeMillis() + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                capture.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            log.error("Screen capture not written: " + e);
            return;
        }
        Intent i = new Intent(this, SaveScreenCaptureActivity.class);
        i.putExtra(SaveScreenCaptureActivity.IMAGE_PATH, file.getAbsolutePath());
        // mIssueId is unboxed here, so a displayed issue is required.
        i.putExtra(SaveScreenCaptureActivity.ISSUE_ID, mIssueId.longValue());
        startActivity(i);
    }

    /**
     * Enters marker drawing. It hides the toolbars and the overlay, shows the close button (and
     * save on phones), switches the reader to DRAWING and the marker toolbar to MARKER mode, and
     * starts marker session tracking. closeMarker reverses all of it.
     */
    public void actionMarker(View v) {
        log.debug("actionMarker");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.MARKER);
        }
        mToolbarBottomLeft.setVisibility(View.GONE);
        mToolbarBottomRight.setVisibility(View.GONE);
        mToolbarTopRight.setVisibility(View.GONE);

        if (selectionView != null) {
            selectionView.setVisibility(View.GONE);
        }

        hideTopToolbar();

        closeMarkerContainer.setVisibility(View.VISIBLE);
        if (!VPUtilities.isTablet()) {
            saveMarkerContainer.setVisibility(View.VISIBLE);
            if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
                smartphoneToolsPopup.dismiss();
            }
        }

        hideSmartphoneToolsPopup();
        // In DRAWING mode, strokes go through onStartDraw and onInterceptTouchEvent instead of
        // paging; hideMarker returns the reader to VIEWING.
        mReaderView.setMode(Reader.Mode.DRAWING);
        mMarkerToolbar.setMode(VPMarkerToolbar.MarkerMode.MARKER);
        mMarkerToolbar.setVisibility(View.VISIBLE);
        mPopupContainer.hide();

        IPage firstPage = mCurrentPages.first;
        IPage secondPage = mCurrentPages.second;

        if (firstPage != null && mCatalogItem != null) {
            mTracker.trackPageMarkerSession(mCatalogItem, firstPage, VPTrackerInterface2.EventState.START);
        }
        if (secondPage != null && mCatalogItem != null) {
            mTracker.trackPageMarkerSession(mCatalogItem, secondPage, VPTrackerInterface2.EventState.START);
        }
    }

    /**
     * Leaves drawing mode. Paths are saved only if the reader was in DRAWING, with commitDrawable
     * chosen by the caller. The tool buttons are deselected, the marker toolbar is hidden and its
     * preferences saved, and marker session END is tracked for the current pages in either case.
     */
    public void hideMarker(boolean commitDrawable) {
        log.debug("hideMarker");
        if (mReaderView.getMode() == Reader.Mode.DRAWING) {
            final PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
            final PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();
            mReaderView.setMode(Reader.Mode.VIEWING);
            // Either page view can be null when a single page is shown.
            if (leftPageView != null) {
                leftPageView.savePaths(commitDrawable);
            }
            if (rightPageView != null) {
                rightPageView.savePaths(commitDrawable);
            }
        }

        if (mMarkerButton != null) {
            mMarkerButton.setSelected(false);
        }
        if (mPenButton != null) {
            mPenButton.setSelected(false);
        }
        mMarkerToolbar.setVisibility(View.GONE);
        mMarkerToolbar.savePreferences();

        IPage firstPage = mCurrentPages.first;
        IPage secondPage = mCurrentPages.second;

        if (firstPage != null && mCatalogItem != null) {
            mTracker.trackPageMarkerSession(mCatalogItem, firstPage, VPTrackerInterface2.EventState.END);
        }
        if (secondPage != null && mCatalogItem != null) {
            mTracker.trackPageMarkerSession(mCatalogItem, secondPage, VPTrackerInterface2.EventState.END);
        }
    }

    /**
     * The save button exists only on phones, so only there is it hidden.
     */
    void hideCancelSaveButton() {
        closeMarkerContainer.setVisibility(View.GONE);
        if (!VPUtilities.isTablet()) {
            saveMarkerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Full exit from marker or pen mode. It ends drawing, hides close and save, shows the top
     * toolbar, dismisses the marker toolbar's color, thickness, delete-all and manhattan-mode
     * popups, and restores the toolbar sections that actionMarker and actionPen hid.
     */
    void closeMarker(boolean commitDrawable) {
        log.debug("closeMarker");
        hideMarker(commitDrawable);
        hideCancelSaveButton();
        showTopToolbar();

        if (mMarkerToolbar.selectColorPopup != null && mMarkerToolbar.selectColorPopup.isShowing()) {
            mMarkerToolbar.selectColorPopup.dismiss();
        }

        if (mMarkerToolbar.selectThicknessPopup != null && mMarkerToolbar.selectThicknessPopup.isShowing()) {
            mMarkerToolbar.selectThicknessPopup.dismiss();
        }

        if (mMarkerToolbar.deleteAllPopup != null && mMarkerToolbar.deleteAllPopup.isShowing()) {
            mMarkerToolbar.deleteAllPopup.dismiss();
        }

        if (mMarkerToolbar.manhattanModePopup != null && mMarkerToolbar.manhattanModePopup.isShowing()) {
            mMarkerToolbar.manhattanModePopup.dismiss();
        }

        mToolbarBottomLeft.setVisibility(View.VISIBLE);
        mToolbarBottomRight.setVisibility(View.VISIBLE);
        mToolbarTopRight.setVisibility(View.VISIBLE);
    }

    /**
     * Enters drawing like actionMarker, but sets PEN mode and tracks no marker session START.
     */
    public void actionPen(View v) {
        log.debug("actionPen");
        if (mCatalogItem != null) {
            mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.PEN);
        }
        mToolbarBottomLeft.setVisibility(View.GONE);
        mToolbarBottomRight.setVisibility(View.GONE);
        mToolbarTopRight.setVisibility(View.GONE);

        if (selectionView != null) {
            selectionView.setVisibility(View.GONE);
        }

        hideTopToolbar();

        closeMarkerContainer.setVisibility(View.VISIBLE);
        if (!VPUtilities.isTablet()) {
            saveMarkerContainer.setVisibility(View.VISIBLE);
            if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
                smartphoneToolsPopup.dismiss();
            }
        }

        hideSmartphoneToolsPopup();
        mReaderView.setMode(Reader.Mode.DRAWING);
        mMarkerToolbar.setMode(VPMarkerToolbar.MarkerMode.PEN);
        mMarkerToolbar.setVisibility(View.VISIBLE);
        mPopupContainer.hide();
    }

    /**
     * Shows the top toolbar at once by changing its visibility.
     */
    public void showTopToolbar() {
        int topBarFromY = -mToolbarTop.getHeight();
        int topBarToY = mToolbarTop.getTop();

        mToolbarTop.setVisibility(View.VISIBLE);

        final TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, topBarFromY,
                Animation.ABSOLUTE, topBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);
    }

    /**
     * Hides the top toolbar at once by changing its visibility.
     */
    public void hideTopToolbar() {
        int topBarFromY = mToolbarTop.getTop();
        int topBarToY = -mToolbarTop.getHeight();

        mToolbarTop.setVisibility(View.GONE);

        final TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, topBarFromY,
                Animation.ABSOLUTE, topBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Shows the bottom toolbar at once by changing its visibility.
     */
    public void showBottomToolbar() {

        int bottomBarFromY = mToolbarBottom.getHeight();
        int bottomBarToY = 0;

        mToolbarBottom.setVisibility(View.VISIBLE);

        final TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, bottomBarFromY,
                Animation.ABSOLUTE, bottomBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Hides the bottom toolbar at once by changing its visibility.
     */
    public void hideBottomToolbar() {

        int bottomBarFromY = 0;
        int bottomBarToY = mToolbarBottom.getHeight();

        mToolbarBottom.setVisibility(View.GONE);

        final TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, bottomBarFromY,
                Animation.ABSOLUTE, bottomBarToY);
        toolbarTopAnimation.setDuration(300);
        toolbarTopAnimation.setFillAfter(true);

    }

    /**
     * Loads the resource into the player widget and plays it only when the player reports
     * INITIALIZED; otherwise the widget stays as it was. A successful start shows the widget and
     * tracks a one-time extra-content view.
     */
    public void playAudioResource(String audioResourcePath, final IExtra backgroundAudioExtra) {
        log.debug("PLAY audio resource");
        mAudioPlayerView.setAudioResource(audioResourcePath);
        if (mAudioPlayerView.getCurrentState() == VPAudioPlayer.AudioPlayerState.INITIALIZED) {
            mAudioPlayerView.play();
            mAudioPlayerView.setVisibility(View.VISIBLE);
            if (mCatalogItem != null) {
                mTracker.trackExtraContentView(mCatalogItem, backgroundAudioExtra, VPTrackerInterface2.EventState.PUNCTUAL);
            }
        }
    }

    /**
     * onDestroy calls this only when the widget exists.
     */
    public void stopAudioResource() {
        log.debug("STOP audio resource");
        mAudioPlayerView.stop();
        mAudioPlayerView.setVisibility(View.GONE);
    }

    /**
     * Flips the button and toggles the areas layer on every current reader view's page views.
     * onChildSetup then keeps views created later in step with the button.
     */
    public void actionMarkAreas(View v) {
        mMarkAreasButton.setSelected(!mMarkAreasButton.isSelected());

        for (final ReaderView readerView : mReaderView.getCurrentReaderViews()) {
            if (readerView.pageViewLeft != null) {
                readerView.pageViewLeft.toggleAreasLayer();
            }
            if (readerView.pageViewRight != null) {
                readerView.pageViewRight.toggleAreasLayer();
            }
        }
    }

    public Reader getReader() {
        return mReaderView;
    }

    public ReaderConfiguration getReaderConfiguration() {
        return mReaderConf;
    }

    /**
     * Turns a 0-based page index into a reader view index using the pages per view for the current
     * orientation. The divisor comes from the configuration and must be non-zero.
     */
    public void gotoPage(int pagePosition) {
        int numDisplayedPDFPages;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            numDisplayedPDFPages = mReaderConf.numPagesInPortrait;
        } else {
            numDisplayedPDFPages = ReaderConfiguration.numPagesInLandscape;
        }
        // With 2 pages per view, index 5 gives 5/2 + 5%2 = 3 and index 4 gives 2 + 0 = 2; with 1
        // page per view, the index is used unchanged.
        int gotoPage = (pagePosition / numDisplayedPDFPages) + (pagePosition % numDisplayedPDFPages);
        log.debug("gotoPage pagePosition: " + pagePosition + " numDisplayedPDFPages: " + numDisplayedPDFPages + " gotoPage: " + gotoPage);
        mReaderView.setDisplayedViewIndex(gotoPage);
    }

    /**
     * Builds the toolbar page label and, in landscape, the labels on the selection overlay's page
     * buttons. For example, pages labelled "3" and "4" give the page string followed by " 3/4".
     */
    protected void currentPagesChanged(Pair<IPage, IPage> pages) {

        String toolbarLabel = "";
        String toolbarLabelLeft = "";
        String toolbarLabelRight = "";

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, the first page is read without a null check, so a portrait view needs a
            // left page.
            toolbarLabel = getResources().getString(R.string.page) + " " + pages.first.getLabel();
        } else {
            if (pages.first != null && pages.second != null) {
                toolbarLabel = getResources().getString(R.string.page) + " " + pages.first.getLabel() + "/" + pages.second.getLabel();
                toolbarLabelLeft = pages.first.getLabel();
                toolbarLabelRight = pages.second.getLabel();
            } else if (pages.first != null) {
                toolbarLabel = getResources().getString(R.string.page) + " " + pages.first.getLabel();
                toolbarLabelLeft = pages.first.getLabel();
            } else if (pages.second != null) {
                toolbarLabel = getResources().getString(R.string.page) + " " + pages.second.getLabel();
                toolbarLabelRight = pages.second.getLabel();
            }
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (selectionView != null) {
                pageSelectionNumberLeft.setText(toolbarLabelLeft);
                pageSelectionNumberRight.setText(toolbarLabelRight);
            }
        }

        mPagesCountLabel.setText(toolbarLabel);

    }

    /**
     * At most one interstitial exists at a time; a second call while one is shown does nothing. A
     * banner view without content is dropped, so the next due move tries again.
     */
    private void showSquaredBannerView() {
        log.debug("showSquaredBannerView");
        if (mInsterstitialBannerView == null) {
            mInsterstitialBannerView = new InterstitialBannerView(this);
            if (mInsterstitialBannerView.hasBanner()) {
                mInsterstitialBannerContainer.addView(mInsterstitialBannerView);
                // The close button and the transparent surround both remove the interstitial.
                mInsterstitialBannerView.setCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeSquaredBannerView();
                    }
                });

                mInsterstitialBannerView.setTransparentViewClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeSquaredBannerView();
                    }
                });

                mInsterstitialBannerView.showSquaredBanner();
            } else {
                mInsterstitialBannerView = null;
            }
        }
    }

    private void removeSquaredBannerView() {
        log.debug("removeSquaredBannerView");
        if (mInsterstitialBannerView != null) {
            mInsterstitialBannerContainer.removeView(mInsterstitialBannerView);
            mInsterstitialBannerView = null;
        }
    }

    /**
     * Called once from createUI. The footer banner stays null when it has no content, and
     * onLeaveChild checks for that.
     */
    private void addViewerFooterExpandable() {
        log.debug("addViewerFooterExpandable");
        mViewerFooterExpandableBannerView = new ViewerFooterExpandableBannerView(this);
        if (mViewerFooterExpandableBannerView.hasBanner()) {
            mViewerFooterExpandableBannerViewContainer.addView(mViewerFooterExpandableBannerView);
        } else {
            mViewerFooterExpandableBannerView = null;
        }
    }


    /**
     * Builds the phone tools popup from a layout, hiding the tools the configuration disables. The
     * list is vertical in portrait and horizontal in landscape. The popup is a fixed 54 dp wide
     * column in portrait or a 54 dp tall row in landscape, sized otherwise by the list's measured
     * size.
     */
    private void createSmartphoneTools() {
        smartphoneToolsPopup = new PopupWindow(this);

        final LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.view_reader_tools_smartphone, null);

        ToolbarImageButton binderButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.binderButtonSmartphone);
        ToolbarImageButton shareButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.shareButtonSmartphone);
        ToolbarImageButton markerButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.markerButtonSmartphone);
        ToolbarImageButton penButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.penButtonSmartphone);
        ToolbarImageButton noteButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.noteButtonSmartphone);
        ToolbarImageButton bookmarkButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.bookmarkButtonSmartphone);

        if (binderButtonSmartphone != null && !mReaderConf.binderEnabled) {
            binderButtonSmartphone.setVisibility(View.GONE);
        }
        if (shareButtonSmartphone != null && !mReaderConf.shareEnabled) {
            shareButtonSmartphone.setVisibility(View.GONE);
        }
        if (markerButtonSmartphone != null && !mReaderConf.markerEnabled) {
            markerButtonSmartphone.setVisibility(View.GONE);

        }
        if (noteButtonSmartphone != null && !mReaderConf.notesEnabled) {
            noteButtonSmartphone.setVisibility(View.GONE);

        }
        if (bookmarkButtonSmartphone != null && !mReaderConf.bookmarkEnabled) {
            bookmarkButtonSmartphone.setVisibility(View.GONE);
        }
        if (penButtonSmartphone != null && !mReaderConf.penEnabled) {
            penButtonSmartphone.setVisibility(View.GONE);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            l.setOrientation(LinearLayout.HORIZONTAL);
        }
        // unspecified measure specs: let the layout take its natural size
        l.measure(0, 0);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            smartphoneToolsPopup.setWidth(width);
            smartphoneToolsPopup.setHeight(l.getMeasuredHeight());
        } else {
            smartphoneToolsPopup.setWidth(l.getMeasuredWidth());
            smartphoneToolsPopup.setHeight(width);
        }
        smartphoneToolsPopup.setContentView(l);
        // Outside-touchable and focusable with a transparent background drawable, so touches
        // outside the popup dismiss it.
        smartphoneToolsPopup.setOutsideTouchable(true);
        smartphoneToolsPopup.setFocusable(true);
        smartphoneToolsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void createIssueToolsPopup() {
        log.info("create issue tools popup");
        // Anchored to the issue tools button. Items come from the issue's tools.json, and a null
        // parse result leaves an empty menu with no click listener.
        issueToolsPopup = new PopupMenu(this, issueToolsButton);
        List<Tool> issueTools = IssueToolsParser.parse(VPApplication.getInstance().getFileManager()
                .getIssueToolsFile(mReaderConf.issueId, "tools.json").toString());

        final Map<String, Tool> issueToolsMap = new HashMap<String, Tool>();

        if (issueTools != null) {
            for (Tool t : issueTools) {

                String name = t.getName().getDefaultName();
                issueToolsPopup.getMenu().add(name);
                // Tools are keyed by their default name, which is also the menu title. Two tools
                // with the same name show two items, and both resolve to the later tool.
                issueToolsMap.put(name, t);
            }
            issueToolsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    log.info("tool %s clicked", item.getTitle());
                    Tool tool = issueToolsMap.get(item.getTitle());
                    handleIssueToolClick(tool);
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Only tools of type "HTML" are handled: the tool's index file, inside its path in the issue
     * tools folder, opens in VPWebViewActivity with the tool name as label. Other types do
     * nothing.
     */
    protected void handleIssueToolClick(Tool tool) {
        if (tool.getType().equals("HTML")) {

            Intent i = new Intent(this, VPWebViewActivity.class);
            String file = VPApplication.getInstance().getFileManager()
                    .getIssueToolsFile(mReaderConf.issueId, tool.getPath() + tool.getIndexFile()).toString();
            i.putExtra("url", "file:///" + file);
            i.putExtra("label", tool.getName().getDefaultName());
            startActivity(i);
        }
    }

    @Override
    public VPAppSection getSectionName() {
        return mAppSection;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch through this override marks mIsLaunchingActivity, so the coming pause does
        // not end the issue-view session.
        super.startActivity(intent);
        mIsLaunchingActivity = true;
        log.debug("startActivity");
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same flag as startActivity. Note, rich-text and go-to-page screens launched for a result
        // count as child screens too.
        super.startActivityForResult(intent, requestCode);
        mIsLaunchingActivity = true;
        log.debug("startActivityForResult");
    }

}
