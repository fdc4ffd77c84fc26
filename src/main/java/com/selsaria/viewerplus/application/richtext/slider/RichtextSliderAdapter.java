/*
 * Supplies one RichTextSliderMiniature per item of a list of IArticle objects, such as the views
 * RichTextSlider lays out.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

public class RichtextSliderAdapter extends ArrayAdapter<IArticle> {

	public RichtextSliderAdapter(Context context, int textViewResourceId, List<IArticle> objects) {
		super(context, textViewResourceId, objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RichTextSliderMiniature view;
		if(convertView == null){
			view = new RichTextSliderMiniature(parent.getContext());
		}else{
			// A recycled view must be a RichTextSliderMiniature; setArticle then reloads its image
			// and title for the new position.
			view = (RichTextSliderMiniature)convertView;
		}
		view.setArticle(getItem(position));
		return view;
	}

}
