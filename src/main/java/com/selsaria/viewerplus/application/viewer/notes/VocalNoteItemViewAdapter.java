/*
 * Binds a list of voice notes to VocalNoteItemView rows, reusing a recycled row when given one and
 * otherwise building a new one from the parent's context.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.util.List;

public class VocalNoteItemViewAdapter extends ArrayAdapter<INote> {

	public VocalNoteItemViewAdapter(Context context, int textViewResourceId,
			List<INote> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VocalNoteItemView item;

		if (convertView == null) {
			item = new VocalNoteItemView(parent.getContext());
		} else {
			item = (VocalNoteItemView) convertView;
		}

		// Rebinding on every call keeps a recycled row from showing the note it last held.
		item.setVocalNote(this.getItem(position));
		return item;
	}

}
