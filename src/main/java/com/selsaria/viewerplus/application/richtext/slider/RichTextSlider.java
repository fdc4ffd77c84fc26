/*
 * Shows every view from a ListAdapter in one horizontally scrolling row and tracks a single
 * selected child. setAdapter clears the scroll view and rebuilds its inner LinearLayout. Each
 * child is wired so that a tap first runs the click listener and then the selected listener. The
 * default click listener and setSelectedItem share mLastSelection, which they use to clear the
 * previous child's selected state before marking the new one.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class RichTextSlider extends HorizontalScrollView {
	private ListAdapter adapter;
	private LinearLayout container;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	private AdapterView.OnItemClickListener onItemClickListener;
	
	/**
	 * Index of the child last marked selected; it starts at 0 and is not reset when the adapter
	 * changes.
	 */
	private int mLastSelection;

	public RichTextSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RichTextSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RichTextSlider(Context context) {
		super(context);
		init();
	}

	/**
	 * The constructors call this before any adapter exists, so there the loop is skipped and only
	 * the empty container is added; the children are built when setAdapter calls it again.
	 */
	private void init(){
		container = new LinearLayout(getContext());
		container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);		
		//Initialization of layout
		if(adapter != null){
			for(int i=0; i<adapter.getCount(); i++){
				// Passes null as the recycled view, so the adapter creates a fresh view for each
				// position.
				View v = adapter.getView(i, null, container);
				container.addView(v);
				// Copied into a final local so each click handler reports its own index.
				final int position = i;
				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onItemClickListener.onItemClick(null, v, position, v.getId());
						onItemSelectedListener.onItemSelected(null, v, position, v.getId());
					}
				});
			}
		}
		// Runs on every rebuild, so a click listener set before setAdapter is replaced by the
		// default one.
		RichTextSlider.this.setOnItemClickListener(RichTextSlider.this.getDefaultOnItemClickListener());
	}

	public void setAdapter(ListAdapter adapter){
		this.adapter = adapter;
		// Removes the old container before init adds a new one, since a HorizontalScrollView holds
		// only one direct child.
		this.removeAllViews();
		init();
	}
	
	public ListAdapter getAdapter(){
		return this.adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		this.onItemClickListener = onItemClickListener;
	}
	
	private AdapterView.OnItemClickListener getDefaultOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With mLastSelection 2 and a tap on child 4, child 2 is deselected, child 4 is
				// selected, and mLastSelection becomes 4.
				if (container.getChildAt(mLastSelection).isSelected()) {
					container.getChildAt(mLastSelection).setSelected(false);
				}
				view.setSelected(true);
				mLastSelection = position;
			}
		};
	}
	
	public void setSelectedItem(int position) {
		if (container.getChildAt(mLastSelection).isSelected()) {
			container.getChildAt(mLastSelection).setSelected(false);
		}
		View v = container.getChildAt(position);
		v.setSelected(true);
		mLastSelection = position;
		// Unlike a tap, this path notifies only the selected listener, not the click listener.
		onItemSelectedListener.onItemSelected(null, v, position, v.getId());
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener){
		this.onItemSelectedListener = onItemSelectedListener;
	}
	public AdapterView.OnItemSelectedListener getOnItemSelectedListener(){
		return this.onItemSelectedListener;
	}

}
