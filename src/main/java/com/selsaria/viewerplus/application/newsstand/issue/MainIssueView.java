/*
 * Renders one newsstand issue as a large card: cover image, magazine name, label, teaser, and
 * action buttons whose visibility follows the issue's state. The inflate hook attaches the layout
 * and, outside the layout editor, init reads feature flags from the app configuration, caches the
 * widgets and wires each click to the matching action from getActions(). populateLayout fills the
 * texts and cover, then refreshes the state and the download progress. onIssueStateChanged maps
 * each IssueState to a button layout and then applies the configuration overrides. Download
 * progress is read from the catalog's persisted IssueData and drawn on an overlay with a bar and a
 * percentage text.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.graphic.ImageViewFullySizable;

public class MainIssueView extends AbstractIssueView {

    protected static final Logger log = LoggerFactory.getLogger(MainIssueView.class);

    /**
     * String resource ids passed to setText(int) for the read and interrupt button labels;
     * onIssueStateChanged picks one per state.
     */
    private static final int BUTTON_READ_RES = R.string.read_button;
    private static final int BUTTON_CAN_READ_RES = R.string.can_read_button;
    private static final int BUTTON_DOWNLOADING_RES = R.string.downloading_button;
    private static final int BUTTON_CANCEL_RES = R.string.cancel_button;
    private static final int BUTTON_INTERRUPT_RES = R.string.interrupt_button;
    private static final int BUTTON_RESUME_RES = R.string.resume_button;

    /**
     * Resolved once when the class loads, so VPApplication.getInstance() must already return the
     * application by then; every card shares these two references.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();
    private static final ICatalogManager mCatalogManager = VPApplication.getInstance()
            .getCatalogManager();

    protected ICatalog catalog;
    protected IFileManager fileManager;
    protected ImageLoader imageLoader;

    protected ImageViewFullySizable cover;
    protected ImageButton summaryButton;
    protected ImageButton previewButton;
    protected ImageButton deleteButton;
    protected Button purchaseButton;
    protected Button readButton;
    protected Button downloadButton;
    protected Button subscribeButton;
    protected TextView label;
    protected TextView teaser;
    protected TextView magazineName;
    protected Button interruptButton;
    private View overlay;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Feature flags copied from the configuration in init; onIssueStateChanged reads these cached
     * values after its state switch.
     */
    private boolean mPurchasingEnabled;
    private boolean mSubscriptionEnabled;
    private boolean mSummaryEnabled;
    private boolean mPreviewAlwaysEnabled;

    // ---- constructors ----

    public MainIssueView(final Context context) {
        super(context);
        // Assigned only after super returns, so any code the superclass constructor runs still
        // sees imageLoader as null.
        imageLoader = ImageLoader.getInstance();
    }

    public MainIssueView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        imageLoader = ImageLoader.getInstance();
    }

    public MainIssueView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void inflate() {
        // Attaches the big-issue layout as this view's children; init is skipped in the layout
        // editor, so the editor preview never reads the application configuration.
        inflate(context, R.layout.view_newsstand_issue_big, this);
        if (!isInEditMode()) {
            init();
        }
    }

    protected void init() {

        mPurchasingEnabled = mApplication.getVPConfiguration().isPurchasingEnabled();
        mSubscriptionEnabled = mApplication.getVPConfiguration().isSubscriptionEnabled();
        mSummaryEnabled = mApplication.getVPConfiguration().isSummaryEnabled();
        mPreviewAlwaysEnabled = mApplication.getVPConfiguration().isPreviewAlwaysEnabled();

        // cache widgets references
        cover = (ImageViewFullySizable) findViewById(R.id.cover);
        summaryButton = (ImageButton) findViewById(R.id.summary_button);
        previewButton = (ImageButton) findViewById(R.id.preview_button);
        purchaseButton = (Button) findViewById(R.id.purchase_button);
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        downloadButton = (Button) findViewById(R.id.download_button);
        readButton = (Button) findViewById(R.id.read_button);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        interruptButton = (Button) findViewById(R.id.interrupt_button);
        label = (TextView) findViewById(R.id.label);
        teaser = (TextView) findViewById(R.id.teaser);
        magazineName = (TextView) findViewById(R.id.magazine_name);

        // Starts hidden; onIssueStateChanged shows it only for NOT_PURCHASED, or for MANAGED when
        // the resource allows it, and then hides it again unless purchasing and subscription are
        // both enabled.
        subscribeButton.setVisibility(View.GONE);

        // attach listeners
        cover.setOnClickListener(getOnCoverClickListener());
        previewButton.setOnClickListener(getOnPreviewClickListener());
        purchaseButton.setOnClickListener(getOnPurchaseClickListener());
        subscribeButton.setOnClickListener(getOnSubscribeClickListener());
        downloadButton.setOnClickListener(getOnDownloadClickListener());
        readButton.setOnClickListener(getOnReadClickListener());
        deleteButton.setOnClickListener(getOnDeleteClickListener());
        interruptButton.setOnClickListener(getOnInterruptClickListener());
        summaryButton.setOnClickListener(getOnSummaryClickListener());

        // progressBar
        progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
        overlay = findViewById(R.id.cover_downloading_overlay);
        progressText = (TextView) findViewById(R.id.cover_progress_text);
        progressText.setText("");
        // init leaves the whole card invisible, and no method in this class makes it visible
        // again.
        setVisibility(View.INVISIBLE);
    }

    // ---- listeners ----

    protected OnClickListener getOnCoverClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only NOT_PURCHASED reacts to a cover tap, starting the same purchase as the
                // purchase button; in every other state the tap does nothing.
                if (getCurrentState() == IssueState.NOT_PURCHASED) {
                    getActions().purchaseIssue(MainIssueView.this, getCatalogKey().getAppId(),
                            getItem());
                }
            }
        };
    }

    /**
     * Each factory returns a new listener that reads the app id and the item when the click
     * happens, not when the listener is created, so a card rebound to another issue acts on the
     * current one.
     */
    protected OnClickListener getOnReadClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().readIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    protected OnClickListener getOnSubscribeClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().subscribe(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    protected OnClickListener getOnDownloadClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions()
                        .downloadIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    protected OnClickListener getOnDeleteClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().deleteIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    protected OnClickListener getOnInterruptClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves three states: onIssueStateChanged labels it interrupt
                // (READABLE), cancel (DOWNLOADING) or resume (INCOMPLETE). Only INCOMPLETE
                // resumes; every other state interrupts. Unlike the other listeners, it passes the
                // clicked button rather than the card to the actions.
                if (getCurrentState().equals(IssueState.INCOMPLETE)) {
                    getActions().resumeDownload(v, getCatalogKey().getAppId(), getItem());
                } else {
                    getActions().interruptDownload(v, getCatalogKey().getAppId(), getItem());
                }
            }
        };
    }

    protected OnClickListener getOnSummaryClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().showSummary(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    protected OnClickListener getOnPreviewClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().previewIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    protected OnClickListener getOnPurchaseClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActions().purchaseIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
            }
        };
    }

    @Override
    protected void populateLayout() {

        magazineName.setText(getItem().getMagazineName());
        label.setText(getItem().getLabel());
        teaser.setText(getItem().getTeaser());

        // Without a price, or in MANAGED state, the button shows only this label; otherwise it
        // shows the label, two spaces and the price, e.g. "Buy" and "1.99" give "Buy  1.99".
        final String res = context.getResources().getString(R.string.purchase_button);

        // purchase buttons
        if (getPrice() != null) {
            if (getCurrentState() == IssueState.MANAGED) {
                purchaseButton.setText(res);
            } else {
                purchaseButton.setText(res + "  " + getPrice());
            }
        } else {
            purchaseButton.setText(res);
        }

        //summary button

        if (mApplication.getVPConfiguration().isSummaryEnabled()) {
            if (getItem().hasSummary()) {
                summaryButton.setVisibility(View.VISIBLE);
            } else {
                summaryButton.setVisibility(View.GONE);
            }
        }

        //imageView
        cover.setImageResource(R.drawable.issue_placeholder);

        //image load Param
        final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        //image Lloader
        imageLoader.displayImage(getItem().getCoverUrl(), cover, options);

        //buttons
        refreshItemState();

        //progressbar
        restoreDownloadProgress();
    }

    /**
     * Renews download progressbar
     */
    public void restoreDownloadProgress() {
        // Progress comes from the catalog's persisted IssueData for this item, so a recreated card
        // resumes showing the saved position. With no record, or a total length of zero, it falls
        // back to indeterminate.
        final IssueData persistedData = mCatalogManager.getCatalog().getIssueData(getItem().getId());

        if (persistedData != null) {
            if (persistedData.totalLength != 0) {
                log.info("Restoring download progress...");
                log.info("downloaded bytes:" + persistedData.downloadedBytes + " of "
                        + persistedData.totalLength);
                log.info("pages downloaded bytes:" + persistedData.pagesDownloadedBytes + " of "
                        + persistedData.pagesLength);
                // Issue bytes and page bytes both count toward totalLength, e.g. 300 + 200 of 1000
                // gives 500 * 100 / 1000 = 50. The 100L makes the product long arithmetic, and the
                // zero check above guards the division.
                final int progressPercentage = (int) ((persistedData.downloadedBytes + persistedData.pagesDownloadedBytes)
                        * 100L / persistedData.totalLength);

                log.info("percentage:" + progressPercentage);
                setProgress(progressPercentage);
            } else {
                setProgressIndeterminate();
            }
        } else {
            setProgressIndeterminate();
        }
    }

    @Override
    protected void onIssueStateChanged(IssueState state) {
        // Each case sets the visibility of every action button except summary, plus the overlay,
        // bar and text, so the result does not depend on the previous state. A state with no case
        // leaves them as they were before the overrides below.
        switch (state) {
         /*
          * Если выпуск еще не покупался
		  */case NOT_PURCHASED:
            // Nothing is owned yet, so only purchase, subscribe and, if one exists, preview are
            // offered.
            readButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            if (hasPreview()) {

                previewButton.setVisibility(View.VISIBLE);
            } else {
                previewButton.setVisibility(View.GONE);
            }
            purchaseButton.setVisibility(View.VISIBLE);
            subscribeButton.setVisibility(View.VISIBLE);

            overlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            interruptButton.setVisibility(View.GONE);
            break;

          case MANAGED: {
            final Resources res = getResources();
            readButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            // MANAGED visibility is driven by boolean resources, so it can differ per resource
            // configuration without code changes.
            if (hasPreview() && res.getBoolean(R.bool.state_managed_preview_button_visible)) {
                previewButton.setVisibility(View.VISIBLE);
            } else {
                previewButton.setVisibility(View.GONE);
            }
            if (res.getBoolean(R.bool.state_managed_purchase_button_visible)) {
                purchaseButton.setVisibility(View.VISIBLE);
            } else {
                purchaseButton.setVisibility(View.GONE);
            }
            if (res.getBoolean(R.bool.state_managed_subscribe_button_visible)) {
                subscribeButton.setVisibility(View.VISIBLE);
            } else {
                subscribeButton.setVisibility(View.GONE);
            }
            overlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            interruptButton.setVisibility(View.GONE);
            break;
          }
          case PURCHASED:
            // PURCHASED and FREE share one layout: only the download button is visible and the
            // progress overlay is hidden.
            purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            readButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            interruptButton.setVisibility(View.GONE);
            break;

          case FREE:
            purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            readButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            interruptButton.setVisibility(View.GONE);
            break;

		  /*
		   * Обработка процесса удаления выпуска
		   */case DELETING:
            purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
            readButton.setVisibility(View.VISIBLE);
            readButton.setEnabled(false);
            readButton.setText(BUTTON_READ_RES);
            overlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            interruptButton.setVisibility(View.GONE);
            // Stored progress is not restored here; the bar spins for the whole deletion.
            setProgressIndeterminate();
            break;

          /*
		   * Обработка загруженных и обновленных выпусков
		   */case DOWNLOADED:
		  case NEED_UPDATE:
            // These cases must re-enable read and delete, because DELETING, READABLE and
            // DOWNLOADING disable them and the widgets keep that setting.
            purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(true);
            readButton.setVisibility(View.VISIBLE);
            readButton.setEnabled(true);
            readButton.setText(BUTTON_READ_RES);
            overlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            interruptButton.setVisibility(View.GONE);
            break;

           /*
		   * Доступные для чтения выпуски. (Сопровождает загрузку выпуска )
		   */case READABLE:
            // The issue can be read while it is still downloading: read is enabled with the
            // can-read label, delete is disabled, and the interrupt button is shown.
            purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
            readButton.setVisibility(View.VISIBLE);
            readButton.setEnabled(true);
            readButton.setText(BUTTON_CAN_READ_RES);
            overlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            interruptButton.setVisibility(View.VISIBLE);
            interruptButton.setText(BUTTON_INTERRUPT_RES);
            // update progress immediately
            restoreDownloadProgress();
            break;

           /*
		   * Обработка загрузки выпусков
		   */case DOWNLOADING:
            // Reading is blocked until the download progresses: the read button is disabled and
            // shows the downloading label, and the interrupt button acts as cancel.
            purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
            readButton.setVisibility(View.VISIBLE);
            readButton.setEnabled(false);
            readButton.setText(BUTTON_DOWNLOADING_RES);
            overlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            interruptButton.setVisibility(View.VISIBLE);
            interruptButton.setText(BUTTON_CANCEL_RES);
            // update progress immediately
            restoreDownloadProgress();
            break;

          /*
           Обработка незавершенных выпусков
		 */case INCOMPLETE:
             // A stopped, unfinished download: read and delete are both enabled, and the interrupt
             // button becomes resume.
             purchaseButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(true);
            readButton.setVisibility(View.VISIBLE);
            readButton.setEnabled(true);
            readButton.setText(BUTTON_CAN_READ_RES);
            overlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            interruptButton.setVisibility(View.VISIBLE);
            interruptButton.setText(BUTTON_RESUME_RES);
            // update progress immediately
            restoreDownloadProgress();
            break;
    }
        //enabling, disabling
    if (!mPurchasingEnabled || !mSubscriptionEnabled) {
        subscribeButton.setVisibility(View.GONE);
    }
    // With preview always enabled, the preview button follows hasPreview in every state except
    // DOWNLOADING and replaces the choice made by the case, e.g. a DOWNLOADED issue that has a
    // preview shows the button.
    if (mPreviewAlwaysEnabled) {
        if (hasPreview()) {
            if (state != IssueState.DOWNLOADING) {
                previewButton.setVisibility(View.VISIBLE);
            } else {
                previewButton.setVisibility(View.GONE);
            }
        } else {
            previewButton.setVisibility(View.GONE);
        }

    }
    // Uses the flag cached by init, and the rule is the same as in populateLayout.
    if(mSummaryEnabled){
        if(getItem().hasSummary()){
            summaryButton.setVisibility(View.VISIBLE);
        }else{
            summaryButton.setVisibility(View.GONE);
        }
    }



    }

    @Override
    public void lockButtons() {
        // Turns off clicks on the cover and the action buttons. The interrupt button is not
        // included, so it still responds while locked. unlockButtons sets all of them clickable
        // again, including any the layout had made non-clickable.
        log.info("lockButtons()");
        cover.setClickable(false);
        summaryButton.setClickable(false);
        previewButton.setClickable(false);
        purchaseButton.setClickable(false);
        subscribeButton.setClickable(false);
        downloadButton.setClickable(false);
        readButton.setClickable(false);
        deleteButton.setClickable(false);
    }

    @Override
    public void unlockButtons() {
        log.info("unlockButtons()");
        cover.setClickable(true);
        summaryButton.setClickable(true);
        previewButton.setClickable(true);
        purchaseButton.setClickable(true);
        subscribeButton.setClickable(true);
        downloadButton.setClickable(true);
        readButton.setClickable(true);
        deleteButton.setClickable(true);
    }

    /**
     * Switches the progress bar to indeterminate mode and clears the progress text.
     */
    public void setProgressIndeterminate() {
        // Runs directly on the calling thread, unlike setProgress, so callers must already be on
        // the UI thread; the bar's numeric value is left unchanged.
        log.info("refresh progresss indeterminate");
        progressBar.setIndeterminate(true);
        progressText.setText("");
    }

    public void setProgress(final int progress) {
        // Posted to the view's message queue, so callers may be on any thread; the queue check
        // happens when the runnable runs, not at call time.
        post(new Runnable() {
            @Override
            public void run() {
                log.info("refresh progress: " + progress);
                final boolean indeterminate = IssueDownloadReferee.getInstance()
                        .isInQueue(getItem().getId());
                log.info("setProgress indeterminate: " + indeterminate);
                // While the item still waits in the download queue, the bar spins and keeps its
                // old value, yet the text still shows the new percentage, e.g. "40%".
                progressBar.setIndeterminate(indeterminate);

                if (!indeterminate) {
                    progressBar.setProgress(progress);
                }
                progressText.setText(progress + "%");
            }
        });
    }

}
