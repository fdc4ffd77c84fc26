package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reader extends AdapterView<Adapter> because it holds (and displays)
 * a set of Views at the same time. An adapter supplies these views.
 */
public class Reader extends AdapterView<Adapter> implements GestureDetector
        .OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Runnable {
    private static final Logger log = LoggerFactory.getLogger(Reader.class);
    /**
     * Bounds for mScaleFactor under pinch zoom; onScale clamps every product into [1, 5], while a
     * double tap sets 3 directly.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;
    /**
     * Minimum movement in pixels, on either axis, before drawingTouchMove forwards a new stroke
     * point; smaller moves are ignored.
     */
    private static final float DRAWING_TOUCH_TOLERANCE = 7f;
    /**
     * Pixel gap between neighbouring children in continuous mode; in non-continuous mode both
     * views' centring margins are added to it.
     */
    private static final int GAP = 3;
    /**
     * Slack in pixels by which the scroll bounds are grown before onFling checks that the origin
     * lies inside them; a page dragged further out than this gets no fling.
     */
    private static final int FLING_MARGIN = 20;
    /**
     * Duration in milliseconds passed to Scroller.startScroll for snap-back animations.
     */
    private static final int SCROLL_SPEED = 500;
    /**
     * Children keyed by adapter index; after each onLayout it holds only the current index and its
     * neighbours, so keys need not start at zero.
     */
    private final SparseArray<View> mChildViews = new SparseArray<>(3);
    /**
     * Chooses the gap rule in onLayout: true uses the bare GAP, false also adds the centring
     * margins so neighbours sit one parent width away.
     */
    private boolean mContinuousMode = true;
    // Adapter index of the currently displayed view
    private int mCurrent = -1;
    private Adapter mAdapter;
    // ViewGroup dimensions for everything except scroll adjustments
    int mLeft;
    int mTop;
    int mRight;
    int mBottom;
    /**
     * Set by setDisplayedViewIndex to force the rebuild branch of onLayout on the next pass, and
     * cleared there.
     */
    private boolean mResetLayout;
    // X scroll over and above what is automatically centred
    private int mXScroll;
    // Y scroll over and above what is automatically centred
    private int mYScroll;
    // Scale is 1 normally, > 1 when any view is zoomed, whether current or not
    private float mScaleFactor = 1.0f;
    // Gesture detection
    private GestureDetector mGestureDetector;
    /**
     * Separate detector whose only overridden callback is onDoubleTap, so double taps are still
     * seen while mScaling keeps events from mGestureDetector.
     */
    private GestureDetector mDoubleTapDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * True between onScaleBegin and onScaleEnd; while set, mGestureDetector gets no events, so a
     * pinch does not also scroll or fling.
     */
    private boolean mScaling;
    /**
     * Set at scale begin and cleared on ACTION_UP, so onScroll and onFling stay blocked for the
     * rest of a gesture that included a pinch.
     */
    private boolean mScrollDisabled;
    private Mode mMode = Mode.VIEWING;
    // Drawing
    private DrawDirection currentDirection = DrawDirection.UNKNOWN;
    /**
     * Screen position of the stroke's ACTION_DOWN; in manhattan mode it anchors the axis lock held
     * in currentDirection, which stays UNKNOWN until the finger is 40 pixels away.
     */
    private float startX;
    private float startY;
    private boolean manhattanMode = false;
    private boolean deleteMode = false;
    /**
     * Latest touch point, possibly snapped onto the locked axis before it reaches the drawing
     * helpers.
     */
    private float drawingX;
    private float drawingY;
    /**
     * Last point forwarded by drawingTouchMove, used for the tolerance check and zeroed on touch
     * up.
     */
    private float mPrevTouchX;
    private float mPrevTouchY;
    /**
     * Touch point relative to the displayed ReaderView, stored by every pageHit call;
     * drawingTouchMove reads it before calling pageHit again to recover the previous point when a
     * stroke crosses pages.
     */
    private float mReaderViewPrevX;
    private float mReaderViewPrevY;
    /**
     * PageView that received the last stroke point, or null; a change of page during a stroke is
     * found by comparing against it.
     */
    private PageView mPrevPageDrawing = null;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP in viewing mode; while true, onLayout skips
     * horizontal snapping and run() does not settle.
     */
    private boolean mUserInteracting;  // Whether the user is interacting
    /**
     * Scroller position already applied by run(); each frame adds only the difference from this
     * value, so it is reset to 0 whenever a fling or startScroll begins at 0.
     */
    private int mScrollerLastX;
    private int mScrollerLastY;
    private Scroller mScroller;

    public Reader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Reader(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both constructors call this, so the Scroller and all three detectors exist before any touch
     * reaches onInterceptTouchEvent or onDown.
     */
    private void init(Context context) {
        log.debug("init");
        mScroller = new Scroller(context);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, this);
        mDoubleTapDetector = new GestureDetector(context, new GestureDetector
                .SimpleOnGestureListener() {
            // Double tap toggles between scale 1 and a fixed 3x zoom centred on the tapped point.
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                log.debug("onDoubleTap at " + event.getX() + ", " + event.getY());
                // Already zoomed: calling measure re-runs onMeasure, so every child is re-measured
                // by measureChild at scale 1; the child is put at the origin and requestLayout
                // lets onLayout place it with its new size.
                if (mScaleFactor > 1f) {
                    View v = mChildViews.get(mCurrent);
                    Rect r = getScrollBounds(v);
                    log.debug("SCROLLBOUNDS: " + r.toShortString());
                    Point c = getCorrection(r);
                    log.debug("CORRECTION: " + c.toString());
                    mScaleFactor = 1.0f;
                    measure((int) (getWidth() * mScaleFactor), (int) (getHeight() * mScaleFactor));
                    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                    requestLayout();
                    return super.onDoubleTap(event);
                } else {
                    // Not zoomed: zoom to 3x and lay the current child out so the tapped point,
                    // scaled about the child's origin, lands in the middle of the parent.
                    PointF tapPoint = new PointF(event.getX(), event.getY());

                    View v = mChildViews.get(mCurrent);
                    log.debug("SCROLL BOUNDS " + getScrollBounds(v).toShortString());
                    log.debug("CORRECTION  " + getCorrection(getScrollBounds(v)).toString());
                    final float scale = 3f;
                    int pw = getWidth();
                    int ph = getHeight();
                    int cw = v.getMeasuredWidth();
                    int ch = v.getMeasuredHeight();
                    log.debug("parent size: " + pw + " " + ph);
                    log.debug("child size: " + cw + " " + ch);

                    mScaleFactor = scale;
                    // Re-runs onMeasure, so v gets its 3x measured size before the new rectangle
                    // is computed from it.
                    measure((int) (getWidth() * mScaleFactor), (int) (getHeight() * mScaleFactor));

                    log.debug("child rect " + v.getLeft() + " " + v.getTop() + " " + v.getRight() +
                            " " + v.getBottom());
                    log.debug("parent rect " + getLeft() + " " + getTop() + " " + getRight() + " " +
                            getBottom());
                    log.debug("SCROLL BOUNDS " + getScrollBounds(v).toShortString());
                    log.debug("CORRECTION  " + getCorrection(getScrollBounds(v)).toString());

                    int scaledPw = (int) (getWidth() * scale);
                    int scaledPh = (int) (getHeight() * scale);
                    cw = v.getMeasuredWidth();
                    ch = v.getMeasuredHeight();
                    Point scaledTapPoint = new Point((int) (tapPoint.x * scale), (int)(tapPoint.y *
                            scale));

                    log.debug("scaled child size: " + cw + " " + ch);
                    log.debug("scaled parent size: " + scaledPw + " " + scaledPh);

                    // Place the scaled tap point in the middle of the (unscaled) parent
                    Point parentMidPoint = new Point(pw / 2, ph / 2);
                    // Example: a tap at (200, 300) in a 1080x1920 parent scales to (600, 900), so
                    // the child's top-left becomes (540 - 600, 960 - 900) = (-60, 60) before
                    // correction.
                    int chLeft = parentMidPoint.x - scaledTapPoint.x;
                    int chTop = parentMidPoint.y - scaledTapPoint.y;
                    int chRight = chLeft + cw;
                    int chBottom = chTop + ch;
                    // Continuing the example with a 3240x5760 child, x bounds are (-2100, 60) and
                    // need no change, while y bounds are (-3900, -60), so the top moves by -60 to
                    // 0 and the child covers the parent.
                    Point correction = getCorrection(getScrollBounds(chLeft, chTop, chRight,
                            chBottom));
                    chLeft += correction.x;
                    chTop += correction.y;
                    chRight += correction.x;
                    chBottom += correction.y;
                    log.debug("Correction " + correction.toString());

                    Rect chRect = new Rect(chLeft, chTop, chRight, chBottom);

                    log.debug("Set new coordinates " + chRect.toShortString());
                    // The child is placed directly here while mXScroll and mYScroll are left
                    // alone, so later layouts continue from this position.
                    v.layout(chRect.left, chRect.top, chRect.right, chRect.bottom);
                    invalidate();
                    postSettle(v);
                }
                return super.onDoubleTap(event);
            }
        });
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Drops every child without onNotInUse callbacks and without changing mCurrent, so the next
     * layout creates views from the new adapter at the same index.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mChildViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    public View getSelectedView() {
        return null;
    }

    /**
     * Selection is not supported; setDisplayedViewIndex changes the shown view.
     */
    public void setSelection(int arg0) {

    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    public View getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    /**
     * Accepts only indices inside the adapter; an out-of-range index is logged and ignored.
     * onLeaveChild is skipped when mCurrent is still -1, meaning no view was shown yet. A valid
     * index makes the next onLayout rebuild all children around it.
     */
    public void setDisplayedViewIndex(int i) {
        log.debug("setDisplayedViewIndex: " + i);
        if (0 <= i && i < mAdapter.getCount()) {
            if (mCurrent != -1) {
                onLeaveChild(mCurrent);
            }
            mCurrent = i;
            mResetLayout = true;
            requestLayout();
        } else {
            log.error("setDisplayedViewIndex out of bounds!");
        }
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        this.mMode = mode;
    }

    public void setManhattanMode(boolean mode) {
        log.debug("setManhattanMode " + mode);
        this.manhattanMode = mode;
    }

    public void setDeleteMode(boolean mode) {
        log.debug("setDeleteMode " + mode);
        this.deleteMode = mode;
    }

    public boolean isManhattanMode() {
        return manhattanMode;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Returns the page data behind the left and right PageViews of the current child; an element
     * is null when that PageView or its page is missing, and both are null with no current child.
     * The cast expects the adapter to supply ReaderView instances.
     */
    public Pair<IPage, IPage> getCurrentIPages() {
        ReaderView v = (ReaderView) mChildViews.get(mCurrent);

        log.debug("mCurrent:" + mCurrent);

        Pair<IPage, IPage> pair;

        if (v != null){
            IPage left = null;
            PageView pl = v.getPageViewLeft();
            if(pl!=null && pl.mPdfPage!=null){
                left = pl.mPdfPage.pageData;
            }

            IPage right = null;
            PageView pr = v.getPageViewRight();
            if(pr!=null && pr.mPdfPage!=null){
                right = pr.mPdfPage.pageData;
            }

            pair = new Pair<>(left, right);
        } else {
            log.warn("ReaderView is null!");
            pair = new Pair<>(null, null);
        }
        return pair;
    }

    public ReaderView getCurrentReaderView() {
        return (ReaderView)mChildViews.get(mCurrent);
    }

    /**
     * Returns every held child, in ascending adapter index order as SparseArray keeps its keys,
     * not only the displayed one.
     */
    public List<ReaderView> getCurrentReaderViews() {
        List<ReaderView> views = new ArrayList<>();
        for (int i = 0; i < mChildViews.size(); i++) {
            int key = mChildViews.keyAt(i);
            views.add((ReaderView)mChildViews.get(key));
        }

        return views;
    }

    public void setContinuousMode(boolean isContinuous) {
        mContinuousMode = isContinuous;
    }

    public boolean isContinuousMode() {
        return mContinuousMode;
    }

    /**
     * Works only when the neighbour is already a child, which onLayout ensures for indices next to
     * mCurrent; the animation scrolls until that view lies in bounds, and onLayout switches
     * mCurrent once it passes half the width.
     */
    public void moveToNext() {
        View v = mChildViews.get(mCurrent + 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    public void moveToPrevious() {
        View v = mChildViews.get(mCurrent - 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    /**
     * Empty hooks for subclasses. onChildSetup runs on every getOrCreateChild call, even for
     * existing views; onLeaveChild and onMoveToChild bracket changes of mCurrent; onSettle and
     * onUnsettle are posted, not called directly; onNotInUse precedes removal of a child;
     * onStartDraw precedes startDraw and deletePaths on a PageView.
     */
    protected void onChildSetup(int i, View v) {
    }

    protected void onMoveToChild(int i) {
    }

    protected void onLeaveChild(int i) {
    }

    protected void onSettle(View v) {
    }

    protected void onUnsettle(View v) {
    }

    protected void onNotInUse(View v) {
    }

    protected void onStartDraw(PageView pageView) {
    }

    /**
     * Stops any running fling or snap-back as soon as a finger goes down; run() then sees the
     * scroller finished and adds no more offset.
     */
    public boolean onDown(MotionEvent arg0) {
        mScroller.forceFinished(true);
        return true;
    }

    private enum DrawDirection {
        HORIZONTAL,
        VERTICAL,
        UNKNOWN
    };

    /**
     * VIEWING sends touches to the gesture detectors; DRAWING sends them to the stroke and delete
     * handlers.
     */
    public enum Mode {
        VIEWING,
        DRAWING
    };

    /**
     * Result of pageHit: a point in the unscaled coordinates of the PageView it fell on.
     */
    private static class PageHit {
        public PageHit (float x, float y, PageView pv) {
            this.x = x;
            this.y = y;
            this.pageView = pv;
        }

        float x;
        float y;
        PageView pageView;
    };

    /**
     * A horizontal fling turns the page only when the current view's edge in that direction is
     * already on screen (bounds.left >= 0 while moving left means the right edge has reached the
     * parent's right side) and the neighbour exists. Otherwise the Scroller flings within the
     * scroll bounds, starting at 0 so run() can treat its positions as deltas.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float
            velocityY) {
        if (!mScrollDisabled) {
            View v = mChildViews.get(mCurrent);
            if (v != null) {
                Rect bounds = getScrollBounds(v);
                switch (directionOfTravel(velocityX, velocityY)) {
                    case MOVING_LEFT:
                        if (bounds.left >= 0) {
                            // Fling off to next
                            View vl = mChildViews.get(mCurrent + 1);
                            if (vl != null) {
                                slideViewOntoScreen(vl);
                                return true;
                            }
                        }
                        break;
                    case MOVING_RIGHT:
                        if (bounds.right <= 0) {
                            // Fling off to previous
                            View vr = mChildViews.get(mCurrent - 1);
                            if (vr != null) {
                                slideViewOntoScreen(vr);
                                return true;
                            }
                        }
                }
                mScrollerLastX = mScrollerLastY = 0;
                // If the page has been dragged out of bounds then don't use a scroller.
                Rect expandedBounds = new Rect(bounds);
                expandedBounds.inset(-FLING_MARGIN, -FLING_MARGIN);
                if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY)
                        && expandedBounds.contains(0, 0)) {
                    mScroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds
                                    .right,
                            bounds.top, bounds.bottom);
                    post(this);
                }
            }
        }
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * distanceX is the previous minus the current position, so subtracting it moves content with
     * the finger; the sum waits until onInterceptTouchEvent's requestLayout lets onLayout apply
     * it.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mScrollDisabled) {
            mXScroll -= distanceX;
            mYScroll -= distanceY;
        }
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        log.debug("onSingleTapUp " + e.getX() + " " + e.getY());
        return false;
    }

    /**
     * Clamps the new scale into [MIN_SCALE, MAX_SCALE] and uses the ratio actually applied, so at
     * a limit factor is 1 and no offset is added. The offset keeps the content under the focus
     * fixed: with the focus 100 px into the view and factor 1.5, mXScroll gains 100 - 150 = -50.
     * Children grow on the next measure pass.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        log.debug("onScale " + detector.getScaleFactor());
        float previousScale = mScaleFactor;
        mScaleFactor = Math.min(Math.max(mScaleFactor * detector.getScaleFactor(), MIN_SCALE),
                MAX_SCALE);
        float factor = mScaleFactor / previousScale;
        View v = mChildViews.get(mCurrent);
        if (v != null) {
            int viewFocusX = (int)detector.getFocusX() - (v.getLeft() + mXScroll);
            int viewFocusY = (int)detector.getFocusY() - (v.getTop() + mYScroll);

            mXScroll += (viewFocusX - (viewFocusX * factor));
            mYScroll += (viewFocusY - (viewFocusY * factor));

            log.debug("onScale: " + viewFocusX + " " + viewFocusY + " " + mYScroll + " " +
                    mXScroll);
        }

        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        // Ignore any scroll amounts yet to be accounted for: the
        // screen is not showing the effect of them, so they can
        // only confuse the user
        mYScroll = mXScroll = 0;
        // Avoid jump at end of scaling
        mScrollDisabled = true;
        return true;
    }

    /**
     * Only when the pinch ends exactly at 1, which the MIN_SCALE clamp makes reachable, the
     * current view is unsettled and run() is posted; run then posts onSettle if the scroller is
     * idle and no finger is down.
     */
    public void onScaleEnd(ScaleGestureDetector detector) {
        log.debug("onScaleEnd");
        mScaling = false;
        // Back at normal scale: unsettle the current view
        if (mScaleFactor == 1.0f) {
            View v = mChildViews.get(mCurrent);
            postUnsettle(v);
            post(this); // to trigger layout & settling
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In DRAWING mode each event goes to the drawing helpers and no detector sees it, so the
        // view is not scrolled or zoomed while drawing. The final return false leaves the events
        // with the children.
        if (mMode == Mode.DRAWING) {
            drawingX = event.getX();
            drawingY = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    log.debug("ACTION DOWN : deleteMode=" + deleteMode +
                            " manhattanMode=" + manhattanMode);
                    // In delete mode only a down event acts, asking the touched page to delete
                    // paths at that point; moves and ups do nothing.
                    if (deleteMode) {
                        deletePathTest(drawingX, drawingY);
                    } else {
                        drawingTouchStart(drawingX, drawingY);
                        startX = drawingX;
                        startY = drawingY;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    log.debug("ACTION MOVE : deleteMode=" + deleteMode +
                            " manhattanMode=" + manhattanMode);
                    if (!deleteMode) {
                        if (manhattanMode) {
                            switch (currentDirection) {
                                case UNKNOWN:
                                    float dx = startX - drawingX;
                                    float dy = startY - drawingY;

                                    log.debug("(" + startX + "," + startY + ") (" + drawingX + "," +
                                            drawingY + ")");
                                    log.debug("dx " + dx);
                                    log.debug("dy " + dy);
                                    log.debug("dx / dy " + dx / dy);

                                    double minOffset = 40;

                                    // Not moved far enough yet to pick a direction: draw nothing
                                    if (Math.abs(dx) < minOffset && Math.abs(dy) < minOffset) {
                                        return false;
                                    }

                                    // Example: start (100, 100) and current (160, 120) give |dx| =
                                    // 60 > |dy| = 20, so the stroke locks HORIZONTAL and every
                                    // later point keeps y = 100.
                                    if (Math.abs(dx) < Math.abs(dy)) {
                                        currentDirection = DrawDirection.VERTICAL;
                                        drawingX = startX;
                                    } else {
                                        currentDirection = DrawDirection.HORIZONTAL;
                                        drawingY = startY;
                                    }
                                    break;
                                case HORIZONTAL:
                                    drawingY = startY;
                                    break;
                                case VERTICAL:
                                    drawingX = startX;
                                    break;
                            }
                            drawingTouchMove(drawingX, drawingY);
                        } else {
                            drawingTouchMove(drawingX, drawingY);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    log.debug("ACTION UP : deleteMode=" + deleteMode +
                            " manhattanMode=" + manhattanMode);
                    if (!deleteMode) {
                        if (manhattanMode) {
                            // Clears the axis lock and anchor so the next stroke picks its own
                            // direction.
                            currentDirection = DrawDirection.UNKNOWN;
                            startX = 0;
                            startY = 0;
                            drawingTouchUp(drawingX, drawingY);
                        } else {
                            drawingTouchUp(drawingX, drawingY);
                        }
                    }
                    break;
            }
        } else {
            // Scale and double-tap detectors see every event; the plain detector is skipped during
            // a pinch.
            mScaleGestureDetector.onTouchEvent(event);
            mDoubleTapDetector.onTouchEvent(event);
            if (!mScaling) {
                mGestureDetector.onTouchEvent(event);
            }
            // ACTION_DOWN marks interaction; every other action ends in requestLayout, which
            // applies pending scroll and re-measures at the current scale.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mUserInteracting = true;
            } else {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mScrollDisabled = false;
                    mUserInteracting = false;

                    View v = mChildViews.get(mCurrent);
                    if (v != null) {
                        // Checked twice: if the detector started no fling, the view is animated
                        // back into bounds; if that needed no animation either, the scroller is
                        // still finished and the view settles at once.
                        if (mScroller.isFinished()) {
                            slideViewOntoScreen(v);
                        }
                        if (mScroller.isFinished()) {
                            postSettle(v);
                        }
                    }
                }
                requestLayout();
            }
        }
        return false;
    }

    /**
     * Maps a parent-space point to the left or right PageView of the displayed child, dividing by
     * mScaleFactor to undo zoom, and returns null when it lies on neither. Example: at scale 2,
     * with the child at (-400, 0) and the left page at (50, 0) inside it, a touch at (300, 200)
     * gives ((700 - 50) / 2, 200 / 2) = (325, 100). The left page is tested first and edge points
     * count as misses.
     */
    private PageHit pageHit(float x, float y) {
        ReaderView readerView = (ReaderView) getDisplayedView();

        if (readerView != null) {
            float xReaderView = x - readerView.getLeft();
            float yReaderView = y - readerView.getTop();

            //Points (x,y) relative to PageView
            float xPageView;
            float yPageView;

            mReaderViewPrevX = xReaderView;
            mReaderViewPrevY = yReaderView;

            PageView pageViewLeft = readerView.getPageViewLeft();

            if (pageViewLeft != null) {
                xPageView = (xReaderView - pageViewLeft.getLeft()) / mScaleFactor;
                yPageView = (yReaderView - pageViewLeft.getTop()) / mScaleFactor;

                log.debug("start relative to LEFT PAGE: " + xPageView + ", " + yPageView);

                // Check if point is in bounds, use mScaleFactor to normalize stretched page measurements back
                if ((xPageView > 0 && yPageView > 0) && (xPageView < (pageViewLeft.getWidth() /
                        mScaleFactor) &&
                        (yPageView < pageViewLeft.getHeight() / mScaleFactor))) {

                    log.debug("hit LEFT PAGE");
                    return new PageHit(xPageView, yPageView, pageViewLeft);
                }
            }

            PageView pageViewRight = readerView.getPageViewRight();

            if (pageViewRight != null) {
                xPageView = (xReaderView - pageViewRight.getLeft()) / mScaleFactor;
                yPageView = (yReaderView - pageViewRight.getTop()) / mScaleFactor;

                log.debug("start relative to RIGHT PAGE: " + xPageView + ", " + yPageView);

                if ((xPageView > 0 && yPageView > 0) && (xPageView < (pageViewRight.getWidth() /
                        mScaleFactor) &&
                        (yPageView < pageViewRight.getHeight() / mScaleFactor))) {
                    log.debug("hit RIGHT PAGE");
                    return new PageHit(xPageView, yPageView, pageViewRight);
                }
            }
        }

        return null;
    }
    /**
     * Delete mode: forwards the hit point, in page coordinates, to the touched page; misses are
     * ignored.
     */
    private void deletePathTest(float x, float y) {
        PageHit pageHit = pageHit(x, y);
        if (pageHit != null && pageHit.pageView != null) {
            onStartDraw(pageHit.pageView);
            pageHit.pageView.deletePaths(new PointF(pageHit.x, pageHit.y));
            mPrevPageDrawing = pageHit.pageView;
        }
    }

    /**
     * Checks whether a point is inside of the pageview based on screen position (x, y),
     * and if so posts the touch start position to the pageView
     */
    private void drawingTouchStart(float x, float y) {
        log.debug("drawingTouchStart: " + x + ", " + y);
        PageHit pageHit = pageHit(x, y);
        if (pageHit != null && pageHit.pageView != null) {
            onStartDraw(pageHit.pageView);
            pageHit.pageView.startDraw(pageHit.x, pageHit.y);
            mPrevPageDrawing = pageHit.pageView;
        }
    }

    /**
     * Same mapping as pageHit but onto a given PageView with no bounds test, so the result may lie
     * off that page; it returns null when no child is displayed or newPageView is null, and leaves
     * mReaderViewPrevX/Y alone.
     */
    private PointF convertCoord(float x, float y, PageView newPageView) {
        PointF res = null;
        ReaderView readerView = (ReaderView) getDisplayedView();

        if (readerView != null) {
            float xReaderView = x - readerView.getLeft();
            float yReaderView = y - readerView.getTop();

            //Points (x,y) relative to PageView
            float xPageView;
            float yPageView;

            if (newPageView != null) {
                xPageView = (xReaderView - newPageView.getLeft()) / mScaleFactor;
                yPageView = (yReaderView - newPageView.getTop()) / mScaleFactor;
                res = new PointF(xPageView, yPageView);
            }
        }

        return res;
    }

    /**
     * Moves under DRAWING_TOUCH_TOLERANCE on both axes are ignored and leave mPrevTouchX/Y
     * unchanged, so small steps add up until one axis reaches 7 px. ax/ay are read before pageHit
     * overwrites mReaderViewPrevX/Y, so they hold the previous point. Points off both pages are
     * dropped and the stroke keeps its page.
     */
    private synchronized void drawingTouchMove(float x, float y) {
        log.debug("drawingTouchMove: " + x + ", " + y);
        PageHit pageHit;

        float dx = Math.abs(x - mPrevTouchX);
        float dy = Math.abs(y - mPrevTouchY);

        if (dx >= DRAWING_TOUCH_TOLERANCE || dy >= DRAWING_TOUCH_TOLERANCE) {
            mPrevTouchX = x;
            mPrevTouchY = y;

            float ax = mReaderViewPrevX;
            float ay = mReaderViewPrevY;

            pageHit = pageHit(x, y);

            if (pageHit != null) {
                if (pageHit.pageView == mPrevPageDrawing) {
                    pageHit.pageView.continueDraw(pageHit.x, pageHit.y);
                } else {
                    // We switched page
                    if (mPrevPageDrawing != null) {
                        log.debug("change page READER VIEW PREV: " + mReaderViewPrevX + ", " +
                                mReaderViewPrevY);
                        // Currently used fullscreen position is mapped to position on previous page
                        PointF c1 = convertCoord(x, y, mPrevPageDrawing);
                        log.debug("change page C1: " + c1.x + ", " + c1.y);
                        // Continue draw the currently used fullscreen position on previous page
                        mPrevPageDrawing.continueDraw(c1.x, c1.y);
                        // Stop drawing on previous page
                        mPrevPageDrawing.stopDraw();

                        //Prev ReaderView position is mapped to a virtual position on same page
                        ReaderView readerView = (ReaderView) getDisplayedView();
                        PointF c2 = convertCoord(readerView.getLeft() + ax, readerView.getTop() +
                                ay, pageHit.pageView);
                        log.debug("change page C2: " + c2.x + ", " + c2.y);
                        // Start drawing on new pageview with a start position that is off-page, but
                        // a not-drawn translation
                        onStartDraw(pageHit.pageView);
                        pageHit.pageView.startDraw(c2.x, c2.y);
                        log.debug("change page continue: " + pageHit.x + ", " + pageHit.y);
                        // Then continue drawing on a valid actual on-page position
                        pageHit.pageView.continueDraw(pageHit.x, pageHit.y);
                        mPrevPageDrawing = pageHit.pageView;
                    }
                }
            }
        }
    }

    /**
     * Calls stopDraw on the page under the final point, or on both pages when that point lies on
     * neither, then clears the per-stroke state.
     */
    private void drawingTouchUp(float x, float y) {
        log.debug("drawingTouchUp");

        PageView pageView;
        PageHit pageHit;

        ReaderView readerView = (ReaderView) getDisplayedView();
        if (readerView != null) {
            pageHit = pageHit(x, y);

            if (pageHit != null) {
                pageView = pageHit.pageView;

                if (pageView != null) {
                    pageView.stopDraw();
                }
            } else {

                PageView pageViewLeft = readerView.getPageViewLeft();
                if (pageViewLeft != null) {
                    pageViewLeft.stopDraw();
                }
                PageView pageViewRight = readerView.getPageViewRight();
                if (pageViewRight != null) {
                    pageViewRight.stopDraw();
                }
            }
        }

        mPrevTouchX = 0;
        mPrevTouchY = 0;
        mPrevPageDrawing = null;
    }

    /**
     * super.onMeasure sets this view's size from the specs; children are then sized from the
     * current laid-out width and height, through getWidth and getHeight, times mScaleFactor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        log.debug("onMeasure");

        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            measureChild(getChildAt(i));
        }
    }

    /**
     * If the dimensions are unchanged and no reset was requested, moves to a neighbouring
     * view when scrolling has passed half the screen and drops children that are no longer
     * adjacent to the current one. Otherwise all children are removed. Then lays out the
     * current view and its neighbours.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        log.debug("onLayout " + left + ", " + top + ", " + right + ", " + bottom);

        View currentView = mChildViews.get(mCurrent);

        if (!mResetLayout && mLeft == left && mTop == top && mRight == right && mBottom == bottom) {
            if (currentView != null) {
                // Example: in a 1080-wide parent a full-width view at left 0 dragged by -600 gives
                // 0 + 1080 + 0 - 1 - 600 = 479 < 540, so the next view becomes current; a left
                // edge at or past 540 selects the previous one. cvOffset extends a narrower view
                // by its margin so it switches at the same point.
                Point cvOffset = subScreenSizeOffset(currentView);
                if (currentView.getLeft() + currentView.getMeasuredWidth() + cvOffset.x - 1 + mXScroll
                        < getWidth() / 2 &&
                        mCurrent + 1 < mAdapter.getCount()) {
                    postUnsettle(currentView);
                    onLeaveChild(mCurrent);
                    mCurrent++;
                    onMoveToChild(mCurrent);
                }

                if (currentView.getLeft() - cvOffset.x - 1 + mXScroll >= getWidth() / 2 && mCurrent >
                        0) {
                    postUnsettle(currentView);
                    onLeaveChild(mCurrent);
                    mCurrent--;
                    onMoveToChild(mCurrent);
                }
            }

            // Remove not needed children and hold needed ones
            int numChildren = mChildViews.size();
            int[] childIndices = new int[numChildren];
            for (int i = 0; i < numChildren; i++) {
                childIndices[i] = mChildViews.keyAt(i);
            }
            for (int i = 0; i < numChildren; i++) {
                int ai = childIndices[i];
                if (ai < mCurrent - 1 || ai > mCurrent + 1) {
                    View v = mChildViews.get(ai);
                    onNotInUse(v);
                    removeViewInLayout(v);
                    mChildViews.remove(ai);
                }
            }
        } else {
            mResetLayout = false;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
            mYScroll = 0;
            mXScroll = 0;

            // Remove all children
            int numChildren = mChildViews.size();
            for (int i = 0; i < numChildren; i++) {
                View v = mChildViews.valueAt(i);
                onNotInUse(v);
                removeViewInLayout(v);
            }
            mChildViews.clear();
            post(this);
        }

        // Ensure current view is present
        boolean notPresent = (mChildViews.get(mCurrent) == null);
        currentView = getOrCreateChild(mCurrent);
        // Work out size
        Point cvOffset = subScreenSizeOffset(currentView);
        int cvLeft, cvRight, cvTop, cvBottom;
        if (notPresent) {
            // Current view was not present: place it centred
            cvLeft = cvOffset.x;
            cvTop = cvOffset.y;
            onMoveToChild(mCurrent);
        } else {
            // Offset the current view to adjust after scrolling
            cvLeft = currentView.getLeft() + mXScroll;
            cvTop = currentView.getTop() + mYScroll;
        }

        // Scroll amounts are now accounted for
        mYScroll = 0;
        mXScroll = 0;

        cvRight = cvLeft + currentView.getMeasuredWidth();
        cvBottom = cvTop + currentView.getMeasuredHeight();

        // Snap fully into bounds only when neither a finger nor the scroller is moving the view;
        // during movement only the vertical axis is snapped, and only for a view no taller than
        // the parent, which keeps short pages centred while dragged sideways.
        if (!mUserInteracting && mScroller.isFinished()) {
            Point corr = getCorrection(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));
            cvRight += corr.x;
            cvLeft += corr.x;
            cvTop += corr.y;
            cvBottom += corr.y;
        } else if (currentView.getMeasuredHeight() <= getHeight()) {
            Point corr = getCorrection(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));

            cvTop += corr.y;
            cvBottom += corr.y;
        }

        currentView.layout(cvLeft, cvTop, cvRight, cvBottom);

        // Neighbours are centred vertically on the current view and placed gap pixels to its side.
        // Example in non-continuous mode: margins of 100 and 60 give gap = 3 + 100 + 60 = 163,
        // putting the left neighbour exactly one parent width plus GAP left of where it would sit
        // when centred.
        if (mCurrent > 0) {
            View leftView = getOrCreateChild(mCurrent - 1);
            int gap;
            if (!mContinuousMode) {
                Point leftOffset = subScreenSizeOffset(leftView);
                gap = GAP + cvOffset.x + leftOffset.x;
            } else {
                gap = GAP;
            }
            leftView.layout(cvLeft - leftView.getMeasuredWidth() - gap, (cvBottom + cvTop -
                    leftView.getMeasuredHeight()) / 2, cvLeft - gap, (cvBottom + cvTop + leftView
                    .getMeasuredHeight()) / 2);
        }
        if (mCurrent + 1 < mAdapter.getCount()) {
            View rightView = getOrCreateChild(mCurrent + 1);
            int gap;
            if (!mContinuousMode) {
                Point rightOffset = subScreenSizeOffset(rightView);
                gap = cvOffset.x + GAP + rightOffset.x;
            } else {
                gap = GAP;
            }
            rightView.layout(cvRight + gap, (cvBottom + cvTop - rightView.getMeasuredHeight()) /
                    2, cvRight + gap + rightView.getMeasuredWidth(), (cvBottom + cvTop + rightView
                    .getMeasuredHeight()) / 2);
        }

        invalidate();
    }

    /**
     * Converts mCurrent between orientations with numPagesInLandscape, then releases and drops all
     * children so the next layout rebuilds at the new index. Example with 2: landscape index 3
     * becomes portrait 3 * 2 - 1 = 5, and portrait 5 becomes landscape (5 + 1) / 2 = 3; landscape
     * 0 becomes -1, which is raised to 0.
     */
    protected synchronized void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.debug("onConfigurationChanged");

        int numPagesInLandscape = ReaderActivity.ReaderConfiguration.getNumPagesInLandscape();

        // when changing modes from one oriantation mode to the other, reader view child views are
        // set appropriately to keep the same shown pages but in the other mode.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mCurrent = (mCurrent * numPagesInLandscape) - 1;
            if (mCurrent < 0)
                mCurrent = 0;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCurrent = (mCurrent + 1) / numPagesInLandscape;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ReaderView) {
                ReaderView rv = ((ReaderView) v);
                rv.releaseResources();
            }
        }

        removeAllViewsInLayout();
        mChildViews.clear();
        requestLayout();
    }

    /**
     * Returns a view at a given index. Will return a view either by
     * creating it in the calling adapter, or simply by retrieving it from the internal array.
     * @param i index of view to get
     * @return the view
     */
    private View getOrCreateChild(int i) {
        View v = mChildViews.get(i);
        if (v == null) {
            v = mAdapter.getView(i, null, this);
            addAndMeasureChild(i, v);
        }
        onChildSetup(i, v);
        return v;
    }

    /**
     * Inserts at child position 0, so drawing order does not follow adapter order; the SparseArray
     * key ties a view to its index. The true flag adds the view without requesting another layout,
     * since this runs inside onLayout.
     */
    private void addAndMeasureChild(int i, View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(v, 0, params, true);
        mChildViews.append(i, v); // Record the view against it's adapter index
        // Ask the view to work out what size it wants to be
        measureChild(v);
    }

    /**
     * Two passes: the view first reports its natural size, then is measured exactly at the largest
     * size that fits the parent with the same aspect ratio, times mScaleFactor. Example: a 600x800
     * view in a 1080x1920 parent gets scale min(1.8, 2.4) = 1.8, giving 1080x1440 at zoom 1 and
     * 2160x2880 at zoom 2.
     */
    private void measureChild(View v) {
        // Work out size
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        float scale = Math.min((float) getWidth() / (float) v.getMeasuredWidth(), (float)
                getHeight() / (float) v.getMeasuredHeight());
        v.measure(MeasureSpec.EXACTLY | (int) (v.getMeasuredWidth() * scale * mScaleFactor),
                MeasureSpec.EXACTLY | (int) (v.getMeasuredHeight() * scale * mScaleFactor));
    }

    /**
     * Returns the range of offsets, as left=xmin, top=ymin, right=xmax, bottom=ymax, that can be
     * added to the rectangle while it still covers the parent; 0 inside the range means in bounds.
     * Example in a 1080-wide parent: x 0..2160 gives (-1080, 0), while x 100..980 gives xmin 100 >
     * xmax -100, both collapsing to 0, the centred position.
     */
    private Rect getScrollBounds(int left, int top, int right, int bottom) {
        int xmin = getWidth() - right;
        int xmax = -left;
        int ymin = getHeight() - bottom;
        int ymax = -top;

        // In either axis, if the content is smaller than the canvas then
        // the bounds collapse to the centred position

        if (xmin > xmax) {
            xmin = xmax = (xmin + xmax) / 2;
        }

        if (ymin > ymax) {
            ymin = ymax = (ymin + ymax) / 2;
        }

        Rect rect = new Rect(xmin, ymin, xmax, ymax);
        log.debug("Rect getScrollBounds: " + rect.toShortString());

        return rect;
    }

    /**
     * Uses the laid-out position plus pending scroll, that is, where the next layout would place
     * the view.
     */
    private Rect getScrollBounds(View v) {
        return getScrollBounds(v.getLeft() + mXScroll, v.getTop() + mYScroll, v.getLeft() +
                v.getMeasuredWidth() + mXScroll,
                v.getTop() + v.getMeasuredHeight() + mYScroll);
    }

    /**
     * Returns the offset needed to bring the origin within the given scroll bounds
     */
    private Point getCorrection(Rect rect) {
        // Clamps 0 into each range: x bounds (-1080, 0) need no move, while (-300, -50) give -50,
        // the smallest shift that brings the view back.
        return new Point(Math.min(Math.max(0, rect.left), rect.right), Math.min(Math.max(0,
                rect.top), rect.bottom));
    }

    // Scrolls the view so that it lies within the screen bounds
    private void slideViewOntoScreen(View v) {
        // Animates the pending offset by the correction over SCROLL_SPEED ms, with run() applying
        // it frame by frame; an in-bounds view starts no animation.
        Point corr = getCorrection(getScrollBounds(v));
        if (corr.x != 0 || corr.y != 0) {
            mScrollerLastY = mScrollerLastX = 0;
            mScroller.startScroll(0, 0, corr.x, corr.y, SCROLL_SPEED);
            post(this);
        }
    }

    /**
     * Returns the margin that centres a view smaller than the parent,
     * zero in an axis where the view is not smaller
     */
    private Point subScreenSizeOffset(View v) {
        // Example: an 880-wide view in a 1080-wide parent gives x = 100; a wider view gives 0.
        return new Point(Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0), Math.max((getHeight
                () - v.getMeasuredHeight()) / 2, 0));
    }

    /**
     * Direction codes returned by directionOfTravel, used as plain ints in switch statements.
     */
    private static final int MOVING_DIAGONALLY = 0;
    private static final int MOVING_LEFT = 1;
    private static final int MOVING_RIGHT = 2;
    private static final int MOVING_UP = 3;
    private static final int MOVING_DOWN = 4;

    /**
     * A velocity is horizontal or vertical only when it is more than twice the other component:
     * (300, -100) is MOVING_RIGHT, (300, 200) is diagonal. Positive values mean right and down, as
     * in screen coordinates.
     */
    private static int directionOfTravel(float vx, float vy) {
        if (Math.abs(vx) > 2 * Math.abs(vy)) {
            return (vx > 0) ? MOVING_RIGHT : MOVING_LEFT;
        } else if (Math.abs(vy) > 2 * Math.abs(vx)) {
            return (vy > 0) ? MOVING_DOWN : MOVING_UP;
        } else {
            return MOVING_DIAGONALLY;
        }
    }

    /**
     * Tells whether the offset can still change in the fling direction: moving left needs
     * bounds.left <= 0, room for a negative offset; a diagonal fling needs the origin inside both
     * ranges. The five codes cover every value directionOfTravel returns.
     */
    private static boolean withinBoundsInDirectionOfTravel(Rect bounds, float vx, float vy) {
        switch (directionOfTravel(vx, vy)) {
            case MOVING_DIAGONALLY:
                return bounds.contains(0, 0);
            case MOVING_LEFT:
                return bounds.left <= 0;
            case MOVING_RIGHT:
                return bounds.right >= 0;
            case MOVING_UP:
                return bounds.top <= 0;
            case MOVING_DOWN:
                return bounds.bottom >= 0;
            default:
                throw new NoSuchElementException();
        }
    }

    /**
     * Queued on the view's message queue, so onSettle runs after the current touch or layout call
     * has returned.
     */
    private void postSettle(final View v) {
        post(new Runnable() {
            public void run() {
                onSettle(v);
            }
        });
    }

    private void postUnsettle(final View v) {
        post(new Runnable() {
            public void run() {
                onUnsettle(v);
            }
        });
    }

    /**
     * While the scroller runs, each frame adds the change since the last frame to the pending
     * scroll, requests layout and reposts itself; positions 0, 40, 95 add 40 and then 55 to
     * mXScroll. Once finished, and with no finger down, it posts onSettle for the current view.
     */
    public void run() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            mXScroll += x - mScrollerLastX;
            mYScroll += y - mScrollerLastY;
            mScrollerLastX = x;
            mScrollerLastY = y;
            requestLayout();
            post(this);
        } else if (!mUserInteracting) {
            // Only if the user isn't interacting AND scroller is finished
            View v = mChildViews.get(mCurrent);
            if (v != null) {
                postSettle(v);
            }
        }
    }
}
