/*
 * Shows the news feed screen. The caller sets the label, feed path, encoding and headers first,
 * because onCreateView hands them to VPRssGridView.initRss a single time. onResume then puts the
 * label in the action bar title.
 */
package com.selsaria.viewerplus.ui.rss;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.Map;

public class VPRssFragment extends VPFragment {

	private static final Logger log = LoggerFactory.getLogger(VPRssFragment.class);
	
	private VPRssGridView rssView;
	
	/**
	 * rssPath starts as an empty string and label starts as null; encoding and headers stay null
	 * unless their setters are called.
	 */
	private String label, rssPath = "", encoding;
	
	private Map<String,String> headers = null;

	@Override
	public String getName() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rss, container, false);
        
        // Label text in top
        TextView labelText = (TextView) v.findViewById(R.id.rss_label);
        // The on-screen heading is fixed text. The label field only reaches the action bar title
        // in onResume.
        labelText.setText("News");
        
        rssView = (VPRssGridView) v.findViewById(R.id.rss_view);
        
        // The feed load starts here, so calling setRssPath, setEncoding or setHeaders after the
        // view exists does not reload anything.
        rssView.initRss(rssPath,encoding,headers);
        
        return v;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setRssPath(String rssPath) {
		this.rssPath = rssPath;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public void onResume() {
		super.onResume();
		log.info("onResume");
		
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setLogo(R.drawable.transparent_bg_resource);
		// A null label clears the title instead of leaving the title of the previous screen.
		if (label != null) {
			actionBar.setTitle(label);
		} else {
			actionBar.setTitle("");
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    log.info("onPause");
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.NEWS;
	}

}
