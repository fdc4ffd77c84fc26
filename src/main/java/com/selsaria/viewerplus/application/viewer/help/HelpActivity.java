/*
 * Shows the help as a swipeable pager with one page per entry of three parallel resource arrays
 * (images, titles, descriptions), plus a row of bullets marking the current page. onCreate loads
 * the arrays and builds one bullet per adapter page, the first marked selected. It then attaches
 * the adapter and a listener that repaints the bullets on each page change. onConfigurationChanged
 * rebuilds the bullets and reattaches the adapter, restoring the page that was showing. Each
 * resume reports the section to the tracker when the current issue has a catalog item.
 */
package com.selsaria.viewerplus.application.viewer.help;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

public class HelpActivity extends VPActivity implements VPTrackerSectionInterface {

	private static final Logger log = LoggerFactory
			.getLogger(HelpActivity.class);

	// Views
	ImageView bullet;
	LinearLayout containerBullet;
	ViewPager pager;

	HelpAdapter adapter;

	// Helper
	TypedArray mIcons;
	/**
	 * Read at the same index as mIcons, so this array and mDesc need at least as many entries as
	 * mIcons, whose length sets the page count.
	 */
	TypedArray mTitles;
	TypedArray mDesc;

	VPConfiguration vpConf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		vpConf = VPApplication.getInstance().getVPConfiguration();

		containerBullet = (LinearLayout) findViewById(R.id.bullet_container);
		pager = (ViewPager) findViewById(R.id.help_view_pager);

		Resources res = getResources();
		// The image array's length is the number of pages (see HelpAdapter.getCount).
		mIcons = res.obtainTypedArray(R.array.help_step_images);
		mTitles = res.obtainTypedArray(R.array.help_step_titles);
		mDesc = res.obtainTypedArray(R.array.help_step_desc);

		adapter = new HelpAdapter();

		// Clearing first leaves exactly one bullet per page, so child index i matches page i in
		// the listener below.
		containerBullet.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			bullet = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 5, 0);
			bullet.setLayoutParams(params);
			bullet.setImageResource(i == 0 ? R.drawable.bullet_selected
					: R.drawable.bullet_unselected);

			containerBullet.addView(bullet);
		}

		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				log.debug("containerBullet.getChildCount(): "
						+ containerBullet.getChildCount());
				// Marks only the child whose index equals the selected page and unmarks the rest;
				// children that are not ImageViews are skipped.
				for (int i = 0; i < containerBullet.getChildCount(); i++) {
					View v = containerBullet.getChildAt(i);
					if (!(v instanceof ImageView))
						continue;
					((ImageView) v)
							.setImageResource(i == pos ? R.drawable.bullet_selected
									: R.drawable.bullet_unselected);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ICatalogItem catalogItem = VPApplication.getInstance()
				.getIssueManager().getIssue().getCatalogItem();
		if (catalogItem != null) {
			VPApplication
					.getInstance()
					.getVPTracker2()
					.trackAppSectionOpen(VPAppSection.VIEWER_HELP, catalogItem);
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; the view is ignored and the activity simply
	 * closes.
	 */
	public void finish(View v) {
		super.finish();
	}

	/**
	 * Every menu item, including the Up arrow enabled in onCreate, is treated as a back press.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		onBackPressed();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The page is read before anything is rebuilt so setCurrentItem below can return the pager
		// to it after the adapter is set again.
		int position = pager.getCurrentItem();
		super.onConfigurationChanged(newConfig);

		// Looks the container up again rather than reusing the field, then refills it with a fresh
		// bullet per page.
		containerBullet = (LinearLayout) findViewById(R.id.bullet_container);

		containerBullet.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			bullet = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 5, 0);
			bullet.setLayoutParams(params);
			bullet.setImageResource(i == 0 ? R.drawable.bullet_selected
					: R.drawable.bullet_unselected);

			containerBullet.addView(bullet);
		}

		pager.setAdapter(adapter);
		pager.setCurrentItem(position);
	}
	
	@Override
	public VPAppSection getSectionName() {
		return null;
	}

	/**
	 * Builds each page on demand as a HelpStepView filled from the given position of all three
	 * arrays; the page view is also the key object, compared by identity in isViewFromObject.
	 */
	private class HelpAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mIcons.length();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			log.debug("Position: " + position);
			HelpStepView v = new HelpStepView(HelpActivity.this);
			v.setImage(mIcons.getDrawable(position));
			// Titles and descriptions are stored as HTML markup and shown as styled text.
			v.setLabel(Html.fromHtml(mTitles.getString(position)),
					Html.fromHtml(mDesc.getString(position)));
			// The adapter adds the page to the container itself, and destroyItem removes that same
			// object.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
