package com.selsaria.viewerplus.ui.extras.gallery;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.ui.extras.VPExtraInPlaceView;

/**
 * In-place gallery: the images of the area's extra, swiped inside the area, with an "n/N"
 * counter in the bottom right corner that grows with the reader zoom.
 */
public class VPPhotoGalleryView extends VPExtraInPlaceView {

    private static final float COUNTER_TEXT_SIZE_DP = 10;

    public IArea mArea;

    private final ViewPager mPager;
    private final TextView mCounter;
    private final VPPhotoGalleryAdapter mAdapter;

    public VPPhotoGalleryView(Context context, IArea area) {
        super(context);
        mArea = area;
        setmArea(area);

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        IExtra extra = issue.getExtraForPageIdAndAreaId(issue.getCatalogItem().getId(), area.getPageId(), area.getAreaId());
        mAdapter = new VPPhotoGalleryAdapter(context, extra);

        mPager = new ViewPager(context);
        mPager.setAdapter(mAdapter);
        // The pager is added before the counter, so the counter draws on top of the images.
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mCounter = new TextView(context);
        mCounter.setTextColor(Color.WHITE);
        // The dark shadow keeps the white digits readable over light images.
        mCounter.setShadowLayer(2, 1, 1, Color.BLACK);
        mCounter.setGravity(Gravity.CENTER);
        LayoutParams counterParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        counterParams.addRule(ALIGN_PARENT_RIGHT);
        counterParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mCounter, counterParams);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCounter(position);
            }
        });
        // onPageSelected is not called for the initial page, so the counter is set once here.
        updateCounter(0);
        // This applies the unzoomed size and padding until the reader passes its own factor.
        setScaleFactor(1f);
    }

    /**
     * Until the finger lifts, the reader is kept from taking the swipe, as ExtraButton does, so that
     * it moves the gallery and not the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A ViewGroup clears this request at the start of each gesture, so it is made again on
        // every event until the finger lifts.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The area grows with the reader zoom, so the counter text follows the same factor.
     */
    public void setScaleFactor(float scaleFactor) {
        // For example, the text is 10 dp at factor 1 and 20 dp at factor 2.
        mCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTER_TEXT_SIZE_DP * scaleFactor);
        // This is 4 dp scaled the same way. For example, factor 2 at density 1.5 gives 12 px.
        int padding = (int) (4 * scaleFactor * getResources().getDisplayMetrics().density);
        mCounter.setPadding(padding, padding, padding, padding);
    }

    private void updateCounter(int position) {
        int count = mAdapter.getCount();
        // The counter is blank with fewer than two images. Positions are zero-based, so page 0 of
        // 3 shows "1/3".
        mCounter.setText(count > 1 ? (position + 1) + "/" + count : "");
    }
}
