package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;

/**
 * Layout that stacks a collapsible header, a category bar and a grid; dragging the grid up or down
 * shrinks or restores the header through negative margins, and releasing mid-way animates it to
 * one end.
 */
public class MyGridView extends RelativeLayout {

	private enum Direction {
		MOVE_UP, MOVE_DOWN, NONE
	}
	
	
	private static final Logger log = LoggerFactory.getLogger(MyGridView.class,
			LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	// WARNING: DON'T CHANGE THIS VARIABLE EXCEPT YOU WANT TO FIX/IMPROVE THIS
	// ALGORITHM
	private static final boolean ENABLE_COLLAPSE = true;

	
	private LinearLayout mHeaderView;
	private GridView mGridView;
	private HorizontalListView mCategoryBar;

	private int mHeaderViewMargins;
	private float mHeaderViewAlpha;
	private RelativeLayout.LayoutParams mHeaderViewParams = null;
	private RelativeLayout.LayoutParams mCategoryBarParams = null;
	private RelativeLayout.LayoutParams mGridViewParams = null;
	
	
	int mCategoryBarHeight;
	int mSpacingAndPadding;

	private EnlargeAnimation mAnimation;

	public MyGridView(Context context) {
		super(context);
		init(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		
		// Spacing and padding are converted from dp so the gaps scale with screen density; the 48
		// dp bar height is added to the grid's top padding only while the bar is shown.
		mSpacingAndPadding = VPUtilities.dpToPx(context, 10);
		mCategoryBarHeight = VPUtilities.dpToPx(context, 48);
		mHeaderViewAlpha = 1.0f;
		mHeaderViewMargins = 0;

		mHeaderView = new LinearLayout(context);
		// RelativeLayout rules need a view id, so the header gets one before the bar and grid are
		// placed BELOW it.
		mHeaderView.setId(mHeaderView.hashCode());
		mHeaderViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mHeaderView.setLayoutParams(mHeaderViewParams);

		mCategoryBar = new HorizontalListView(context, null);
		mCategoryBar.setAllowItemSelection(true);
		mCategoryBar.setForceChildreHeightToFillParent(true);
		mCategoryBar.setBackgroundResource(R.drawable.ab_stacked_solid_corporate);
		mCategoryBarParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mCategoryBarHeight);
		mCategoryBarParams.addRule(RelativeLayout.BELOW, mHeaderView.getId());
		mCategoryBar.setLayoutParams(mCategoryBarParams);

		mGridView = instantiateGridView(context);
		// Half-transparent white background over whatever is behind this layout.
		mGridView.setBackgroundColor(0x77FFFFFF);
		refreshGridViewPadding();

		mAnimation = new EnlargeAnimation();


		mGridViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mGridViewParams.addRule(RelativeLayout.BELOW, mHeaderView.getId());
		mGridView.setLayoutParams(mGridViewParams);

		
		addView(mHeaderView);
		addView(mGridView);
		// The category bar is added last so it draws above the grid, which sits under it and is
		// pushed down only through its top padding.
		addView(mCategoryBar);
	}
		
	public void setCollassableHeaderView(View collassableHeaderView) {
		mHeaderView.removeAllViews();
		mHeaderView.addView(collassableHeaderView);
		
	}
	
	public HorizontalListView getCategoryBar() {
		return mCategoryBar;
	}
	
	public void setCategoryBarAdapter(ListAdapter adapter) {
		mCategoryBar.setAdapter(adapter);
		
		// A new adapter can change the item count, which decides whether the bar is shown and how
		// much top padding the grid needs.
		refreshGridViewPadding();
	}	

	public void setCategoryBarSelection(int position) {
		mCategoryBar.setSelection(position);
	}
	
	public int getCategoryBarSelectedItemIndex(){
		return mCategoryBar.getSelectedItemIndex();
	}
	
	public ListAdapter getCategoryBarAdapter() {
		return mCategoryBar.getAdapter();
	}
	
	public void setCategoryBarOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		mCategoryBar.setOnItemSelectedListener(l);
	}
		
	private void refreshGridViewPadding() {
		// The bar is shown only for more than one category; with zero or one item it is hidden and
		// takes no padding, but INVISIBLE keeps it in the layout.
		int categoryBarHeight = (mCategoryBar.getAdapter() != null && mCategoryBar
				.getAdapter().getCount() > 1) ? mCategoryBarHeight : 0;
		log.info("categoryBarHeight:" + categoryBarHeight);

		int paddingTop = mSpacingAndPadding + categoryBarHeight;
		mGridView.setHorizontalSpacing(mSpacingAndPadding);
		mGridView.setVerticalSpacing(mSpacingAndPadding);
		mGridView.setPadding(mSpacingAndPadding, paddingTop,
				mSpacingAndPadding, mSpacingAndPadding);
		mGridView
				.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mCategoryBar
				.setVisibility(categoryBarHeight == 0 ? View.INVISIBLE
						: View.VISIBLE);

	}
	
	public LinearLayout getCollassableHeaderView() {
		return mHeaderView;
	}

	public GridView getGridView() {
		return mGridView;
	}

	private static Direction getMovingDirection(float prevY, float currY) {
		return (prevY > currY) ? Direction.MOVE_UP
				: (prevY < currY) ? Direction.MOVE_DOWN : Direction.NONE;
	}

	/**
	 * Shifts the header margin by deltaMargin, clamped to [-header height, 0], and sets alpha from
	 * it. Example: height 200, margin -50 gives alpha 0.75. postRequestLayout defers the layout
	 * request to the next loop pass, for calls made while handling touch.
	 */
	public void onAddMargin(int deltaMargin, boolean postRequestLayout) {
		// In order to avoid sequence of steps like this:
		// -1 -5 -1 0 +1 +5 +1 -5 +5 -1 -1 +5...
		// the value mHeaderViewMargins is always adjusted properly
		mHeaderViewMargins = Math.min(0, Math.max(-mHeaderView.getHeight(),
				mHeaderViewMargins + deltaMargin));

		// Compute alpha value
		mHeaderViewAlpha = 1.0f + (mHeaderViewMargins / (float) mHeaderView
				.getHeight());

		log.debug("mHeaderViewMargins: " + mHeaderViewMargins);
		log.debug("mHeaderViewAlpha: " + mHeaderViewAlpha);

		if (ENABLE_COLLAPSE) {
			mHeaderView.setAlpha(mHeaderViewAlpha);
			// Apply margins to top wrapper
			mHeaderViewParams.bottomMargin = mHeaderViewMargins / 2;
			// The margin is split between top and bottom so the sum equals the full margin even
			// when it is odd: -51 gives bottom -25 and top -26.
			mHeaderViewParams.topMargin = mHeaderViewMargins
					- mHeaderViewParams.bottomMargin;
			if (postRequestLayout) {
				post(mUpdateRunable);
			} else {
				mHeaderView.requestLayout();
			}
		}
	}

	private Runnable mUpdateRunable = new Runnable() {

		@Override
		public void run() {
			mHeaderView.requestLayout();
		}

	};

	/**
	 * Shared by the intercept and touch handlers: the raw Y is stored on DOWN and again after each
	 * applied move, so deltas are measured from the last step that took effect.
	 */
	private float prevYTouch = 0.0f;
	private Direction mLastMoveDirection = Direction.NONE;

	// true if mHeaderViewAlpha >= 1
	private boolean isHeaderViewFullyVisible() {
		return (mHeaderViewAlpha >= 1.0f);
	}

	// true if mHeaderViewAlpha <= 0
	private boolean isHeaderViewFullyHidden() {
		return (mHeaderViewAlpha <= 0.0f);
	}

	// true if mHeaderViewAlpha > 0 && mHeaderViewAlpha < 1
	private boolean isHeaderViewPartiallyHidden() {
		return (mHeaderViewAlpha > 0.0f) && (mHeaderViewAlpha < 1.0f);
	}


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The bar reset is deferred to the grid's next layout, when the new size is known.
		refreshCategoryBar = true;
	}

	boolean refreshCategoryBar = false;
	protected GridView instantiateGridView(final Context context) {
		return new GridView(context) {			
			@Override
			public void setAdapter(ListAdapter adapter) {
				super.setAdapter(adapter);
				refreshGridViewPadding();
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				log.debug("onInterceptTouchEvent");
				// Raw screen coordinates are used because the grid itself moves as the header
				// collapses, so coordinates relative to the view would shift under the finger.
				float yTouch = ev.getRawY();

				int action = ev.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					log.debug("TOUCH DOWN -> prev y : " + prevYTouch
							+ ", curr y: " + yTouch);
					prevYTouch = yTouch;
				} else if (action == MotionEvent.ACTION_MOVE) {
					log.debug("TOUCH MOVE -> prev y : " + prevYTouch
							+ ", curr y: " + yTouch);
				}
				return super.onInterceptTouchEvent(ev);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				
				
				if (refreshCategoryBar){
					mCategoryBar.reset();
					refreshCategoryBar = false;
				}
			}

			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				// The grid is always measured at the full height of this layout, not the space
				// left below the header, so collapsing the header reveals more rows instead of
				// leaving a gap. On the first pass this layout has no measured height yet, so the
				// space offered below the header is taken.
				super
						.onMeasure(
								widthSpec,
								View.MeasureSpec
										.makeMeasureSpec(
												Math.max(MyGridView.this.getMeasuredHeight(),
														View.MeasureSpec.getSize(heightSpec)),
												View.MeasureSpec.EXACTLY));
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				log.debug("onTouchEvent");

				if (!ENABLE_COLLAPSE) {
					return true;
				}

				boolean consumed = false;
				float currYTouchRaw = ev.getRawY();

				int action = ev.getActionMasked();
				// Handle down events
				if (action == MotionEvent.ACTION_DOWN) {
					log.debug("ACTION DOWN");

					// Handle the move
				} else if (action == MotionEvent.ACTION_MOVE) {
					// Boxed Float values are only compared and logged here; the field itself is
					// left unchanged unless the move is applied.
					Float prevYTouch = MyGridView.this.prevYTouch;
					Float dyRaw = Math.abs(prevYTouch - currYTouchRaw);

					// Determine the direction
					Direction direction = getMovingDirection(prevYTouch,
							currYTouchRaw);
					if (direction != Direction.NONE) {
						mLastMoveDirection = direction;
					}

					log.debug("TOUCH MOVE-> prev Y : " + prevYTouch
							+ ", curr Y: " + currYTouchRaw + " Dir: "
							+ direction + " Dy: " + dyRaw);

					// Only adjust the margin if the rounded difference is >= 1
					int dY = Math.round(dyRaw);
					// Sub-pixel moves do not move the header; while it is partly hidden they are
					// still consumed so the grid does not scroll while the header is in between
					// states.
					if (dY < 1) {
						// If partially hidden, consume this event to prevent
						// scrolling
						consumed = isHeaderViewPartiallyHidden();

					} else {
						// Update the stored Y with the raw touch Y
						MyGridView.this.prevYTouch = currYTouchRaw;
						// Dragging up first collapses the header; once it is fully hidden the
						// event passes through and the grid scrolls.
						if (direction == Direction.MOVE_UP) {
							if ((isHeaderViewPartiallyHidden())
									|| (isHeaderViewFullyVisible())) {
								// Make sure that the view shows y - dY
								onAddMargin(-dY, true);
								consumed = true;
							}
						} else if (direction == Direction.MOVE_DOWN) {
							// Expand only while partially hidden, or when fully
							// hidden and the grid is scrolled to the top
							if ((isHeaderViewPartiallyHidden())
									|| (isHeaderViewFullyHidden()) && (getScrollYValue() == 0)) {
								// Make sure that header view shows y + dY
								onAddMargin(dY, true);
								consumed = true;
							}
						}
					}
				} else if (action == MotionEvent.ACTION_UP) {
					log.debug("TOUCH UP -> prev y : " + prevYTouch
							+ ", curr y: " + currYTouchRaw);

					// Releasing with the header in between snaps it fully open or closed,
					// following the last non-zero drag direction.
					if (isHeaderViewPartiallyHidden()) {
						consumed = true;
						prevYTouch = currYTouchRaw;
						if (mLastMoveDirection == Direction.MOVE_UP) {
							animateUp();
						} else if (mLastMoveDirection == Direction.MOVE_DOWN) {
							animateDown();
						}
					}
				}

				// Consumed events are not passed on to the grid; a consumed UP reaches it as a
				// cancel so a pressed item and pending long-press are cleared
				if (consumed && action == MotionEvent.ACTION_UP) {
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				return !consumed && super.onTouchEvent(ev);
			}

			@Override
			protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
					int scrollY, int scrollRangeX, int scrollRangeY,
					int maxOverScrollX, int maxOverScrollY,
					final boolean isTouchEvent) {
				if (!ENABLE_COLLAPSE) {
					return super.overScrollBy(deltaX, deltaY, scrollX,
							scrollY, scrollRangeX, scrollRangeY,
							maxOverScrollX, maxOverScrollY, isTouchEvent);
				}
				// Disable default overscroll effect
				return false;
			}

			/**
			 * Returns the current Y-axis scroll value. This should not be used
			 * for anything else than calculate the delta between two events. The
			 * scroll value is the relative distance from the start of the list
			 * (scrollY = 0). This function does NOT calculate the absolute
			 * Y-Scroll value!
			 * 
			 * @return The current scroll position
			 */
			private int getScrollYValue() {
				View c = getChildAt(0); // this is the first visible row
				if (c == null) {
					return 0;
				}

				int firstVisiblePosition = getFirstVisiblePosition();
				// Estimate assuming every row has the height of the first visible child; it is 0
				// at the top only if the first row sits exactly at the top padding, so it is used
				// only for the at-top test and deltas.
				int scrollY = -c.getTop() + firstVisiblePosition * c.getHeight()
						+ getPaddingTop();

				return scrollY;
			}

			private void animateUp() {
				// from is where the header's bottom currently is; to is where it is fully
				// collapsed, so the range equals the visible header height.
				int from = MyGridView.this.getTop()
						+ mHeaderView.getHeight() + mHeaderViewMargins;
				int to = MyGridView.this.getTop();

				log.debug("AnimateUp. From: " + from + " to: " + to);

				mAnimation.setup(from, to);
				startAnimation(mAnimation);
			}

			private void animateDown() {
				int from = MyGridView.this.getTop()
						+ mHeaderView.getHeight() + mHeaderViewMargins;
				int to = MyGridView.this.getTop()
						+ mHeaderView.getHeight();
				log.debug("AnimateDown. From: " + from + " to: " + to);

				mAnimation.setup(from, to);
				startAnimation(mAnimation);
			}

		};

	}
	

	/**
	 * Animation that changes the header margin by a share of the remaining range over 500 ms,
	 * slowing toward the end.
	 */
	private class EnlargeAnimation extends Animation {

		private int mRange;

		public EnlargeAnimation() {
			this(0, 0);
		}

		public EnlargeAnimation(int start, int end) {
			setup(start, end);

			setInterpolator(new DecelerateInterpolator());
			setDuration(500);
		}

		public void setup(int start, int end) {
			// Positive range collapses, negative expands, because applyTransformation adds the
			// negated range.
			mRange = start - end;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			log.debug("applyTransformation: " + interpolatedTime);

			// Each frame adds range × interpolatedTime again on top of the margin already applied,
			// so the steps add up beyond the range; the clamp in onAddMargin stops the margin at
			// the fully open or closed end. No layout post is needed since animation frames
			// already run on the UI thread.
			onAddMargin(-(int) (mRange * interpolatedTime), false);
		}
	};



}
