/*
 * Shows the summary screen of one issue. onCreate reads the issue id and app id from the intent
 * extras, falling back to the catalog manager's current app id, and then calls init. init loads
 * the issue from the catalog, fills the list through a SummaryAdapter, shows the cover and names,
 * and starts a background blur of the cover. The blurEffectTask field is shared by
 * applyBlurEffect, which cancels or replaces it, and by the task's onPostExecute, which fades the
 * cover container from oldBackground to the new blurred bitmap.
 */
package com.selsaria.viewerplus.ui.summary;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

/**
 * Shows the sections and articles of an issue.
 */
public class SummaryActivity extends VPActivity implements VPTrackerSectionInterface {

    private static final Logger log = LoggerFactory
            .getLogger(SummaryActivity.class);
    public static final String ITEM = "item";
    public static final String APP_ID = "appId";

    private ICatalogItem item;
    private String appId;
    /**
     * The drawable most recently set as the container background, so the next blur result fades
     * from it; it stays null until the first result arrives.
     */
    private Drawable oldBackground;

    /**
     * Stays -1 when the ITEM extra is absent, and that value is passed unchanged to getIssue.
     */
    private long issueId = -1;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private ListView content;

    private View summaryCoverContainer;
    private AsyncTask<String, Void, Bitmap> blurEffectTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = this.getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The intent must carry extras, because getExtras() is dereferenced directly; the ITEM key
        // holds the issue id as a long, not an object.
        this.issueId = this.getIntent().getExtras().getLong(ITEM, -1);
        this.appId = this.getIntent().getExtras().getString(APP_ID);
        
        // The APP_ID extra is optional; without it the issue is looked up under the catalog
        // manager's current app id.
        if(this.appId == null)
            this.appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();

        this.init();
    }

    @Override
    public void onResume() {
        super.onResume();

        log.info("onResume");
        // Runs on every resume and uses the item loaded in init, so onCreate must have completed
        // first.
        VPApplication
                .getInstance()
                .getVPTracker2()
                .trackAppSectionOpen(VPAppSection.SUMMARY, this.item);
    }

    @Override
    public void onPause() {
        super.onPause();

        log.info("onPause");

    }

    private void init() {

        // The content view must be set before any findViewById below; a second call from
        // onConfigurationChanged replaces every view and the adapter.
        this.setContentView(R.layout.activity_summary);
        this.item = VPApplication.getInstance().getCatalogManager()
                .getCatalog().getIssue(this.appId, this.issueId, true);

        this.summaryCoverContainer = this
                .findViewById(R.id.summary_cover_container);

        this.content = (ListView) this.findViewById(R.id.summary_content);
        final SummaryAdapter adapter = new SummaryAdapter(this, this.item);
        this.content.setAdapter(adapter);

        final ImageView cover = (ImageView) this.findViewById(R.id.summary_cover);
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4 and has no alpha channel,
        // which halves cover memory.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        this.imageLoader.displayImage(this.item.getCoverSmallUrl(), cover,
                options);
        // The blur source is the same small cover URL that the ImageView shows.
        this.applyBlurEffect(this, this.item.getCoverSmallUrl());

        final TextView issueTitle = (TextView) this
                .findViewById(R.id.summary_magazine_name);
        issueTitle.setText(this.item.getMagazineName());
        final TextView issueLabel = (TextView) this
                .findViewById(R.id.summary_magazine_label);
        issueLabel.setText(this.item.getLabel());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding runs the whole of init again, so the issue is reloaded and a new blur task is
        // started.
        this.init();
    }

    public void close(final View v) {
        this.finish();
    }

    @Override
    public VPAppSection getSectionName() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;

        // Up navigation closes the screen and reports the event as consumed; any other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * A fresh task is built for each blur, because an AsyncTask instance can be executed only
     * once.
     */
    private AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context context) {

        final AsyncTask<String, Void, Bitmap> blurEffectTask = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(final String... params) {
                VPApplication.getInstance().getImageCache();
                // params[0] is the cover URL passed to executeOnExecutor in applyBlurEffect.
                final Bitmap bmp = VPApplication.getInstance().getImageCache()
                        .getBlurImage(params[0]);

                return bmp;
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(final Bitmap result) {

                // On the first result there is no previous background, so the fade starts from the
                // transparent resource.
                if (SummaryActivity.this.oldBackground == null) {
                    SummaryActivity.this.oldBackground = SummaryActivity.this
                            .getResources().getDrawable(
                                    R.drawable.transparent_bg_resource);
                }
                final Drawable background = new BitmapDrawable(
                        SummaryActivity.this.getResources(), result);

                // A TransitionDrawable fades layer 0 out and layer 1 in, so this goes from the old
                // background to the blurred cover.
                final Drawable[] layers = new Drawable[2];
                layers[0] = SummaryActivity.this.oldBackground;
                layers[1] = background;

                final TransitionDrawable transitionBackground = new TransitionDrawable(
                        layers);

                // setBackgroundDrawable is tried first and setBackground only if it throws; a
                // second failure is swallowed and the transition is still started.
                try {
                    SummaryActivity.this.summaryCoverContainer
                            .setBackgroundDrawable(transitionBackground);
                }
                catch (final Exception e) {
                    try {
                        SummaryActivity.this.summaryCoverContainer
                                .setBackground(transitionBackground); // API
                                                                     // level 16
                                                                     // 大於的方法
                    }
                    catch (final Exception e2) {

                    }
                }

                // 300 is the fade duration in milliseconds.
                transitionBackground.startTransition(300);
                // Storing the new bitmap drawable lets the next blur fade from it, not from the
                // transparent resource.
                SummaryActivity.this.oldBackground = background;
            }

        };

        return blurEffectTask;
    }

    private void applyBlurEffect(final Context context, final String coverUrl) {

        // Nothing runs unless the configuration enables the kiosk blur effect.
        if (VPApplication.getInstance().getVPConfiguration()
                .isKioskBlurEffectEnabled()) {

            // No task yet, or a cancelled or finished task, gets a new one; the last branch is
            // reached only while the task is pending or running, so that task is cancelled with
            // interruption before being replaced.
            if (this.blurEffectTask == null) {
                this.blurEffectTask = this.getNewBlurTask(context);
            }
            else if (this.blurEffectTask.isCancelled()
                    || this.blurEffectTask.getStatus().equals(
                            AsyncTask.Status.FINISHED)) {
                this.blurEffectTask = this.getNewBlurTask(context);
            }
            else if (!this.blurEffectTask.isCancelled()
                    || !this.blurEffectTask.getStatus().equals(
                            AsyncTask.Status.FINISHED)) {
                this.blurEffectTask.cancel(true);
                this.blurEffectTask = this.getNewBlurTask(context);
            }

            // The thread pool executor lets this task run alongside other AsyncTasks rather than
            // queue behind them on the default serial executor.
            this.blurEffectTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
        }
    }

}
