/*
 * Compound list row that inflates noteflow_list_item and fills its two text views from a note: the
 * raw data string, which for text overlays is JSON, and the timestamp formatted as day, full month
 * name and year.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextOverlayNoteItemView extends LinearLayout
{
	TextView label;
	TextView timestamp;

	public TextOverlayNoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextOverlayNoteItemView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context)
	{
		inflate(context, R.layout.noteflow_list_item, this);

		label = (TextView) findViewById(R.id.note_flow_list_item_note);
		timestamp = (TextView) findViewById(R.id.note_flow_list_item_timestamp);
		
	}
	
	public void setNote(INote note){
		label.setText(note.getData());
		Date timestamp = note.getTimestamp();
		// The pattern uses the default locale, so month names follow the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
	    this.timestamp.setText(sdf.format(timestamp));
	}
}
