/*
 * Shows one catalog issue as a grid cell, with a cover, names, a price and buttons whose
 * visibility follows the issue's state, plus a download progress bar. populateLayout fills the
 * text, loads the cover from the grid adapter's soft cache or through the image loader, and then
 * refreshes state and progress. onIssueStateChanged chooses which of the read, download and
 * purchase buttons show. Clicks hand the current item and the catalog key's app id to the shared
 * actions object. Progress comes from persisted issue data and the download queue.
 */
package com.selsaria.viewerplus.application.newsstand.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.lang.ref.SoftReference;
import java.util.Map;

public class KioskIssueView extends AbstractIssueView {

	private final static Logger log = LoggerFactory.getLogger(KioskIssueView.class);

	/**
	 * Read is used for downloaded or deleting issues, can-read for partial downloads that are
	 * already openable, and downloading while reading is disabled.
	 */
	public final static int BUTTON_READ_RES = R.string.read_button;
	public final static int BUTTON_CAN_READ_RES = R.string.can_read_button;
	public final static int BUTTON_DOWNLOADING_RES = R.string.downloading_button;
	
	protected TextView magazineName;
	protected TextView publisherName;
	protected TextView label;
	protected Button purchaseButton;
	protected Button readButton;
	protected Button downloadButton;
	protected ImageButton issueOptionsButton;
	protected ImageView cover;
	protected TextView progressText;
	protected ProgressBar progressBar;

	/**
	 * Set by the three-argument setItem. populateLayout uses the shared cover cache only when this
	 * is a KioskGridAdapter.
	 */
	protected Adapter adapter;
	
	public KioskIssueView(Context context) {
		super(context);
	}

	public KioskIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KioskIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
	/**
	 * The layout is attached to this view itself. init must come after it because it looks up the
	 * children that inflation creates.
	 */
	@Override
	protected void inflate() {
		inflate(context, R.layout.view_issues_grid_item, this);
		init();
	}

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Purchase, read and download forward to the actions object with getCatalogKey().getAppId(),
	 * so a catalog key must be present by the time they are tapped.
	 */
	protected void init() {
		magazineName = (TextView)findViewById(R.id.magazine_name);
		publisherName = (TextView)findViewById(R.id.publisher_name);
		label = (TextView)findViewById(R.id.label);
		purchaseButton = (Button)findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActions().purchaseIssue(KioskIssueView.this, getCatalogKey().getAppId(), getItem());				
			}
		});

		readButton = (Button)findViewById(R.id.read_button); 
		readButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActions().readIssue(KioskIssueView.this, getCatalogKey().getAppId(), getItem());				
			}
		});

		downloadButton = (Button)findViewById(R.id.download_button);
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActions().downloadIssue(KioskIssueView.this, getCatalogKey().getAppId(), getItem());				
			}
		});

		issueOptionsButton = (ImageButton)findViewById(R.id.issue_options_menu);
		issueOptionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is built afresh on each tap, anchored to the options button. Only the
				// all-issues entry is handled; other entries return false.
				PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
				popupMenu.getMenuInflater().inflate(R.menu.issue_kiosk_options_menu, popupMenu.getMenu());
				PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean handled = false;
							switch(item.getItemId()) {
							case R.id.all_issues_option:
								showMonohead();
								handled = true;
								break;
							default:
								break;
							}
							return handled;
						}
				};
				popupMenu.setOnMenuItemClickListener(listener);
		        popupMenu.show();			
			}
		});
		cover = (ImageView)findViewById(R.id.cover);
		cover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showMonohead();
			}
		});
		progressText = (TextView)findViewById(R.id.cover_progress_text);
		progressBar = (ProgressBar)findViewById(R.id.cover_progress_bar);
	}
	
	@Override 
	public void setItem(ICatalogKey catalogKey, ICatalogItem item) {
		super.setItem(catalogKey, item);
    	log.info("setItem " + item.getIssueCode());
	}

	/**
	 * Each listed state sets the visibility of all three buttons and both progress widgets, so a
	 * recycled cell keeps nothing from an earlier state. States not listed change nothing.
	 */
	@Override
	protected void onIssueStateChanged(IssueState state) {
		switch (state) {
		case NOT_PURCHASED:
			readButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			purchaseButton.setVisibility(View.VISIBLE);    		
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			break;
		case PURCHASED:
			purchaseButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			break;
		case FREE:
			purchaseButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			break;
		// Deleting keeps the read button visible but disabled, with a spinning bar and empty
		// percentage text.
		case DELETING:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_READ_RES);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			setProgressIndeterminate();
			break;
		case DOWNLOADED:
		case NEED_UPDATE:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_READ_RES);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			break;
		// READABLE and INCOMPLETE allow reading while progress stays visible. DOWNLOADING shows
		// the same progress but disables the read button.
		case READABLE:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			restoreDownloadProgress();
			break;
		case DOWNLOADING:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_DOWNLOADING_RES);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			restoreDownloadProgress();
			break;
		case INCOMPLETE:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			restoreDownloadProgress();
			break;
		default:
			break;
		}
	}

	@Override
	protected void populateLayout() {
		if (getItem() != null) {
			magazineName.setText(getItem().getMagazineName());
			label.setText(getItem().getLabel());
			publisherName.setText(getItem().getPublisherName());
			// When a price is known, it follows the label after two spaces.
			String purchaseButtonText = context.getResources().getString(R.string.purchase_button);
			if (getPrice() != null) {
				purchaseButtonText += "  " + getPrice();
			}
			purchaseButton.setText(purchaseButtonText);

			// The placeholder is set first so a recycled cell does not show the previous issue's
			// cover while the new one loads.
			cover.setImageResource(R.drawable.issue_placeholder);
			
			if (adapter instanceof KioskGridAdapter) {
				final KioskGridAdapter kioskGridAdapter = (KioskGridAdapter) adapter;
				Map<Long, SoftReference<Bitmap>> cache = kioskGridAdapter.getCoverCache();
				final Long itemId = getItem().getId();
				SoftReference<Bitmap> cachedRef = cache.get(itemId);
				Bitmap cachedCover = cachedRef != null ? cachedRef.get() : null;
				// A key present with a cleared soft reference falls through to a fresh load.
				if (cachedCover != null) {
					// Cancelling any pending loader task for this ImageView stops a slower load
					// for an earlier item from replacing the cached cover.
					imageLoader.cancelDisplayTask(cover);
					cover.setImageBitmap(cachedCover);
				} else {
					// Caches in memory and on disk, respects EXIF orientation, and decodes as
					// RGB_565, which uses two bytes per pixel instead of four.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.build();
					imageLoader.displayImage(getItem().getCoverSmallUrl(), cover, options, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							Map<Long, SoftReference<Bitmap>> cache = kioskGridAdapter.getCoverCache();
							// The bitmap is stored under the id of the item bound when loading
							// started.
							cache.put(itemId, new SoftReference<Bitmap>(loadedImage));
							cover.setImageBitmap(loadedImage);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}
			} else {
				// Without the grid adapter, the cover URL is fetched through the application's
				// image cache on the shared thread pool. This task sets nothing on the cover.
				AsyncTask<Void, Void, Void> coverLoadingTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						VPApplication.getInstance().getImageCache()
							.getImage(getItem().getCoverSmallUrl());
						return null;
					}
	
					@Override
					protected void onPostExecute(Void result) {
					}
				};
				coverLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// Restoring progress after the state refresh lets the bar reflect persisted bytes for
			// states that show it.
			refreshItemState();
			restoreDownloadProgress();
		}
	}

	/**
	 * Percentage is downloaded issue bytes plus downloaded page bytes over the total length: 3,000
	 * + 2,000 of 10,000 gives 50. With no record the bar becomes indeterminate. A zero total
	 * returns early and leaves the bar unchanged.
	 */
	public void restoreDownloadProgress() {
		IssueData persistedData = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueData(getItem().getId());
    	if (persistedData != null) {
    		if (persistedData.totalLength == 0) {
    			return;
    		}
    		log.info("Restoring download progress...");    			
    		log.info("downloaded bytes:" + persistedData.downloadedBytes + " of " + persistedData.totalLength);
	    	log.info("pages downloaded bytes:" + persistedData.pagesDownloadedBytes + " of " + persistedData.pagesLength);
	    	// The 100L factor makes the product long before dividing, and integer division
	    	// truncates, so 4,999 of 10,000 gives 49.
	    	int progress = (int)(((persistedData.downloadedBytes + persistedData.pagesDownloadedBytes) * 100L)/persistedData.totalLength);
	    	log.info("percentage:" + progress);
	    	setProgress(progress);
    	} else {
    		setProgressIndeterminate();
    	}
	}
	
	/**
	 * Runs on the calling thread, unlike setProgress, and blanks the percentage text.
	 */
	public void setProgressIndeterminate() {
		log.info("refresh progresss indeterminate");
		progressBar.setIndeterminate(true);
		progressText.setText("");		
	}

	/**
	 * Posting queues the widget updates on the view's UI thread. The item id is read when the
	 * runnable runs, not when it is posted.
	 */
	public void setProgress(final int progress) {
		post(new Runnable() {
			@Override
			public void run() {
				log.info("refresh progress: " + progress);
				// An issue still waiting in the download queue gets a spinning bar, but the
				// percentage text is written either way.
				boolean indeterminate = IssueDownloadReferee.getInstance().isInQueue(getItem().getId());
				log.info("setProgress indeterminate: " + indeterminate);
				progressBar.setIndeterminate(indeterminate);
				if (!indeterminate) {
					progressBar.setProgress(progress);
				}
				progressText.setText(progress + "%");
			}
		});
	}

	/**
	 * Only the three action buttons change; the cover and the options button stay clickable.
	 */
	@Override
	public void lockButtons() {
		readButton.setClickable(false);
		purchaseButton.setClickable(false);
		downloadButton.setClickable(false);
	}

	@Override
	public void unlockButtons() {
		readButton.setClickable(true);
		purchaseButton.setClickable(true);
		downloadButton.setClickable(true);
	}

	/**
	 * The adapter is stored before super.setItem, so any layout population the base class runs
	 * while binding already sees it.
	 */
	public void setItem(ICatalogKey catalogKey, ICatalogSectionItem item, KioskGridAdapter adapter) {
		this.adapter = adapter;
		super.setItem(catalogKey, item);	
	}

	/**
	 * Reached from both the cover tap and the all-issues menu entry; the last argument is always
	 * null here.
	 */
	protected void showMonohead() {
		getActions().showMonohead(this, getCatalogKey().getAppId(), getItem(), null);
	}
}
