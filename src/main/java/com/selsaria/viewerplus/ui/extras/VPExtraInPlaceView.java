/*
 * A RelativeLayout container that holds an IArea and an optional close button pinned to its
 * top-right corner. init, shared by all three constructors, creates the button hidden;
 * setCloseButtonEnabled shows it and raises it above any other children. A tap on the button is
 * passed to the registered OnCloseButtonClickListener with this view as the argument. onMeasure
 * reports only the sizes the parent fixes exactly.
 */
package com.selsaria.viewerplus.ui.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;

public class VPExtraInPlaceView extends RelativeLayout {

    private final static Logger log = LoggerFactory.getLogger(VPPhotoGalleryView.class);

    IArea mArea;

    ImageButton mCloseButton;

    OnCloseButtonClickListener mOnCloseButtonClickListener;

    public VPExtraInPlaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VPExtraInPlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VPExtraInPlaceView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        // The button is built in code and added as the first child, so children added later draw
        // over it until bringToFront in setCloseButtonEnabled moves it to the top.
        mCloseButton = new ImageButton(context);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClickListener");
                onCloseButtonClick();
            }
        });

        mCloseButton.setImageResource(R.drawable.icon_extra_small_video);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);

        mCloseButton.setLayoutParams(params);
        // Starts hidden; GONE also takes no layout space, so the button does not affect the layout
        // until it is enabled.
        mCloseButton.setVisibility(GONE);
        addView(mCloseButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure still runs first so the children get measured for layout; only this
        // view's own reported size is replaced below. For example, width EXACTLY 300 with height
        // AT_MOST 500 yields a measured size of 300 x 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;

        // only exact specs give a size, everything else measures as 0
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (wSpecMode) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }

        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (hSpecMode) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }

        log.debug("setMeasuredDimension: %d %d", width, height);
        setMeasuredDimension(width, height);
    }

    public void setCloseButtonEnabled(boolean enabled) {
        if(enabled) {
            mCloseButton.setVisibility(VISIBLE);
            // Needed on every enable because children added after init would otherwise cover the
            // button.
            mCloseButton.bringToFront();
        }
        else {
            mCloseButton.setVisibility(GONE);
        }
    }

    private void onCloseButtonClick() {
        // A click with no listener set is dropped without effect.
        if(mOnCloseButtonClickListener != null) {
            mOnCloseButtonClickListener.onCloseButtonClick(this);
        }
    }

    public void setOnCloseButtonClickListener(OnCloseButtonClickListener onCloseButtonClickListener) {
        mOnCloseButtonClickListener = onCloseButtonClickListener;
    }

    public static interface OnCloseButtonClickListener {
        public void onCloseButtonClick(View inPlaceView);
    }

    /**
     * Returns null until setmArea has been called.
     */
    public IArea getArea() {
        return mArea;
    }

    public void setmArea(IArea mArea) {
        this.mArea = mArea;
    }
}
