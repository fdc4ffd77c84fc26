/*
 * Shows one voice note as a list row with a single label made of a fixed prefix and the note's
 * date and time; only the note's timestamp is read, not its data.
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

public class VocalNoteItemView extends LinearLayout {

	TextView label;

	public VocalNoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VocalNoteItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.vocalnoteflow_list_item, this);
		label = (TextView) findViewById(R.id.vocalnote_flow_list_item_note);
	}

	public void setVocalNote(INote vocalnote) {
		Date timestamp;
		timestamp = vocalnote.getTimestamp();
		// Unlike the text-note row, this pattern adds 24-hour hours and minutes after the day,
		// full month name and year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm");
		label.setText("Nota Vocale del " + sdf.format(timestamp));
	}
}
