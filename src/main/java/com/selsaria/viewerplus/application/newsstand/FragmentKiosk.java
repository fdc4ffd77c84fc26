/*
 * A retained fragment that shows the kiosk's issues as a carousel header folded into a grid,
 * optionally filtered by a category bar, with all data read from the catalog held by the
 * VPApplication singleton when the layout is built. onResume registers seven broadcast receivers
 * and onPause unregisters them, so download, readability and purchase events reach the UI only
 * while the fragment is resumed. Most receivers find the visible grid cells whose item id matches
 * the event and ask them to redraw their state. Preview downloads instead show a shared wait
 * dialog and end by launching the reader activity. Each carousel page change starts a background
 * task that cross-fades a blurred cover behind the views.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.kiosk.KioskGridAdapter;
import com.selsaria.viewerplus.application.newsstand.kiosk.KioskIssueView;
import com.selsaria.viewerplus.application.newsstand.tablet.CategoryBarAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.carousel.MyGridView;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.carousel.VPCarouselAdapter;
import com.selsaria.viewerplus.ui.carousel.VPCarouselItemView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentKiosk extends VPFragment {

	/**
	 * Static, so every instance of the fragment logs through the same logger.
	 */
	private static Logger log = LoggerFactory.getLogger(FragmentKiosk.class);
	/**
	 * Keyed by category bar position: the listener reads entry i when bar item i is selected.
	 * Filled only when the catalog has at least one category key.
	 */
	SparseArray<List<ICatalogSectionItem>> categorizedItems;
	/**
	 * Kiosk issues for the configured app id, keyed by string. The values feed the carousel and,
	 * when there are no categories, the grid. Stays null when the app id is null or empty.
	 */
	Map<String, ICatalogSectionItem> items;

	/**
	 * Stays null when no app id is configured or the catalog returns no items, so refresh and
	 * onConfigurationChanged check it before use.
	 */
	MyGridView gridIssues;
	/**
	 * Inflated without a parent because the grid takes ownership of it as its collapsible header.
	 */
	View carouselView;
	VPCarouselIssuesAdapter adapter;
	/**
	 * Created on the first preview download start and reused afterwards. It is dismissed by the
	 * result receiver or once the reader activity has been started.
	 */
	VPWaitDialog previewWaitDialog;
	VPCarousel carousel;
	TextView carouselMagazineName;
	TextView carouselMagazineLabel;

	/**
	 * The hosting activity cast to IIssueActions. It stays null if the activity does not implement
	 * it, and the carousel item action calls it directly.
	 */
	IIssueActions mActions;
	private ImageView blurBg;
	/**
	 * The most recently started blur task, kept so that a newer page change can cancel it.
	 */
	private AsyncTask<String, Void, Bitmap> blurEffectTask;
	/**
	 * The drawable currently shown behind the views. It becomes the first layer of the next
	 * cross-fade and starts as the default blur resource.
	 */
	private Drawable oldBackground;

	/**
	 * Category keys handed to the category bar adapter. Their positions line up with the keys of
	 * categorizedItems.
	 */
	List<ICatalogKey> catalogKeys = new ArrayList<ICatalogKey>();

	public FragmentKiosk() {

	}

	/*
	 * Full way to receive VPApplication events
	 */

	private void registerReceivers(Context context) {
		// Registers all seven receivers on the given context. unregisterReceivers must later be
		// called with the same context, and onResume and onPause both pass getActivity().
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
		purchaseFailed.registerReceiver(context);
	}

	/**
	 * Mirrors registerReceivers one for one, so a receiver added there must also be removed here.
	 */
	private void unregisterReceivers(Context context) {
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
		purchaseFailed.unregisterReceiver(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");
		// Informing the fragment manager that we want to add items to the
		// ActionBar / ActionMenu
		setHasOptionsMenu(true);
		// The fragment instance survives activity recreation. Fields such as previewWaitDialog,
		// blurEffectTask and oldBackground therefore persist, while the views are rebuilt through
		// onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.debug("onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View mainView = inflater.inflate(R.layout.fragment_kiosk, container, false);
		initLayout(mainView, inflater);
		return mainView;
	}

	private void initLayout(View mainView, LayoutInflater inflater) {
		// A host that does not implement IIssueActions is only logged, leaving mActions null.
		try {
			mActions = (IIssueActions) getActivity();
		} catch (ClassCastException e) {
			log.info("hosting activity must implements IIssueActions");
		}
		blurBg = (ImageView) mainView.findViewById(R.id.blur_bg);
		carouselView = inflater.inflate(R.layout.view_carousel_layout, null, false);
		carousel = (VPCarousel) carouselView.findViewById(R.id.carousel);
		carouselMagazineName = (TextView) carouselView.findViewById(R.id.carousel_magazine_name);
		carouselMagazineLabel = (TextView) carouselView.findViewById(R.id.carousel_issue_label);

		VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
		String appId = conf.getAppId();
		// Without a non-empty app id nothing below runs, and the grid, carousel and adapters stay
		// unset.
		if (appId != null && appId.length() > 0) {
			items = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskIssues(appId);
			log.debug("items:" + items);

			if (items != null) {

				gridIssues = (MyGridView) mainView.findViewById(R.id.kiosk_grid);
				gridIssues.setCollassableHeaderView(carouselView);
				// The list order is whatever order the map's values() returns, and the carousel
				// pages follow that order.
				List<ICatalogSectionItem> issues = new ArrayList<ICatalogSectionItem>(items.values());
				adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, issues);
				catalogKeys = VPApplication.getInstance().getCatalogManager().getCatalog()
						.getKioskCatalogCategoriesKeys();
				log.info("Kiosk category tree size: %s", catalogKeys.size());
				// With categories, the grid is driven by the category bar and shows one category
				// at a time. Otherwise it shows every kiosk issue in one flat list.
				if (catalogKeys.size() > 0) {
					categorizedItems = VPApplication.getInstance().getCatalogManager().getCatalog()
							.getKioskCategorizedItems();
					gridIssues
							.setCategoryBarOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}

								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int item, long arg3) {
									// Each selection builds a new adapter for the selected
									// position, falling back to an empty list when that category
									// has no entry. The int argument is the id of a new TextView
									// with no id set, so it is View.NO_ID.
									gridIssues.getGridView()
											.setAdapter(
													new KioskGridAdapter(getActivity(), new TextView(getActivity())
															.getId(), categorizedItems
															.get(item) != null ? categorizedItems.get(item)
															: new ArrayList<ICatalogSectionItem>()));
								}
							});
					// Category 0 is selected, and its items are set on the grid directly below.
					// The first screen therefore has content whether or not the listener fires for
					// this initial selection.
					gridIssues.setCategoryBarSelection(0);
					gridIssues.setCategoryBarAdapter(new CategoryBarAdapter(catalogKeys));

					gridIssues.getGridView().setAdapter(
							new KioskGridAdapter(getActivity(), new TextView(getActivity()).getId(), categorizedItems
									.get(0) != null ? categorizedItems.get(0) : new ArrayList<ICatalogSectionItem>()));
				} else {
					gridIssues.getGridView().setAdapter(
							new KioskGridAdapter(getActivity(), new TextView(getActivity()).getId(), issues));
				}
				carousel.setAdapter(adapter);
				carousel.setOnPageChangeListener(adapter);
				// The carousel opens on the page the adapter reports as first, not necessarily on
				// position 0.
				carousel.setCurrentItem(adapter.getFirstPage());

				// Column counts come from integer resources for each orientation. The same choice
				// is repeated in onConfigurationChanged.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

					gridIssues.getGridView().setNumColumns(
							getResources().getInteger(R.integer.num_columns_grid_port));
				} else {

					gridIssues.getGridView().setNumColumns(
							getResources().getInteger(R.integer.num_columns_grid_land));
				}
			}
		}
	}

	@Override
	public String getName() {

		// Returns the simple class name, "FragmentKiosk".
		return FragmentKiosk.class.getSimpleName();
	}

	@Override
	public void onResume() {
		log.debug("onResume");
		super.onResume();
		// getActionBar() can return null, for example under a theme without an action bar, hence
		// the guard.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.logo_newsstand_top);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(null);
		}

		// Receivers are registered before refresh, so cells are redrawn after any state changes
		// missed while paused, and later changes arrive as events.
		registerReceivers(getActivity());
		refresh();

		// A section-open event is tracked on every resume, not only on the first display.
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void refresh() {
		// Only the child views currently laid out are visited. The cast assumes every grid child
		// is an AbstractIssueView.
		for (int i = 0; gridIssues != null && i < gridIssues.getGridView().getChildCount(); i++) {
			AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
			v.refreshItemState();
		}

	}

	@Override
	public void onPause() {
		log.debug("onPause");
		// Receivers are removed before super.onPause, mirroring the order used when registering in
		// onResume.
		unregisterReceivers(getActivity());
		super.onPause();
	}

	/*
	 * Event Handlers
	 */
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
			log.debug("DownloadPause received: " + issueId);

			// Matching uses Long.compareTo, which compares numeric values rather than boxed object
			// identity.
			for (int i = 0; i < gridIssues.getGridView().getChildCount(); i++) {
				AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
				if (v.getItem().getId().compareTo(issueId) == 0) {
					v.refreshItemState();
				}
			}

		}
	};

	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

		@Override
		public void onIssueDownloadProgress(int progressPercentage, String appId, Long issueId, boolean downloadingPreview) {
			log.debug("DownloadProgress received: " + issueId + " - " + progressPercentage + "%");

			for (int i = 0; i < gridIssues.getGridView().getChildCount(); i++) {
				AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
				if (v.getItem().getId().compareTo(issueId) == 0) {
					v.refreshItemState();
					((KioskIssueView) v).setProgress(progressPercentage);
				}
			}

		}
	};

	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {

			// A preview download does not change any grid cell. It shows a blocking dialog until
			// the result or readable event arrives.
			if (downloadingPreview) {

				// The dialog is non-cancelable, so the user waits until a receiver dismisses it.
				if (previewWaitDialog == null) {
					previewWaitDialog = new VPWaitDialog(getActivity());
					previewWaitDialog.setCancelable(false);
				}
				previewWaitDialog.show();
			} else {
				for (int i = 0; i < gridIssues.getGridView().getChildCount(); i++) {
					AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
					}
				}
			}
		}
	};

	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result,
				boolean downloadingPreview) {
			// For previews the dialog is closed. Otherwise the matching cells are refreshed. In
			// both cases the result is then passed to the host activity's handleDownloadResult.
			log.debug("DownloadResult received: " + result);
			if (downloadingPreview) {
				if (previewWaitDialog != null) {
					previewWaitDialog.dismiss();
				}
			} else {
				for (int i = 0; i < gridIssues.getGridView().getChildCount(); i++) {
					AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
					}
				}
			}

			((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
		}
	};

	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {

		@Override
		public void onIssueReadable(String appId, Long issueId, boolean preview) {
			log.debug("IssueReadable received: " + issueId);
			// A readable preview opens the reader at once: the catalog item is looked up as a
			// preview, fetched through the issue manager, and the reader is started in the
			// callback.
			if (preview) {
				ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
						.getIssue(appId, issueId, true);

				VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

					@Override
					public void onFetchComplete(IIssue issue) {

						// Each feature flag is enabled only when both the global toggle and its
						// viewer.standardMode key are true. The back button flag reads the key
						// alone.
						VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();

						Intent i = new Intent(getActivity(), VPApplication.getInstance().getVPClassLoader()
								.getReaderActivityClass());
						i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
						i.putExtra("binderEnabled", vpConf.isBinderEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
						i.putExtra("indexEnabled", vpConf.isIndexEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
						i.putExtra("searchEnabled", vpConf.isSearchEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
						i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
						i.putExtra("richTextEnabled", vpConf.isRichTextEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
						i.putExtra("shareEnabled", vpConf.isSharingEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
						i.putExtra("helpEnabled", vpConf.isHelpEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
						i.putExtra("sliderEnabled", vpConf.isSliderEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
						i.putExtra("markerEnabled", vpConf.isMarkerEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
						i.putExtra("penEnabled", vpConf.isPenEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
						i.putExtra("notesEnabled", vpConf.isNotesEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
						i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton")
								.boolValue());

						// The issue id comes from the fetched issue's catalog item, not from the
						// broadcast.
						i.putExtra("issueId", issue.getCatalogItem().getId());
						i.putExtra("appId", appId);
						i.putExtra("readerPreview", true);
						startActivity(i);

						// The wait dialog is closed only after startActivity, so it covers the
						// whole gap between the download finishing and the reader opening.
						if (previewWaitDialog != null) {
							previewWaitDialog.dismiss();
						}
					}
				});

			} else {
				for (int i = 0; i < gridIssues.getGridView().getChildCount(); i++) {
					AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
					}
				}
			}

		}
	};

	// Handler notificamy o poprawnie dokonanym zakupie
	ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {

		@Override
		public void onItemPurchased(String purchasedSku) {
			// The purchased SKU is not matched against items. Every visible cell is refreshed
			// instead.
			for (int i = 0; i < gridIssues.getGridView().getChildCount(); i++) {
				AbstractIssueView v = (AbstractIssueView) gridIssues.getGridView().getChildAt(i);
				v.refreshItemState();
			}
		}
	};

	/**
	 * Registered and unregistered with the others. A failed purchase leaves the grid unchanged.
	 */
	SinglePurchaseFailedReceiver purchaseFailed = new SinglePurchaseFailedReceiver() {

		@Override
		public void onSinglePurchaseFailed(String purchasedSku) {

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The selected category is read before the layout changes and defaults to 0 when the grid
		// was never built.
		int index = gridIssues != null ? gridIssues.getCategoryBarSelectedItemIndex() : 0;
		if (gridIssues != null) {
			log.info("previous selected index %d width:%s height:%s", index, gridIssues.getWidth(),
					gridIssues.getHeight());
			// The previous category is reselected so the orientation change keeps the user's
			// filter.
			gridIssues.setCategoryBarSelection(index);

			// The orientation is read from the current resources rather than from newConfig.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				gridIssues.getGridView()
				.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
			} else {

				gridIssues.getGridView()
				.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
			}
		}
		// The grid is adjusted before super runs. The second log line then shows its size after
		// the change.
		super.onConfigurationChanged(newConfig);

		if (gridIssues != null) {
			log.info("previous selected index %d width:%s height:%s", index, gridIssues.getWidth(),
					gridIssues.getHeight());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		log.debug("onCreateOptionsMenu");
		inflater.inflate(R.menu.fragment_kiosk_actionbar_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Only the refresh action is handled here. Any other item falls through to the superclass.
		if (itemId == R.id.action_refresh_newsstand) {
			refreshNewsstand();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult");
	}

	public void refreshNewsstand() {
		log.debug("refreshNewsstand");
		// A local, non-cancelable dialog that blocks the screen until the catalog fetch callback
		// dismisses it.
		final VPWaitDialog waitDialog = new VPWaitDialog(getActivity());
		waitDialog.setCancelable(false);
		waitDialog.show();

		VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

			@Override
			public void onFetchComplete(ICatalog catalog, DownloadResult result) {
				// Views are rebuilt and the dialog is closed for every result. The END event is
				// tracked only for SUCCESS or FAILED, and any other result tracks nothing.
				startUpViews();
				waitDialog.dismiss();
				if (result == DownloadResult.SUCCESS) {
					VPApplication
					.getInstance()
					.getVPTracker2()
					.trackCatalogUpdate(VPAppSection.MAGAZINE_CATALOG,
							VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
				} else if (result == DownloadResult.FAILED) {
					VPApplication
					.getInstance()
					.getVPTracker2()
					.trackCatalogUpdate(VPAppSection.MAGAZINE_CATALOG,
							VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);
				}
			}
		});
		// The START event is sent right after fetchCatalog is called, with a null result because
		// the outcome is not known yet.
		VPApplication
		.getInstance()
		.getVPTracker2()
		.trackCatalogUpdate(VPAppSection.MAGAZINE_CATALOG, null,
				VPTrackerInterface2.EventState.START);
	}

	private void startUpViews() {
	}

	// Cancels a still running blur task before starting a new one
	private void applyBlurEffect(final Context context, final String coverUrl) {
		// Nothing runs unless the configuration enables the kiosk blur effect.
		if (VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()) {
			// A new task is created in every branch, because an AsyncTask instance can execute
			// only once. The middle branch also cancels an unfinished task; cancel(true) makes it
			// skip onPostExecute, so a late result cannot overwrite the newer background.
			if (blurEffectTask == null) {
				blurEffectTask = getNewBlurTask(context);
			} else if (!blurEffectTask.isCancelled() && !blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				blurEffectTask.cancel(true);
				blurEffectTask = getNewBlurTask(context);
			} else {
				blurEffectTask = getNewBlurTask(context);
			}
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them on the serial executor.
			blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
		}
	}

	private AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context context) {
		return new AsyncTask<String, Void, Bitmap>() {
			protected Bitmap doInBackground(String... params) {
				VPApplication.getInstance().getImageCache();
				// The blurred bitmap is fetched off the main thread from the application image
				// cache, keyed by the cover URL.
				Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(params[0]);
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The fragment may be detached by the time the task finishes, and getResources()
				// would then throw, so the update is skipped.
				if (isAdded()) {
					// The first transition fades from the default blur resource.
					if (oldBackground == null) {
						oldBackground = getResources().getDrawable(R.drawable.bg_default_blur);
					}
					Drawable background = new BitmapDrawable(getResources(), result);

					Drawable[] layers = new Drawable[2];
					layers[0] = oldBackground;
					layers[1] = background;

					// A two-layer TransitionDrawable fades from the old background to the new one
					// over 300 ms. The new layer is then kept so the next fade starts from it.
					TransitionDrawable transitionBackground = new TransitionDrawable(layers);

					blurBg.setImageDrawable(transitionBackground);
					transitionBackground.startTransition(300);
					oldBackground = background;
				}
			}
		};
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.MAGAZINE_CATALOG;
	}

	/**
	 * Carousel adapter that also serves as the carousel's page change listener. Each page
	 * selection updates the blurred background and the magazine texts.
	 */
	private class VPCarouselIssuesAdapter extends VPCarouselAdapter<ICatalogSectionItem> {

		public VPCarouselIssuesAdapter(Context context, VPCarousel carousel, List<ICatalogSectionItem> items) {
			super(context, carousel, items);
		}

		@Override
		protected VPCarouselItemView<ICatalogSectionItem> getNewItemView(Context context) {
			// Every carousel page is shown by a CarouselIssueView.
			return new CarouselIssueView(context);
		}

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			// Item data is read after super.onPageSelected has run. The small cover URL drives the
			// blur, and the name and label go to the header text views.
			String coverUrl = getItem(position).getCoverSmallUrl();
			applyBlurEffect(getActivity(), coverUrl);
			carouselMagazineName.setText(getItem(position).getMagazineName());
			carouselMagazineLabel.setText(getItem(position).getLabel());
		}

		@Override
		protected void onCarouselItemViewAction(VPCarouselItemView<ICatalogSectionItem> item, int realPosition) {
			log.info("onCarouselItemViewAction");

			ICatalogSectionItem catalogItem = getItem(realPosition);
			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			// Opens the selected issue through the host activity. This depends on mActions having
			// been set in initLayout.
			mActions.showMonohead(null, appId, catalogItem, null);
		}
	
	}

	/**
	 * Carousel page view that inflates its own layout and loads the issue cover with Universal
	 * Image Loader.
	 */
	private class CarouselIssueView extends VPCarouselItemView<ICatalogSectionItem> {

		private ImageLoader imageLoader = ImageLoader.getInstance();


		public CarouselIssueView(Context context) {
			super(context);
			init(context);
		}

		public CarouselIssueView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		@Override
		protected void init(Context context) {
			// Passing this as the root attaches the inflated children directly to the view.
			inflate(context, R.layout.view_carousel_issue, this);
		}

		@Override
		public void setItem(ICatalogSectionItem item, float setScaleBothValue) {
				// The options are rebuilt on every call. They cache in memory and on disk and
				// honour EXIF orientation. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's
				// 4, at the cost of alpha.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				
			imageLoader.displayImage(item.getCoverSmallUrl(),(ImageView) findViewById(R.id.view_carousel_cover), options);
			// The scale is applied right after the image load is requested; the load itself is
			// asynchronous.
			setScaleBoth(setScaleBothValue);
			log.debug("setItem carousel");
		}

	}

}
