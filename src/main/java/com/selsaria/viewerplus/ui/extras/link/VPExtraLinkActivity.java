package com.selsaria.viewerplus.ui.extras.link;

import android.os.Bundle;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

/**
 * Web view for link extras: besides the "url" and "label" of VPWebViewActivity it reads
 * "issueId", "pageId" and "areaId" to track the view of the extra.
 */
public class VPExtraLinkActivity extends VPWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra is looked up in the issue currently open in the issue manager.
		IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
		// A missing id reads as 0.
		IExtra extra = issue.getExtraForPageIdAndAreaId(getIntent().getLongExtra("issueId", 0),
				getIntent().getLongExtra("pageId", 0), getIntent().getLongExtra("areaId", 0));
		// Without a matching extra the page still shows; only the tracking is skipped.
		if (extra != null) {
			VPApplication.getInstance().getVPTracker2().trackExtraContentView(issue.getCatalogItem(), extra, VPTrackerInterface2.EventState.PUNCTUAL);
		}
	}
}
