/*
 * Adapts a list of notes into TextOverlayNoteItemView rows, reusing a recycled row when the list
 * supplies one and filling it from the note at that position.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.util.List;

public class TextOverlayNoteItemViewAdapter extends ArrayAdapter<INote> {
	public TextOverlayNoteItemViewAdapter(Context context, int textViewResourceId, List<INote> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextOverlayNoteItemView item;

		// A recycled view is cast to TextOverlayNoteItemView, so this adapter's list must only
		// hand back rows it created.
		if (convertView == null) {
			item = new TextOverlayNoteItemView(parent.getContext());
		} else {
			item = (TextOverlayNoteItemView) convertView;
		}

		item.setNote(getItem(position));
		return item;
	}
}
