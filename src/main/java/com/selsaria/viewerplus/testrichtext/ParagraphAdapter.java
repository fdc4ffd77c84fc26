/*
 * List adapter that shows each ParagraphDescriptor as a ParagraphView, rebuilding the view's
 * contents for every row it binds.
 */
package com.selsaria.viewerplus.testrichtext;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ParagraphAdapter extends ArrayAdapter<ParagraphDescriptor> {

	public ParagraphAdapter(Context context, int resource,
			List<ParagraphDescriptor> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParagraphView paragraph;
		// Recycled rows are cast to ParagraphView, so convertView must come from this adapter;
		// setParagraph then clears the row's old children.
		if (convertView == null) {
			paragraph = new ParagraphView(getContext());
		} else {
			paragraph = (ParagraphView) convertView;
		}
		paragraph.setParagraph(getItem(position));
		return paragraph;
	}

}
