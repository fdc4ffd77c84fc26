/*
 * Dialog body built from the view_vpdialog layout: a title bar with left and right button
 * containers, plus a content container. init inflates that layout and caches the containers, so it
 * must run before anything is added. The attribute constructor then inflates optional layout
 * resources into those containers and sets a title string, while VPDialog forwards its title and
 * content calls here.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class VPDialogView extends LinearLayout {
	//title related items
	TextView title;
	/**
	 * Containers found in init; views added later appear beside the title.
	 */
	LinearLayout leftTitleButtons;
	LinearLayout rightTitleButtons;

	//content view
	LinearLayout content;

	public VPDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// getResourceId returns 0 for an attribute that is not set, and each 0 below skips that
		// step.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VPDialogView);

		int left = a.getResourceId(R.styleable.VPDialogView_leftTitleLayout, 0);
		int right = a.getResourceId(R.styleable.VPDialogView_rightTitleLayout, 0);
		int content = a.getResourceId(R.styleable.VPDialogView_contentLayout, 0);
		int titleRes = a.getResourceId(R.styleable.VPDialogView_title, 0);
		Log.d("VPDialogView", "layoutLeft ="+left);
		Log.d("VPDialogView", "layoutRight ="+right);
		Log.d("VPDialogView", "content ="+content);
		Log.d("VPDialogView", "titleRes ="+titleRes);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(left != 0) {
			// Passing a parent attaches the inflated views to that container.
			li.inflate(left, leftTitleButtons);
		}
		if(right != 0) {
			li.inflate(right, rightTitleButtons);
		}
		if(content != 0) {
			li.inflate(content, this.content);
		}
		if(titleRes != 0) {
			String titleString = getResources().getString(titleRes);
			setTitle(titleString);
		}
		a.recycle();
	}

	public VPDialogView(Context context) {
		super(context);
		init();
	}

	private void init(){
		// With this as root, the layout's views become children of this LinearLayout.
		inflate(getContext(), R.layout.view_vpdialog, this);
		title = (TextView)findViewById(R.id.dialog_reader_title);
		leftTitleButtons = (LinearLayout)findViewById(R.id.dialog_reader_title_left_view);
		rightTitleButtons = (LinearLayout)findViewById(R.id.dialog_reader_title_right_view);
		content = (LinearLayout)findViewById(R.id.dialog_reader_content_view);
		
		// swallow clicks on the title bar
		findViewById(R.id.dialog_reader_title_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	public void setTitle(CharSequence title) {
		this.title.setText(title);
	}

	public void addViewToLeftOfTitle(View v){
		leftTitleButtons.addView(v);
	}
	
	public void addViewToRightOfTitle(View v){
		rightTitleButtons.addView(v);
	}

	/**
	 * The params apply inside the content container, not to this view.
	 */
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		content.addView(view, params);
	}

}
