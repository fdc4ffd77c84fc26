/*
 * Turns each adapter item into a child view and lays the children side by side from the left
 * padding, scrolling them horizontally under the finger. Children are rebuilt from the adapter
 * only when mDataChanged is set; onMeasure or onLayout does this, and they are called from the
 * adapter observer, setAdapter and reset. onLayout derives mMaxScroll, which bounds both drags in
 * onScroll and flings run by the OverScroller and advanced in computeScroll. All touches go to the
 * GestureDetector, and a tap is mapped to a child index, which equals the adapter position.
 * mSelectedIndex is kept apart from the children and re-applied to them each time they are
 * rebuilt.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontally scrolling strip of adapter views, used as a tab bar. A drag or fling scrolls it;
 * a tap on a child selects it (when item selection is allowed) and fires onItemSelected.
 * setSelection fires onItemSelected too, but only when the selection changes, so a listener may
 * call setSelection with the position it receives.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** -1 when nothing is selected; may be set before an adapter exists. */
    private int mSelectedIndex = -1;
    /**
     * Controls only whether a child shows its selected state and whether a tap changes
     * mSelectedIndex; taps fire onItemSelected either way.
     */
    private boolean mAllowItemSelection = false;
    private boolean mForceChildrenHeightToFillParent = false;

    /** Children are rebuilt from the adapter at the next measure. */
    private boolean mDataChanged = true;
    /**
     * Set in onLayout to content width plus right padding minus view width, never below 0. For
     * example, children 100, 150 and 200 wide with 10 padding each side in a 300 wide view end at
     * x = 460, so 460 + 10 - 300 = 170.
     */
    private int mMaxScroll = 0;

    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;

    /**
     * Change and invalidation only mark the children for rebuilding; the next measure or layout
     * pass rebuilds them.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling, so touching the strip halts it where it is.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    // Once a drag starts, the parent may no longer take the rest of the gesture,
                    // so the drag stays with the strip inside a scrolling container.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the current x, so moving the finger left gives
                // a positive value and raises scrollX. The result is clamped to 0..mMaxScroll.
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because the content moves opposite to the finger. The
                // fling is bounded to 0..mMaxScroll, and the posted frame calls computeScroll,
                // which moves the strip.
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScroll, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adds the scroll offset, since child bounds are in unscrolled content space. With
                // left padding 10 and child widths 100, 150, 200, a tap at x = 50 with scrollX 170
                // becomes 220, which falls in child 1 (110..260).
                int position = getPositionAt((int) e.getX() + getScrollX(), (int) e.getY() + getScrollY());
                if (position >= 0) {
                    if (mAllowItemSelection) {
                        mSelectedIndex = position;
                        updateSelectedState();
                    }
                    // Unlike setSelection, this fires on every tap, including a tap on the already
                    // selected item.
                    fireOnItemSelected(position);
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Keeps the current selection index, so a selection made before the adapter is shown on it.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter's changes no longer rebuild this view.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // Child index equals adapter position because populateChildren adds one child per item in
        // order. The result is null before the children are built.
        return mSelectedIndex >= 0 && mSelectedIndex < getChildCount() ? getChildAt(mSelectedIndex) : null;
    }

    /**
     * Selects the position and, when it changed, fires onItemSelected. -1 clears the selection
     * without a callback; a position past the adapter's items is ignored.
     */
    @Override
    public void setSelection(int position) {
        // With no adapter, any position from -1 up is stored and then shown once an adapter is
        // set. With 3 items, 3 and -2 are both ignored.
        if (position < -1 || (mAdapter != null && position >= mAdapter.getCount())) {
            return;
        }
        if (position == mSelectedIndex) {
            return;
        }
        mSelectedIndex = position;
        updateSelectedState();
        if (position >= 0) {
            fireOnItemSelected(position);
        }
    }

    public int getSelectedItemIndex() {
        return mSelectedIndex;
    }

    /**
     * When true the selected child is shown in its selected state.
     */
    public void setAllowItemSelection(boolean allow) {
        mAllowItemSelection = allow;
        // Re-applies the selected state to the existing children at once.
        updateSelectedState();
    }

    /**
     * When true every child takes the full height inside the padding.
     */
    public void setForceChildreHeightToFillParent(boolean force) {
        mForceChildrenHeightToFillParent = force;
        requestLayout();
    }

    /**
     * Rebuilds the children and scrolls back to the start, keeping the selection; used after a
     * size change.
     */
    public void reset() {
        // Stops a fling first, so that computeScroll does not move the strip away from 0 again.
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    private void fireOnItemSelected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            // Without an adapter the position is used as the id. The view is null when no child
            // exists yet for that position, for example when the selection is made before layout.
            long id = mAdapter != null ? mAdapter.getItemId(position) : position;
            listener.onItemSelected(this, position < getChildCount() ? getChildAt(position) : null, position, id);
        }
    }

    private void updateSelectedState() {
        for (int i = 0; i < getChildCount(); i++) {
            // Clears every other child, so at most one child shows as selected.
            getChildAt(i).setSelected(mAllowItemSelection && i == mSelectedIndex);
        }
    }

    private int getPositionAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Right and bottom edges are exclusive, so a point on the border between two children
            // belongs to the right one.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private int clampScroll(int x) {
        // With mMaxScroll 170, a value of 200 becomes 170 and -5 becomes 0.
        return Math.max(0, Math.min(x, mMaxScroll));
    }

    private void populateChildren() {
        // Every child is created anew from getView with no view to reuse.
        removeAllViewsInLayout();
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            }
            // The call is made with layout requests suppressed, so adding children during measure
            // or layout does not schedule another layout pass.
            addViewInLayout(child, -1, lp, true);
        }
        mDataChanged = false;
        // The new children have no selected state until this runs.
        updateSelectedState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            populateChildren();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int contentWidth = 0;
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Children without a fixed width take their natural width, so the total may exceed the
            // view's width; scrolling covers the excess.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        // An exact height is taken as given; otherwise the height is the tallest child plus
        // padding, capped by an AT_MOST limit.
        int height = heightMode == MeasureSpec.EXACTLY
                ? heightSize
                : resolveSize(maxChildHeight + verticalPadding, heightMeasureSpec);

        if (mForceChildrenHeightToFillParent) {
            // Each child keeps its measured width and gets the inner height, for example 48 - (4 +
            // 4) = 40.
            int childHeight = Math.max(0, height - verticalPadding);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
        }

        // Under an AT_MOST width the view can be narrower than its content; that gap is what makes
        // mMaxScroll positive.
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDataChanged) {
            // Handles a data change that arrives after measure. The new children are measured at
            // the current size so they have sizes before they are placed.
            populateChildren();
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        // Children are placed end to end with no gaps, all at the top padding.
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mMaxScroll = Math.max(0, x + getPaddingRight() - (right - left));
        // When the content shrinks, the scroll is pulled back so no empty space shows past the
        // last child.
        if (getScrollX() > mMaxScroll) {
            scrollTo(mMaxScroll, 0);
        }
    }

    @Override
    public void computeScroll() {
        // Returns true while a fling runs; each frame moves the strip and posts the next frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(clampScroll(mScroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    /**
     * The strip handles every touch itself; its children only display the tabs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // A disabled strip reports the event as not handled.
            return false;
        }
        mGestureDetector.onTouchEvent(ev);
        // The children never get touches, and every gesture is claimed here through ACTION_UP,
        // whatever the detector did with the event.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the fling so no animation frames are requested after detachment.
        mScroller.forceFinished(true);
        super.onDetachedFromWindow();
    }
}
