/*
 * Section header view for the tray: init inflates the header layout into this view and keeps its
 * label TextView, which setLabelText fills and getLabelTextView exposes. Both constructors run
 * init, so the label exists before any setter is called.
 */
package com.selsaria.viewerplus.ui.tray.section;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class TraySectionView extends AbstractTraySectionView {

	private TextView mLabelTextView;
	
	public TraySectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TraySectionView(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		
		inflate(getContext(), R.layout.view_tray_item_header, this);
		
		mLabelTextView = (TextView) findViewById(R.id.tray_item_header);
	}

	public TextView getLabelTextView() {
		
		return mLabelTextView;
	}
	
	public void setLabelText(String text) {
		
		mLabelTextView.setText(text);
	}

	@Override
	void show() {
		
		
	}

	@Override
	void hide() {
		
		
	}
}
