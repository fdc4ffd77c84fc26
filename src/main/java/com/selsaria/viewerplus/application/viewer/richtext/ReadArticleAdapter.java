/*
 * Binds articles to list rows as ReadArticleItemView instances, recycling a row when the list
 * passes one back.
 */
package com.selsaria.viewerplus.application.viewer.richtext;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

public class ReadArticleAdapter extends ArrayAdapter<IArticle> {

	public ReadArticleAdapter(Context context, int textViewResourceId,
			List<IArticle> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ReadArticleItemView item;

		if (convertView == null) {
			item = new ReadArticleItemView(parent.getContext());
		} else {
			item = (ReadArticleItemView) convertView;
		}

		// Each call sets the title again, so a reused row shows the article at its new position.
		item.setItem(this.getItem(position));
		return item;
	}

}
