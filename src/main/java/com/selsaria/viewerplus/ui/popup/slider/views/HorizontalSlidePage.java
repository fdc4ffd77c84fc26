/*
 * Shows the current issue's pages in a ViewPager through a HorizontalSlidePageAdapter. Both
 * constructors load the page list before calling init(), which builds an adapter with the page
 * width for the current orientation. On a configuration change the children are dropped and init()
 * runs again, so the adapter is rebuilt with the new orientation's width.
 */
package com.selsaria.viewerplus.ui.popup.slider.views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.popup.slider.adapter.HorizontalSlidePageAdapter;

import java.util.List;

public class HorizontalSlidePage extends ViewPager {

	private final static Logger log = LoggerFactory
			.getLogger(HorizontalSlidePage.class);

	/**
	 * Loaded once in a constructor; every later init() reuses this same list.
	 */
	private List<IPage> pages;

	private float sliderPageWidthLand;
	private float sliderPageWidthPort;
	
	public HorizontalSlidePage(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The catalog id of the loaded issue is the argument to that issue's getPages, so an issue
		// must already be loaded in the manager when this view is built.
		long issueId = VPApplication.getInstance().getIssueManager().getIssue()
				.getCatalogItem().getId();
		pages = VPApplication.getInstance().getIssueManager().getIssue()
				.getPages(issueId);
	
		init();
	}

	public HorizontalSlidePage(Context context) {
		super(context);

		long issueId = VPApplication.getInstance().getIssueManager().getIssue()
				.getCatalogItem().getId();
		pages = VPApplication.getInstance().getIssueManager().getIssue()
				.getPages(issueId);
		
		init();
	}

	private void init() {
		
		log.info("init()");
		
		sliderPageWidthLand = getResources().getDimension(R.dimen.slider_page_width_land);
		sliderPageWidthPort = getResources().getDimension(R.dimen.slider_page_width_port);
		
		HorizontalSlidePageAdapter adapter;
		// Any orientation other than portrait, undefined included, uses the landscape width.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.info("portrait");
			adapter = new HorizontalSlidePageAdapter(pages, sliderPageWidthPort);
		}else {
			log.info("landscape");
			adapter = new HorizontalSlidePageAdapter(pages, sliderPageWidthLand);
		}		
		setAdapter(adapter);
		
		// Without clipping, pages can draw beyond the pager's bounds, and with zero margin and no
		// margin drawable adjacent pages sit flush.
		setClipChildren(false);
		setPageMargin(0);
		setPageMarginDrawable(null);
		
		hackScrollerSpeed();
		
	}
	
	private void hackScrollerSpeed() {
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Views built for the old width are removed before init() installs the new adapter.
		this.removeAllViews();
		init();
	}
}
