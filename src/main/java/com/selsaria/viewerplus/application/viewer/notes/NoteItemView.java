/*
 * Shows one text note as a list row: the view inflates its own row layout once, keeps the
 * note-text and date TextViews, and setNote rewrites both on each bind, so a reused row never
 * keeps old content.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteItemView extends LinearLayout {

	TextView label;
	TextView timestamp;

	public NoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NoteItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.noteflow_list_item, this);

		// find children
		label = (TextView) findViewById(R.id.note_flow_list_item_note);

		timestamp = (TextView) findViewById(R.id.note_flow_list_item_timestamp);

	}

	public void setNote(INote note) {
		label.setText(note.getData());
		Date timestamp;
		timestamp = note.getTimestamp();
		// The pattern gives a two-digit day, the full month name and a four-digit year in the
		// device's default locale, with no time of day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
		this.timestamp.setText(sdf.format(timestamp));

	}
}
