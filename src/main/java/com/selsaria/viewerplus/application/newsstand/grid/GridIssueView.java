/*
 * Shows one catalog issue as a grid cell: magazine and publisher texts, a purchase button with the
 * price, the cover image, the action buttons and the download progress. inflate loads the layout,
 * and init binds the widgets and sends button and menu clicks to getActions(). populateLayout then
 * fills the widgets from the current item. Covers are read from, and written to, the
 * soft-reference map owned by the IssueGridAdapter set through the three-argument setItem.
 * onIssueStateChanged chooses which button and progress widgets are shown, and
 * restoreDownloadProgress turns the catalog's byte counts into a percentage.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MenuInflater;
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

public class GridIssueView extends AbstractIssueView {

	private static final Logger log = LoggerFactory
			.getLogger(GridIssueView.class);
	/**
	 * String resource ids for the read button's label; onIssueStateChanged picks one per state and
	 * passes it to setText.
	 */
	public static final int BUTTON_READ_RES = R.string.read_button;
	public static final int BUTTON_CAN_READ_RES = R.string.can_read_button;
	public static final int BUTTON_DOWNLOADING_RES = R.string.downloading_button;
	/*
	 * elements
	 */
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
	 * A single loader instance shared by every cell, so its memory and disk caches serve the whole
	 * grid.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set only by the three-argument setItem. When it is an IssueGridAdapter, covers go through
	 * its map; otherwise populateLayout takes the AsyncTask branch.
	 */
	protected Adapter adapter;

	public GridIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GridIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridIssueView(Context context) {
		super(context);
	}

	@Override
	protected void inflate() {
		inflate(context, R.layout.view_issues_grid_item, this);
		// init must run after the layout is inflated into this view, because findViewById only
		// finds children that are already attached.
		init();
	}

	protected void init() {
		magazineName = (TextView) findViewById(R.id.magazine_name);
		publisherName = (TextView) findViewById(R.id.publisher_name);
		label = (TextView) findViewById(R.id.label);
		// buttons
		purchaseButton = (Button) findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key and item are read when the click happens, so a recycled cell acts on the
				// item it holds at that moment.
				getActions().purchaseIssue(GridIssueView.this,
						getCatalogKey().getAppId(), getItem());
			}
		});
		readButton = (Button) findViewById(R.id.read_button);
		readButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActions().readIssue(GridIssueView.this,
						getCatalogKey().getAppId(), getItem());
			}
		});
		downloadButton = (Button) findViewById(R.id.download_button);
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActions().downloadIssue(GridIssueView.this,
						getCatalogKey().getAppId(), getItem());
			}
		});
		// options menu
		issueOptionsButton = (ImageButton) findViewById(R.id.issue_options_menu);
		issueOptionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(getContext(),
						issueOptionsButton);
				MenuInflater inflater = popupMenu.getMenuInflater();
				inflater.inflate(R.menu.issue_grid_options_menu,
						popupMenu.getMenu());
				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Only the summary entry is handled and returns true; any other id
								// returns false and leaves the event unhandled.
								final int id = item.getItemId();
								boolean res = false;
								if (id == R.id.show_summary_option) {
									showSummary();
									res = true;
								}
								return res;
							}
						});
				popupMenu.show();
			}
		});
		// cover image
		cover = (ImageView) findViewById(R.id.cover);
		cover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		progressText = (TextView) findViewById(R.id.cover_progress_text);
		progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
	}

	@Override
	public void setItem(ICatalogKey catalogKey, ICatalogItem item) {
		super.setItem(catalogKey, item);
		log.info("setItem " + item.getIssueCode());
	}

	/**
	 * Fills the view with the current item's texts, price, cover image,
	 * state and download progress. Covers are taken from the adapter's cache
	 * when available. */
	@Override
	protected void populateLayout() {
		// With no item the method returns early, and the widgets keep whatever they last showed.
		if (getItem() == null) {
			return;
		}
		magazineName.setText(getItem().getMagazineName());
		label.setText(getItem().getLabel());
		publisherName.setText(getItem().getPublisherName());

		final String res = context.getResources().getString(
				R.string.purchase_button);
		// If the price reads 2.99, the button shows the purchase label, two spaces, then 2.99.
		// With no price it shows the label alone.
		if (getPrice() != null) {
			purchaseButton.setText(res + "  " + getPrice());
		} else {
			purchaseButton.setText(res);
		}

		// cover
		cover.setImageResource(R.drawable.issue_placeholder);
		// The placeholder set just above is shown first, so a recycled cell never keeps the
		// previous item's cover while the new one is looked up or loaded.
		if (adapter instanceof IssueGridAdapter) {
			final IssueGridAdapter kioskGridAdapter = (IssueGridAdapter) adapter;
			Map<Long, SoftReference<Bitmap>> cache = kioskGridAdapter
					.getCoverCache();
			// A key can stay in the map after its SoftReference has been cleared. In that case
			// the cover is loaded again as if it had never been cached.
			final Long itemId = getItem().getId();
			final SoftReference<Bitmap> cachedRef = cache.get(itemId);
			final Bitmap cachedCover = cachedRef != null ? cachedRef.get() : null;
			if (cachedCover != null) {
				// Cancels any loader task still pending for this ImageView from an earlier item,
				// so that task cannot later overwrite the cached cover.
				imageLoader.cancelDisplayTask(cover);
				cover.setImageBitmap(cachedCover);
			} else {
				// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. This halves bitmap
				// memory but drops alpha.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true).cacheOnDisk(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageLoader.displayImage(getItem().getCoverSmallUrl(),
						cover, options, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// This runs when loading completes, possibly after the cell has
								// been rebound. That is why itemId is captured outside the
								// listener instead of being read from getItem() here.
								Map<Long, SoftReference<Bitmap>> cache = kioskGridAdapter
										.getCoverCache();
								// This runs asynchronously, so the bitmap is stored under the id
								// captured when loading started, and shown only if this view
								// still holds that item.
								cache.put(itemId,
										new SoftReference<Bitmap>(loadedImage));
								if (getItem() != null && itemId.equals(getItem().getId())) {
									cover.setImageBitmap(loadedImage);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			}
		} else {
			// Without the adapter's map, the cover URL is only fetched into the application's
			// image cache. THREAD_POOL_EXECUTOR lets several cells fetch in parallel instead of
			// queuing on the default serial executor.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPostExecute(Void result) {
				}

				@Override
				protected Void doInBackground(Void... params) {
					// getItem() is read on the background thread when the task runs, not when it
					// is created.
					VPApplication.getInstance().getImageCache()
							.getImage(getItem().getCoverSmallUrl());
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// update buttons
		refreshItemState();
		// download progress
		restoreDownloadProgress();
	}

	/**
	 * Progress is (downloadedBytes + pagesDownloadedBytes) * 100 / totalLength. For example, 300 +
	 * 200 downloaded of 1000 gives 50000 / 1000 = 50. If IssueData exists but totalLength is 0,
	 * the bar is left untouched, which avoids dividing by zero. If there is no IssueData, the bar
	 * becomes indeterminate.
	 */
	public void restoreDownloadProgress() {
		final IssueData issueData = VPApplication.getInstance()
				.getCatalogManager().getCatalog()
				.getIssueData(getItem().getId());
		if (issueData != null) {
			if (issueData.totalLength != 0L) {
				log.info("Restoring download progress...");
				log.info("downloaded bytes:" + issueData.downloadedBytes
						+ " of " + issueData.totalLength);
				log.info("pages downloaded bytes:"
						+ issueData.pagesDownloadedBytes + " of "
						+ issueData.pagesLength);
				// Multiplying by 100L in long arithmetic before dividing keeps the result exact:
				// dividing first would give 0 for any partial download, and int multiplication
				// could overflow on large byte counts.
				final int percentage = (int) ((issueData.downloadedBytes + issueData.pagesDownloadedBytes)
						* 100L / issueData.totalLength);
				log.info("percentage:" + percentage);
				setProgress(percentage);
			}
		} else {
			setProgressIndeterminate();
		}
	}

	/**
	 * Unlike setProgress, this changes the widgets directly on the calling thread and clears the
	 * percentage text.
	 */
	public void setProgressIndeterminate() {
		log.info("refresh progresss indeterminate");
		progressBar.setIndeterminate(true);
		progressText.setText("");
	}

	public void setProgress(final int progress) {
		// View.post moves the update onto the UI thread, so this method can be called from the
		// threads that report download progress.
		post(new Runnable() {
			public void run() {
				log.info("refresh progress: " + progress);
				// An issue still waiting in the download queue shows an indeterminate bar. The
				// text still shows the percentage passed in.
				final boolean indeterminate = IssueDownloadReferee.getInstance()
						.isInQueue(getItem().getId());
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
	 * Only the clickable flag changes; visibility and the enabled state set by onIssueStateChanged
	 * are left as they are.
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
	 * The adapter is stored before super.setItem, so any work that call triggers already sees the
	 * new adapter and its cover map.
	 */
	public void setItem(ICatalogKey catalogKey, ICatalogSectionItem item,
			final IssueGridAdapter kioskGridAdapter) {
		this.adapter = kioskGridAdapter;
		super.setItem(catalogKey, item);
	}

	protected void showSummary() {
		getActions().showSummary(this, getCatalogKey().getAppId(), getItem());
	}

	@Override
	protected void onIssueStateChanged(IssueState newState) {
		// NOT_PURCHASED shows only the purchase button. PURCHASED and FREE show only download.
		// DOWNLOADED and NEED_UPDATE show an enabled read button with no progress. READABLE and
		// INCOMPLETE show the can-read label plus progress. DOWNLOADING shows a disabled read
		// button with the downloading label and progress. DELETING shows a disabled read button
		// with an indeterminate bar. Any other state changes nothing.
		switch (newState) {
		case NOT_PURCHASED:
			readButton.setVisibility(GONE);
			downloadButton.setVisibility(GONE);
			purchaseButton.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
			progressText.setVisibility(GONE);
			break;
		case PURCHASED:
			purchaseButton.setVisibility(GONE);
			readButton.setVisibility(GONE);
			downloadButton.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
			progressText.setVisibility(GONE);
			break;
		case FREE:
			purchaseButton.setVisibility(GONE);
			readButton.setVisibility(GONE);
			downloadButton.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
			progressText.setVisibility(GONE);
			break;
		case DELETING:
			purchaseButton.setVisibility(GONE);
			downloadButton.setVisibility(GONE);
			readButton.setVisibility(VISIBLE);
			// Disabling uses setEnabled, which is separate from the clickable flag toggled by
			// lockButtons and unlockButtons.
			readButton.setEnabled(false);
			readButton.setText(BUTTON_READ_RES);
			progressBar.setVisibility(VISIBLE);
			progressText.setVisibility(VISIBLE);
			setProgressIndeterminate();
			break;
		case DOWNLOADED:
		case NEED_UPDATE:
			purchaseButton.setVisibility(GONE);
			downloadButton.setVisibility(GONE);
			readButton.setVisibility(VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_READ_RES);
			progressBar.setVisibility(GONE);
			progressText.setVisibility(GONE);
			break;
		case READABLE:
			purchaseButton.setVisibility(GONE);
			downloadButton.setVisibility(GONE);
			readButton.setVisibility(VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);
			progressBar.setVisibility(VISIBLE);
			progressText.setVisibility(VISIBLE);
			restoreDownloadProgress();
			break;
		case DOWNLOADING:
			purchaseButton.setVisibility(GONE);
			downloadButton.setVisibility(GONE);
			readButton.setVisibility(VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_DOWNLOADING_RES);
			progressBar.setVisibility(VISIBLE);
			progressText.setVisibility(VISIBLE);
			restoreDownloadProgress();
			break;
		case INCOMPLETE:
			purchaseButton.setVisibility(GONE);
			downloadButton.setVisibility(GONE);
			readButton.setVisibility(VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);
			progressBar.setVisibility(VISIBLE);
			progressText.setVisibility(VISIBLE);
			restoreDownloadProgress();
			break;
		default:
			break;
		}
	}
}
