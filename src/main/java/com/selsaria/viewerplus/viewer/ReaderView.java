package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One spread of the reader: one page, or a left and a right page side by side. Either page may
 * be null.
 * <p>
 * Measured without constraints it takes the pages' own sizes side by side; measured exactly, the
 * pages are scaled together to the given size and laid out from the left edge.
 */
public class ReaderView extends ViewGroup {

    /** The reader holding this view; the pages read its zoom while measuring. */
    Reader reader;
    /**
     * Either may be null; every method here checks.
     */
    PageView pageViewLeft;
    PageView pageViewRight;

    public ReaderView(Context context, Reader reader, PageView pageViewLeft, PageView pageViewRight) {
        super(context);
        this.reader = reader;
        this.pageViewLeft = pageViewLeft;
        this.pageViewRight = pageViewRight;
        if (pageViewLeft != null) {
            addView(pageViewLeft);
        }
        if (pageViewRight != null) {
            addView(pageViewRight);
        }
    }

    public PageView getPageViewLeft() {
        return pageViewLeft;
    }

    public PageView getPageViewRight() {
        return pageViewRight;
    }

    public void addHq() {
        if (pageViewLeft != null) {
            pageViewLeft.addHq();
        }
        if (pageViewRight != null) {
            pageViewRight.addHq();
        }
    }

    public void removeHq() {
        if (pageViewLeft != null) {
            pageViewLeft.removeHq();
        }
        if (pageViewRight != null) {
            pageViewRight.removeHq();
        }
    }

    public void releaseResources() {
        if (pageViewLeft != null) {
            pageViewLeft.releaseResources();
        }
        if (pageViewRight != null) {
            pageViewRight.releaseResources();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Natural size: the pages side by side at their own size.
        int naturalWidth = 0;
        int naturalHeight = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            // UNSPECIFIED lets each page report its own size.
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            naturalWidth += child.getMeasuredWidth();
            naturalHeight = Math.max(naturalHeight, child.getMeasuredHeight());
        }

        // Falls back to the natural size unless both sides are exact; a zero natural size would
        // divide by zero below.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                || naturalWidth == 0 || naturalHeight == 0) {
            setMeasuredDimension(naturalWidth, naturalHeight);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Scaled per axis, so pages stretch when the ratios differ. Two 600x800 pages (natural
        // 1200x800) measured at exactly 1000x1000 become 500x1000 each.
        float scaleX = (float) width / naturalWidth;
        float scaleY = (float) height / naturalHeight;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            // Truncation can leave the spread a pixel or so narrower than width.
            int childWidth = (int) (child.getMeasuredWidth() * scaleX);
            int childHeight = (int) (child.getMeasuredHeight() * scaleY);
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Side by side from the left edge, each page centred vertically.
        int height = b - t;
        int x = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            // A child taller than the view gets a negative top and overhangs evenly above and
            // below.
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
