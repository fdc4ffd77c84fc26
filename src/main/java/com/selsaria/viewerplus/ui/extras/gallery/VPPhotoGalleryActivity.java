/*
 * Opens a full-screen image pager for the extra that the intent's page and area ids pick out in
 * the current issue. The extra is looked up once, handed to VPPhotoGalleryAdapter, and kept to
 * provide the fallback title. The title is set at creation and again on every page change. A view
 * of the extra is tracked only when the lookup found it.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

/**
 * Full-screen gallery of the extra at the page and area given by the extras "pageId" and
 * "areaId" of the open issue. The title shows the current image caption, or the extra title when
 * the image has none.
 */
public class VPPhotoGalleryActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(VPPhotoGalleryActivity.class);

    private IExtra mExtra;
    private VPPhotoGalleryAdapter mAdapter;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photogallery);

        // Both ids default to 0 when the extra is absent from the intent.
        long pageId = getIntent().getLongExtra("pageId", 0);
        long areaId = getIntent().getLongExtra("areaId", 0);
        log.debug("gallery for page %d area %d", pageId, areaId);

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        // The lookup may give null; the adapter is then empty and nothing is tracked.
        mExtra = issue.getExtraForPageIdAndAreaId(issue.getCatalogItem().getId(), pageId, areaId);
        mAdapter = new VPPhotoGalleryAdapter(this, mExtra);

        mTitle = (TextView) findViewById(R.id.gallery_activity_title);
        ViewPager pager = (ViewPager) findViewById(R.id.gallery_activity_pager);
        pager.setAdapter(mAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        // The page listener fires only on changes, so the first page's title is set here.
        updateTitle(0);

        findViewById(R.id.gallery_activity_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (mExtra != null) {
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(issue.getCatalogItem(), mExtra, VPTrackerInterface2.EventState.PUNCTUAL);
        }
    }

    private void updateTitle(int position) {
        String title = null;
        // With an empty gallery, position 0 is not below a count of 0, so the title falls back to
        // the extra title or stays null.
        if (position < mAdapter.getCount()) {
            title = mAdapter.getCaption(position);
        }
        // An empty caption also falls back to the extra title.
        if ((title == null || title.length() == 0) && mExtra != null) {
            title = mExtra.getTitle();
        }
        mTitle.setText(title);
    }
}
