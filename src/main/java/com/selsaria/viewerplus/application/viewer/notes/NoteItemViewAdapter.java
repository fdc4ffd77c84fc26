/*
 * Binds a list of notes to list rows, one NoteItemView per visible position.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.util.List;

public class NoteItemViewAdapter extends ArrayAdapter<INote> {

	public NoteItemViewAdapter(Context context, int textViewResourceId,
			List<INote> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NoteItemView item;

		// Reuses a recycled row when the list offers one, else builds a new row; either way the
		// row is rebound to the note at this position.
		if (convertView == null) {
			item = new NoteItemView(parent.getContext());
		} else {
			item = (NoteItemView) convertView;
		}

		item.setNote(this.getItem(position));
		return item;
	}

}
