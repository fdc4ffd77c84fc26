package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and wraps them into a new row when the next child does not fit
 * in the width. Each child's {@link LayoutParams} gives the space after it in its row and below
 * its row.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An unspecified width never wraps, so every child goes in one row.
        boolean wrap = widthMode != MeasureSpec.UNSPECIFIED;

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowSpacing = 0;
        int maxWidth = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Gone children take no space, and onLayout skips them too, so their old x and y are
            // never used.
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Children are measured against the parent's specs minus padding, so a MATCH_PARENT
            // child fills the row.
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Starts a new row when this child overflows, unless it is the first of its row.
            if (wrap && x > 0 && x + childWidth > availableWidth) {
                // Example: widths 100 with spacing 10 and 250 available: children start at 0 and
                // 110; the third would end at 320, so it wraps to a new row.
                y += rowHeight + rowSpacing;
                x = 0;
                rowHeight = 0;
                rowSpacing = 0;
            }
            // Positions are kept in the params for onLayout, which only places children at what
            // the last measure computed.
            lp.x = x;
            lp.y = y;
            // The trailing spacing of a row is left out of the width.
            maxWidth = Math.max(maxWidth, x + childWidth);
            x += childWidth + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
            rowSpacing = Math.max(rowSpacing, lp.verticalSpacing);
        }
        // The last row's verticalSpacing is not added to the height.
        int totalHeight = y + rowHeight;

        // resolveSize caps the size at an AT_MOST limit and uses an EXACTLY size as given.
        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.x;
            int top = getPaddingTop() + lp.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params are converted by generateLayoutParams(p); without this, the casts in
        // onMeasure and onLayout would fail.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap-content and no spacing.
        return new LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are kept; both spacings start at 0.
        LayoutParams lp = new LayoutParams(0, 0);
        lp.width = p.width;
        lp.height = p.height;
        return lp;
    }

    /**
     * Wrap-content size plus the space left after the child in its row (horizontalSpacing) and
     * below its row (verticalSpacing, the largest of the row's children counts).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int horizontalSpacing;
        public int verticalSpacing;

        /** Position inside the padding, computed by onMeasure. */
        int x;
        int y;

        public LayoutParams(int hSpacing, int vSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = hSpacing;
            this.verticalSpacing = vSpacing;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            // Only width and height are read from the attributes; both spacings stay 0.
            super(context, attrs);
        }
    }
}
