/*
 * Shows a header view, and optionally a secondary header, above an AbsListView (a list or grid)
 * inside a RelativeLayout, with parallax and fading while the list scrolls. The caller's adapter
 * is wrapped in an inner adapter that adds one row of invisible placeholder cells as tall as both
 * headers, so real rows start under the headers. This view is the list's scroll and click listener
 * and forwards both to the caller's listeners, shifting click positions past the placeholders.
 * setAdapterView must come first, and addHeaderView must come before addSecondaryHeaderView,
 * because later methods use the list and the main header view directly.
 */
package com.selsaria.viewerplus.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public class VPHeaderAbsView extends RelativeLayout implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private static final Logger log = LoggerFactory.getLogger(VPHeaderAbsView.class);

	private int mVerticalSpacing = 0;

	private int mHeaderViewHeight = 0;
	private int mSecondaryHeaderHeight = 0;

	private int mScrollOffset;

	/**
	 * When true, onScroll leaves the main header's translation and alpha alone.
	 */
	private boolean mIsFixedHeader = false;
	private boolean mBringToFront = true;
	/**
	 * Guards every use of mSecondaryHeaderViewInfo in onScroll.
	 */
	private boolean mSecondaryHeaderViewIsAdded = false;

	private AbsListView mAdapterView;
	private ListAdapter mOriginalAdapter;

	private AdapterView.OnItemClickListener mClickListenerFromActivity;
	private AbsListView.OnScrollListener mScrollListenerFromActivity;

	/**
	 * The adapter actually set on the list; onItemClick compares against it to know whether
	 * placeholder cells are present.
	 */
	private BaseAdapter mFakeAdapter;

	private ListView.FixedViewInfo mMainHeaderViewInfo;
	private ListView.FixedViewInfo mSecondaryHeaderViewInfo;

	public VPHeaderAbsView(Context context) {
		super(context);
		init(context);
	}

	public VPHeaderAbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VPHeaderAbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registers again after a detach, which unregistered the observer.
		if (mOriginalAdapter != null)
		{
			mOriginalAdapter.registerDataSetObserver(originalAdapterDataSetObserver);
		}
	}

	/**
	 * Unregisters so the wrapped adapter stops notifying this view while detached;
	 * onAttachedToWindow registers again.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		if (mOriginalAdapter != null)
		{
			mOriginalAdapter.unregisterDataSetObserver(originalAdapterDataSetObserver);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The list always reports clicks to this view, which forwards them to l after shifting
	 * positions; needs setAdapterView first.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mClickListenerFromActivity = l;
		mAdapterView.setOnItemClickListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mScrollListenerFromActivity = l;
		mAdapterView.setOnScrollListener(this);
	}

	/**
	 * Builds a new inner adapter on each call; the list never receives the caller's adapter
	 * directly while a header is in use.
	 */
	public void setAdapter(ListAdapter adapter) {

		mOriginalAdapter = adapter;

		mFakeAdapter = new MyListAdapter();

		// While detached, onAttachedToWindow registers the observer.
		if (isAttachedToWindow()) {
			mOriginalAdapter.registerDataSetObserver(originalAdapterDataSetObserver);
		}

		mAdapterView.setAdapter(mFakeAdapter);

	}

	public ListAdapter getAdapter() {
		return mOriginalAdapter;
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		int headerViewId = 32813737;
		// FixedViewInfo is an inner class of ListView, so a ListView instance is created only to
		// serve as its enclosing instance.
		mMainHeaderViewInfo = new ListView(getContext()).new FixedViewInfo();
		mMainHeaderViewInfo.view = v;
		mMainHeaderViewInfo.data = data;
		mMainHeaderViewInfo.isSelectable = isSelectable;

		setupView(v);

		// This height becomes the placeholder height; setupView measures first when the view has
		// no usable measured size.
		mHeaderViewHeight = v.getMeasuredHeight();

		addView(v, 0);
		// The secondary header's BELOW rule needs an id, so one is assigned only if the view has
		// none.
		if (v.getId() == View.NO_ID) {
			v.setId(headerViewId);
		}
	}

	/**
	 * WRAP_CONTENT or MATCH_PARENT use the measured height; any other value is taken as pixels,
	 * e.g. 120 makes the secondary header and the extra placeholder height 120.
	 */
	public void addSecondaryHeaderView(View v, int heightPx){
		mSecondaryHeaderViewIsAdded = true;
		setupView(v);

		if(heightPx == LayoutParams.WRAP_CONTENT || heightPx == LayoutParams.MATCH_PARENT) {
			this.mSecondaryHeaderHeight = v.getMeasuredHeight();
		} else {
			this.mSecondaryHeaderHeight = heightPx;
		}

		mSecondaryHeaderViewInfo = new ListView(getContext()).new FixedViewInfo();
		mSecondaryHeaderViewInfo.view = v;
		mSecondaryHeaderViewInfo.isSelectable = true;

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, this.mSecondaryHeaderHeight);

		// Placed under the main header, so onScroll's translations move it relative to that spot.
		layoutParams.addRule(BELOW, mMainHeaderViewInfo.view.getId());

		log("ID!!!!" + mMainHeaderViewInfo.view.getId());

		v.setLayoutParams(layoutParams);

		log("SecondHeader!!!!" + mSecondaryHeaderHeight);

		addView(v);
	}

	public ListView.FixedViewInfo getHeaderView() {
		return mMainHeaderViewInfo;
	}

	/**
	 * A view counts as laid out if any edge is nonzero; otherwise, or when its measured height is
	 * 0, its layout params are replaced with WRAP_CONTENT and it is measured unbounded to get its
	 * natural height.
	 */
	private void setupView(View v)
	{
		boolean isLayedOut;
		isLayedOut = !(v.getRight() == 0 &&
				v.getLeft() == 0 &&
				v.getTop() == 0 &&
				v.getBottom() == 0);

		if(v.getMeasuredHeight() == 0 || !isLayedOut)	{

			v.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, false);
	}

	public boolean isHeaderInFront() {
		return mBringToFront;
	}

	/**
	 * bringToFront moves the chosen child to the end of the child order, so it draws over its
	 * siblings.
	 */
	public void setHeaderInFront(boolean in) {
		mBringToFront = in;
		if (in) {
			mMainHeaderViewInfo.view.bringToFront();
		} else {
			mAdapterView.bringToFront();
		}
	}

	public void setFixedHeader(boolean fixed) {
		mIsFixedHeader = fixed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private int getTotalHeaderHeight() {
		return mHeaderViewHeight;
	}

	/**
	 * This count is both the number of placeholder cells and the position offset. Before API 11 it
	 * is estimated as list width over first child width, e.g. 720 / 240 = 3, or -1 when there is
	 * no child or the width is 0.
	 */
	private int getNumColumnsCompat() {
		int numColumns;
		if (Build.VERSION.SDK_INT >= 11) {
			numColumns = getNumColumnsCompat11();
		} else {
			numColumns = 0;

			if (mAdapterView.getChildCount() > 0) {
				final int childWidth = mAdapterView.getChildAt(0)
						.getMeasuredWidth();
				if (childWidth > 0) {
					numColumns = mAdapterView.getWidth() / childWidth;
				}
			}

			if (numColumns <= 0) {
				numColumns = -1;
			}

		}
		log("numColumns: " + numColumns);
		return numColumns;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getNumColumnsCompat11() {
		return mAdapterView instanceof GridView ? ((GridView)mAdapterView).getNumColumns() : 1;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		if (mAdapterView.getAdapter() != null) {
			int count = mAdapterView.getChildCount();
			int totalHeaderHeight = getTotalHeaderHeight();

			// Requires a child past the placeholder row; the child at index numColumns starts the
			// second visible row.
			if (count > getNumColumnsCompat()) {
				View child = mAdapterView.getChildAt(getNumColumnsCompat());

				if (child != null) {
					// Integer division gives the row index, e.g. firstVisibleItem 6 in 3 columns,
					// row height 200, header 300, child top 50 gives 2*200+300-50 = 650.
					mScrollOffset = firstVisibleItem / getNumColumnsCompat()
							* child.getMeasuredHeight() + totalHeaderHeight
							- (child.getTop());
				}
			}
		}
		if (mScrollListenerFromActivity != null) {
			this.mScrollListenerFromActivity.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		// The parallax runs only while the placeholder row, position 0, is on screen; otherwise
		// the else branch hides the header.
		if (mMainHeaderViewInfo != null && !mIsFixedHeader &&
				(mAdapterView.getFirstVisiblePosition() == 0)) {
			if (mAdapterView.getCount() > 0) {
				int childTop = (mAdapterView.getChildAt(0).getTop());
				// The header moves at half the scroll and fades, e.g. child top -100 with header
				// height 400 gives translation -50 and alpha 0.75.
				int traslation = childTop / 2;
				float ratio = (float) -childTop / mMainHeaderViewInfo.view.getHeight();

				mMainHeaderViewInfo.view.setTranslationY(traslation);
				mMainHeaderViewInfo.view.setAlpha(1 - ratio);
				log.info("childTOP: " + childTop);
			}

			// secondary header follows the list until it is pushed up by the main header height
			if (mSecondaryHeaderViewIsAdded && mAdapterView.getCount() > 0) {

				int childTopHeader2 = mAdapterView.getChildAt(0).getTop();

				// Removes the list's top padding so the offset counts from where content starts.
				childTopHeader2 -= mAdapterView.getPaddingTop();

				// For example, with a main header of 300 and child top -350, the secondary header
				// stays at -300, the top of this layout, instead of scrolling off.
				if (childTopHeader2 < -mHeaderViewHeight)
				{
					mSecondaryHeaderViewInfo.view.setTranslationY(-mHeaderViewHeight);
				} else {
					log.info("set secondary header translationY " + childTopHeader2);
					mSecondaryHeaderViewInfo.view.setTranslationY(childTopHeader2);
				}
			}
		} else {
			// The alpha check sets it to 0 only while the header is still visible.
			if (mMainHeaderViewInfo != null && !mIsFixedHeader && mMainHeaderViewInfo.view.getAlpha() > 0.0f) {
				mMainHeaderViewInfo.view.setAlpha(0.0f);
			}
			if (mSecondaryHeaderViewIsAdded)
			{
				mSecondaryHeaderViewInfo.view.setTranslationY(-mHeaderViewHeight);
			}
		}
	}

	/**
	 * Puts the wrapped adapter back on the list, so the placeholders vanish and onItemClick stops
	 * shifting positions.
	 */
	public void removeHeaderView() {
		if (mMainHeaderViewInfo != null) {
			removeView(mMainHeaderViewInfo.view);
			mAdapterView.setAdapter(mOriginalAdapter);
		}
	}

	public void setAdapterView(AbsListView v)	{
		mAdapterView = v;
		// Turns off over-scroll effects on the list.
		mAdapterView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		addView(mAdapterView);
		mAdapterView.setOnScrollListener(this);
		// One Rect is reused for every touch event.
		final Rect globalVisibleRect = new Rect();

		// forward touches that land on the visible main header to it
		mAdapterView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mMainHeaderViewInfo == null) {
					return false;
				}
				mMainHeaderViewInfo.view.getGlobalVisibleRect(globalVisibleRect);

				if ((mAdapterView.getFirstVisiblePosition() == 0 && globalVisibleRect.contains((int) event.getRawX(), (int) event.getRawY()))) {
					mMainHeaderViewInfo.view.dispatchTouchEvent(event);
				}
				return false;
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (mScrollListenerFromActivity != null) {
			mScrollListenerFromActivity.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (mClickListenerFromActivity != null) {
			// Maps the list position back past the placeholder row. For example, position 2 in a
			// 2-column grid reaches the caller as 0.
			// After removeHeaderView the list shows the wrapped adapter, with no placeholder row.
			mClickListenerFromActivity.onItemClick(parent, view, position
					- (parent.getAdapter() == mFakeAdapter ? getNumColumnsCompat() : 0), id);
		}
	}

	/**
	 * Calls like log("...") use this method at debug level with an empty tag, while log.info uses
	 * the Logger field of the same name.
	 */
	void log(String message) {
		Log.d("", message);
	}

	/**
	 * Positions below numColumns are placeholders and the rest map to position - numColumns, e.g.
	 * 5 items in 2 columns give a count of 7, and position 2 maps to item 0.
	 */
	public class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty or absent wrapped adapter gives 0, so no lone placeholder row appears.
			if(mOriginalAdapter == null || !(mOriginalAdapter.getCount()>0)) return 0;
			return getNumColumnsCompat() + mOriginalAdapter.getCount();
		}

		@Override
		public Object getItem(int pos) {
			// Placeholder cells have no item of the wrapped adapter.
			return mOriginalAdapter == null || pos < getNumColumnsCompat() ? null : mOriginalAdapter.getItem(pos - getNumColumnsCompat());
		}

		@Override
		public long getItemId(int pos) {
			return mOriginalAdapter == null || pos < getNumColumnsCompat() ? 0 : mOriginalAdapter.getItemId(pos - getNumColumnsCompat());
		}

		@Override
		public int getViewTypeCount(){
			// Delegates to the wrapped adapter, so mOriginalAdapter must be set.
			return mOriginalAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position){
			// Placeholder cells return ITEM_VIEW_TYPE_IGNORE, so the list never hands them to the
			// wrapped adapter as recycled views, and real rows keep the wrapped adapter's types.
			return position < getNumColumnsCompat() ? ListView.ITEM_VIEW_TYPE_IGNORE
					: mOriginalAdapter.getItemViewType(position - getNumColumnsCompat());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < getNumColumnsCompat()) {

				if (convertView == null) {
					// The cell is invisible, so it keeps its space while the header behind the
					// list shows through. Its final height covers both headers, e.g. 300 + 120 =
					// 420 px.
					convertView = new LinearLayout(getContext());
					AbsListView.LayoutParams mParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderViewHeight);
					mParams.height = mHeaderViewHeight + mSecondaryHeaderHeight;
					convertView.setLayoutParams(mParams);
					convertView.setVisibility(View.INVISIBLE);
				}
				return convertView;
			}
			int realPosition = (position - getNumColumnsCompat());
			return mOriginalAdapter.getView(realPosition, convertView, parent);
		}
	}

	/**
	 * The list observes only the inner adapter, whose counts are read live from the wrapped one,
	 * so each change is relayed to make the list refresh.
	 */
	DataSetObserver originalAdapterDataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			mFakeAdapter.notifyDataSetChanged();
		}
		@Override
		public void onInvalidated()
		{
			mFakeAdapter.notifyDataSetInvalidated();
		}
	};
}
