/*
 * Provides one search result row: a layout inflated into this RelativeLayout, with setters for its
 * label text and cover bitmap. Every constructor calls init, so tv and cover are set however the
 * row is created.
 */
package com.selsaria.viewerplus.ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class SearchListItem extends RelativeLayout {

	private TextView tv;
	private ImageView cover;

	public SearchListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SearchListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchListItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Passing this as the root attaches the inflated layout's views as children of this row.
		inflate(context, R.layout.popup_search_result_item, this);
		tv = (TextView) findViewById(R.id.item_result);
		cover = (ImageView) findViewById(R.id.cover_result);
	}

	public void setText(String text) {
		tv.setText(text);
	}

	public void setImageCover(Bitmap bm) {
		cover.setImageBitmap(bm);
	}

}
