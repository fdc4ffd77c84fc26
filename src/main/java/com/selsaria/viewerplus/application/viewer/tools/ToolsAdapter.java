/*
 * Lists tools by their default name, inflating a view_tool_item row for each position and putting
 * the name into its text view.
 */
package com.selsaria.viewerplus.application.viewer.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

import java.util.List;

public class ToolsAdapter extends ArrayAdapter<Tool>{

	private static final Logger log = LoggerFactory.getLogger(ToolsAdapter.class);
	
	public ToolsAdapter(Context context, int resource, List<Tool> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	     
	    LinearLayout ll= (LinearLayout) li.inflate(R.layout.view_tool_item,null);
	    TextView text = (TextView) ll.findViewById(R.id.view_tool_item_text);
	    // Each tool needs a name object; the logged and shown label is its default name, read from
	    // the "default" field of the tool's JSON name.
	    log.info("getView - Tool:%s", getItem(position).getName().getDefaultName());
	    text.setText(getItem(position).getName().getDefaultName());	    
		return ll;
	}
}
