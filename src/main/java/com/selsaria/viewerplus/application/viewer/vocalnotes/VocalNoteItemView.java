/*
 * Row view for one voice note: it inflates the list item layout into itself and shows a label
 * built from a fixed prefix and the note's timestamp.
 */
package com.selsaria.viewerplus.application.viewer.vocalnotes;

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

		label     = (TextView) findViewById(R.id.vocalnote_flow_list_item_note);
	}

	public void setVocalNote(INote vocalnote) {
		Date timestamp=vocalnote.getTimestamp();
		// Pattern gives day, full month name, four-digit year and 24-hour hour:minute, with the
		// month name in the default locale.
		SimpleDateFormat sdf=new SimpleDateFormat("dd MMMM yyyy HH:mm");
		label.setText("Nota Vocale del "+sdf.format(timestamp));
	}	
}
