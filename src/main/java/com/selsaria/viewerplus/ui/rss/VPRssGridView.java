/*
 * Inflates a layout holding a progress bar and a grid. initRss then fetches and parses a feed on a
 * background task and fills the grid on the UI thread through VPRssAdapter. The parsed feed passes
 * from doInBackground to onPostExecute through the shared feed field. Tapping a cell opens a
 * VPRssItemDetailsDialog for that item. Integer resources chosen by orientation set the column
 * count, both after loading and on every configuration change.
 */
package com.selsaria.viewerplus.ui.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.ui.rss.adapter.VPRssAdapter;
import com.selsaria.viewerplus.viewer.SafeAsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

/**
 * Grid of feed items loaded once per initRss call; the progress bar stays visible until a feed is
 * parsed or loading fails.
 */
public class VPRssGridView extends RelativeLayout {
	
	private static final Logger log = LoggerFactory.getLogger(VPRssGridView.class);
	
	// Num of grid columns for portrait and landscape views
	private static final int NUM_COLUMNS_PORTRAIT_RES = R.integer.showcase_num_columns_portrait;
	private static final int NUM_COLUMNS_LANDSCAPE_RES = R.integer.showcase_num_columns_landscape;

	/**
	 * Assigned only in initRss's onPreExecute, so it is null until initRss has run;
	 * onConfigurationChanged depends on it.
	 */
	private GridView rssView;

	/**
	 * Written on the background thread and read in onPostExecute. If reading throws one of the
	 * caught exceptions, this field is not assigned.
	 */
	RssFeed feed; // RssFeed

	String titleXml = null; // RssItem Title

	String linkXml = null; // RssItem Link

	String pubDateXml = null; // RssItem Pubdate

	ProgressBar progressBar;
	
	private Context context;

	VPRssAdapter adapter;

	public VPRssGridView(Context context) {
		super(context);
		this.context = context;
		log.debug("VPRssGridView constructor 1");
		// Inflating with this view as root attaches the layout's children here, which lets the
		// findViewById calls below find them.
		inflate(context, R.layout.view_rss, this);
		progressBar = (ProgressBar)findViewById(R.id.rss_progress_bar);

	}

	public VPRssGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		log.debug("VPRssGridView constructor 2");
		inflate(context, R.layout.view_rss, this);
		progressBar = (ProgressBar)findViewById(R.id.rss_progress_bar);

	}

	public VPRssGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		log.debug("VPRssGridView constructor 3");
		inflate(context, R.layout.view_rss, this);
		progressBar = (ProgressBar)findViewById(R.id.rss_progress_bar);

	}

	/**
	 * Suppresses lint's API-level warning for executeOnExecutor, which is only reached on SDK 13
	 * and above.
	 */
	@SuppressLint("NewApi")
	public void initRss(final String rssPath, final String encoding, final Map<String,String> headers) {
		
		SafeAsyncTask<Void, Void, Void> asyncTask = new SafeAsyncTask<Void, Void, Void>() {
			
			Context context = VPRssGridView.this.context;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before the background work starts, so the grid is found
				// and hidden before any result can arrive.
				rssView = (GridView)findViewById(R.id.rss_grid);
				rssView.setVisibility(GONE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					URL url = new URL(rssPath);
					feed = RssReader.read(url,encoding,headers);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// With a null feed the spinner is hidden, the grid stays GONE and an error is
				// shown to the user.
				if (feed != null) {
					ArrayList<RssItem> rssItems = feed.getRssItems();
					// A new TextView has no id set, so the value passed here is View.NO_ID.
					adapter = new VPRssAdapter(context, new TextView(context).getId(),
							rssItems);
					// For example, in portrait the column count is read from
					// showcase_num_columns_portrait; every other orientation uses the landscape
					// resource.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						rssView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES));
					} else {
						rssView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES));
					}
					rssView.setAdapter(adapter);
					rssView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									Log.e("RSS", "onItemClick " + position);
			
									// The item is looked up by the tapped position. The
									// translucent, title-less theme lets the dialog cover the
									// screen.
									VPRssItemDetailsDialog dialog = new VPRssItemDetailsDialog(
											getContext(), android.R.style.Theme_Translucent_NoTitleBar);
									dialog.setItem(adapter.getItem(position));
									dialog.show();
								}
							});
					
					progressBar.setVisibility(GONE);
					rssView.setVisibility(VISIBLE);
				} else {
					progressBar.setVisibility(GONE);
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
				}
			}
			
		};
		
		// executeOnExecutor is only available from API 11. On newer versions the thread pool lets
		// this load run alongside other AsyncTasks instead of waiting in the default serial queue.
		if (Build.VERSION.SDK_INT <= 12) {
			asyncTask.execute();
		} else {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	  	// Reads the orientation from the current resources rather than from newConfig. It then
	  	// applies the same column choice as onPostExecute.
	  	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	  		rssView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES));
		} else {
			rssView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES));
		}
	}

}
