/*
 * Shows an article as a list row holding only its title; both constructors inflate the row layout,
 * and setItem replaces the title on each bind.
 */
package com.selsaria.viewerplus.application.viewer.richtext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

public class ReadArticleItemView extends LinearLayout {

	private TextView articleTitle;

	public ReadArticleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReadArticleItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Inflating with this as root attaches the layout's children here, which lets findViewById
		// below locate the title view.
		inflate(getContext(), R.layout.richtext_flow_list_item, this);

		// find children

		articleTitle = (TextView) findViewById(R.id.read_article_flow_list_item_title);
	}

	public void setItem(IArticle article) {
		articleTitle.setText(article.getTitle());
	}
}
