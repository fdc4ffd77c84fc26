/*
 * Adapts notes into VocalNoteItemView rows, reusing the recycled row when given one and setting it
 * from the note at that position.
 */
package com.selsaria.viewerplus.application.viewer.vocalnotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.util.List;

public class VocalNoteItemViewAdapter extends ArrayAdapter<INote> {

	public VocalNoteItemViewAdapter(Context context, int textViewResourceId, List<INote> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VocalNoteItemView item;

		// The recycled view is cast to VocalNoteItemView, so only rows built by this adapter
		// should come back here.
		if (convertView == null) {
			item = new VocalNoteItemView(parent.getContext());
		} else {
			item = (VocalNoteItemView) convertView;
		}

		item.setVocalNote(getItem(position));
		return item;
	}
}
