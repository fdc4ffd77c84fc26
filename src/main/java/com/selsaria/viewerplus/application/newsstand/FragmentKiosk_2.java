/*
 * Shows a kiosk screen: a carousel of every kiosk issue sits as a header above a grid of issue
 * cells, and when the catalog has categories a tablet category bar or a phone spinner becomes a
 * second header that swaps the grid adapter by category position. Download, readable and purchase
 * receivers are registered in onResume and unregistered in onPause, and each refreshes the visible
 * grid cells whose item id matches the broadcast issue. Preview downloads instead show a wait
 * dialog and, once readable, fetch the issue and start the reader activity with feature flags.
 * Selecting a carousel page starts a background task that blurs the cover and cross-fades it into
 * the background. The refresh menu action refetches the catalog and tracks the update's start and
 * end.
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
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.kiosk.KioskGridAdapter;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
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
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.carousel.VPCarouselAdapter;
import com.selsaria.viewerplus.ui.carousel.VPCarouselItemView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * setRetainInstance(true) in onCreate keeps field values across activity recreation, while
 * onCreateView rebuilds every view field from the catalog each time it runs.
 */
public class FragmentKiosk_2 extends VPFragment {

	private static Logger log = LoggerFactory.getLogger(FragmentKiosk_2.class);

	/**
	 * Category header height in dp; the tablet bar's layout height is this value converted to
	 * pixels, and both headers pass it unconverted to addSecondaryHeaderView.
	 */
	private static final int CATEGORY_BAR_SIZE_DP = 48;
	
//app views	
	VPWaitDialog previewWaitDialog;
	
	/**
	 * Set only on phones, that is when isTablet is false and categories exist.
	 */
	Spinner mCategorySpinner;
		
	/**
	 * Header-capable container that holds the carousel header, the optional category header and
	 * gView as its adapter view; grid adapters are set through it rather than on gView.
	 */
	VPHeaderAbsView gridIssues;
	/**
	 * Set only on tablets with categories; onConfigurationChanged reads and reapplies its selected
	 * index.
	 */
	HorizontalListView mCategoryBar;
		
	/**
	 * Carousel adapter over all kiosk issues; it is also the carousel's page change listener.
	 */
	VPCarouselIssuesAdapter adapter;
	VPCarousel carousel;
	TextView carouselMagazineName;
	TextView carouselMagazineLabel;
	
	/**
	 * Target of the blurred cover cross-fade.
	 */
	private ImageView blurBg;
	/**
	 * The latest blur task; applyBlurEffect cancels it if it is still running before it starts a
	 * new one.
	 */
	private AsyncTask<String, Void, Bitmap> blurEffectTask;
	/**
	 * Last drawable shown in blurBg, reused as the first layer of the next cross-fade.
	 */
	private Drawable oldBackground;

	/**
	 * Inflated with no parent, then added to gridIssues as its header.
	 */
	View carouselView;
	/**
	 * Assigned in the same branch as gridIssues, so onConfigurationChanged can use it whenever
	 * gridIssues is not null.
	 */
	GridView gView;
	
	/**
	 * The host activity seen as IIssueActions; left unassigned if the cast fails.
	 */
	IIssueActions mActions;
	
	/**
	 * Kiosk issues for the app id; the values, in the map's iteration order, feed the carousel and
	 * the uncategorized grid.
	 */
	Map<String, ICatalogSectionItem> items;
	/**
	 * Category lists indexed by the position of the matching key in catalogKeys, since both
	 * selection listeners look them up by selected position; a missing entry shows an empty grid.
	 */
	SparseArray<List<ICatalogSectionItem>> categorizedItems;
	/**
	 * A non-empty list turns on the category header; its order sets the bar or spinner positions.
	 */
	List<ICatalogKey> catalogKeys = new ArrayList<ICatalogKey>();
	
	/**
	 * Read from a resource boolean; chooses the horizontal category bar over the spinner.
	 */
	Boolean isTablet;

	
	//receivers
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
		
		// Ids are matched with compareTo == 0, so two distinct Long objects with the same value
		// count as equal, which == would not guarantee; the preview flag is not consulted.
		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean preview) {
			log.debug("DownloadPause received: "+issueId);
			for (int i = 0; i < gView.getChildCount(); i++) {
				// Every grid child is cast to AbstractIssueView; a child of any other type would
				// throw ClassCastException.
				AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
				// Only the matching visible cell is refreshed; cells off screen pick up the state
				// when rebound.
				if (v.getItem().getId().compareTo(issueId) == 0){
					v.refreshItemState();
				}
			}
		}
	};
	
	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
		
		// Same id matching as the pause receiver, but the matching cell is also cast to
		// KioskIssueView to show the percentage.
		@Override
		public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean preview) {
			log.debug("DownloadProgress received: "+issueId+" - "+progress+"%");
			for (int i = 0; i < gView.getChildCount(); i++) {
				AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
				if (v.getItem().getId().compareTo(issueId) == 0) {
					// setProgress runs after refreshItemState, so whatever the refresh does to the
					// cell, the latest percentage is the last value set on it.
					v.refreshItemState();
					((KioskIssueView) v).setProgress(progress);
				}
			}
		}
	};
	
	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
		
		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean preview) {
			// A preview download shows a blocking dialog instead of updating grid cells; it is not
			// cancelable, so it stays until the result or the reader launch dismisses it.
			if (preview){
				// Built once from the activity current at that moment, then only shown again.
				if (previewWaitDialog == null){
					previewWaitDialog = new VPWaitDialog(getActivity());
					previewWaitDialog.setCancelable(false);
				}
				previewWaitDialog.show();
			}
			
			else {
				for (int i = 0; i < gView.getChildCount(); i++) {
					AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
					}
				}
			}
			
		}
	};
	
	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
		
		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean preview) {
			log.debug("DownloadResult received: "+result);
			// Whichever branch runs, the result is then passed to the host, which must be a
			// VPBaseNewsstandActivity or the cast throws.
			if (preview){
				if (previewWaitDialog != null)
					previewWaitDialog.dismiss();
			}
			else
				for (int i = 0; i < gView.getChildCount(); i++) {
					AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
					}
				}
			((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(result);
		}
	};
	
	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
		
		// A readable preview leads to the reader; a readable full issue only refreshes its visible
		// cell.
		@Override
		public void onIssueReadable(final String appId, Long issueId, boolean preview) {
			log.debug("IssueReadable received: "+issueId);
			if (preview){
				ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
						.getIssue(appId, issueId, true);
				
				// The reader starts only from the fetch callback, so the wait dialog shown at
				// download start stays up until the issue has been fetched.
				VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
					@Override
					public void onFetchComplete(IIssue issue) {
						VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
						Intent i = new Intent(getActivity(), 
								VPApplication
								.getInstance()
								.getVPClassLoader()
								.getReaderActivityClass());

						// Each feature flag is true only when the global configuration enables the
						// feature and its standardMode key is true; for example bookmarks disabled
						// globally give false whatever the key holds.
						i.putExtra("bookmarkEnabled", 
								(vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue())? true: false);
						i.putExtra("binderEnabled", 
								(vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue())? true: false);
						i.putExtra("indexEnabled", 
								(vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue())? true: false);
						i.putExtra("searchEnabled", 
								(vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue())? true: false);
						i.putExtra("mosaicEnabled", 
								(vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue())? true: false);
						i.putExtra("richTextEnabled", 
								(vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue())? true: false);
						i.putExtra("shareEnabled", 
								(vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue())? true: false);
						i.putExtra("helpEnabled", 
								(vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue())? true: false);
						i.putExtra("sliderEnabled", 
								(vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue())? true: false);
						i.putExtra("markerEnabled", 
								(vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue())? true: false);
						i.putExtra("penEnabled", 
								(vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue())? true: false);
						i.putExtra("notesEnabled", 
								(vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue())? true: false);
						// The back button flag reads only its standardMode key, with no global
						// gate.
						i.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
						
						// The issue id comes from the fetched issue's catalog item and the app id
						// from the broadcast; readerPreview marks the launch as a preview.
						i.putExtra("issueId", issue.getCatalogItem().getId());
						i.putExtra("appId", appId);
						i.putExtra("readerPreview", true);
						
						// The dialog is dismissed only after startActivity returns.
						startActivity(i);
						if (previewWaitDialog != null)
							previewWaitDialog.dismiss();
					}
				});
			}
			else
				for (int i = 0; i < gView.getChildCount(); i++) {
					AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
					if (v.getItem().getId().compareTo(issueId) == 0) {
						v.refreshItemState();
					}
				}
			
		}
	};
	
	ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
		
		@Override
		public void onItemPurchased(String purchasedSku) {
			// The purchased SKU is not mapped to an issue here, so every visible cell is
			// refreshed.
			for (int i = 0; i < gView.getChildCount(); i++) {
				AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
				v.refreshItemState();
			}
		}
	};
	
	SinglePurchaseFailedReceiver purchaseFailed = new SinglePurchaseFailedReceiver() {
		
		@Override
		public void onSinglePurchaseFailed(String purchasedSku) {
		}
	};
	
	/**
	 * Paired with unregisterReceivers through onResume and onPause, so grid cells are only updated
	 * while the fragment is resumed; both use the same activity as the context.
	 */
	private void registerReceivers(Context context){
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
		purchaseFailed.registerReceiver(context);
	}
	
	private void unregisterReceivers(Context context){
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
		// Needed for onCreateOptionsMenu to be called, which supplies the refresh action.
		setHasOptionsMenu(true);
		// Keeps this instance, and so fields such as the blur task and oldBackground, when the
		// activity is recreated.
		setRetainInstance(true);

	}
	
    @Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.debug("onCreateView");
		
		// attachToRoot is false because the framework attaches the returned view to the container.
		View mainView = inflater.inflate(R.layout.fragment_kiosk_2, container, false);

		initLayout(mainView, inflater);
		
		return mainView;
	}
	
	
	/**
	 * Order matters: the host cast and carousel views come first, then, only for a non-empty app
	 * id with kiosk issues, the grid, its headers and the grid adapter, and the carousel adapter
	 * is wired last.
	 */
	private void initLayout(View mainView, LayoutInflater inflater) {
		try {
			mActions =(IIssueActions) getActivity();
		} catch (ClassCastException e) {
			log.info("hosting activity must implements IIssueActions");
		}


		blurBg = (ImageView)mainView.findViewById(R.id.blur_bg);
		//carousel layout
		carouselView = inflater.inflate(R.layout.view_carousel_layout, null, false);
		carousel = (VPCarousel) carouselView.findViewById(R.id.carousel);
		carouselMagazineName = (TextView) carouselView.findViewById(R.id.carousel_magazine_name);
		carouselMagazineLabel = (TextView) carouselView.findViewById(R.id.carousel_issue_label);

		String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
		// With no app id, or no kiosk issues, no grid is built, and gView stays null, so the
		// receivers that walk gView would throw.
		if (appId!= null && appId.length() > 0){
			items = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskIssues(appId);
			log.debug("items:"+items);
			if (items != null) {
				gridIssues = (VPHeaderAbsView) mainView.findViewById(R.id.kiosk_grid);
				// One list backs both the carousel and, when there are no categories, the grid.
				List<ICatalogSectionItem> issues = new ArrayList<ICatalogSectionItem>(items.values());
				
				adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, issues);
				
				// Replaces the empty initial list; its size decides whether a category header is
				// built.
				catalogKeys = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCatalogCategoriesKeys();
				log.info("Kiosk category tree size: %s", catalogKeys.size());
				 				
				/*
				 *  GRID VIEW
				 */
				gView = new GridView(getActivity());
				// Column count comes from resource integers chosen by the current orientation;
				// onConfigurationChanged repeats this choice.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					gView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
				} else 
					gView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
				
				// 10 dp in pixels, used for both spacings and all four paddings.
				int mPadding = VPUtilities.dpToPx(getActivity(), 10);
				gView.setHorizontalSpacing(mPadding);
				gView.setVerticalSpacing(mPadding);
				gView.setPadding(mPadding, mPadding, mPadding, mPadding);

				// gView becomes the adapter view before the carousel header is added; its adapter
				// is set later through gridIssues.
				gridIssues.setAdapterView(gView);
				gridIssues.addHeaderView(carouselView);
				
				
				
				isTablet = getResources().getBoolean(R.bool.isTablet); 
				
				// With categories the grid starts on category 0; without them it shows every
				// issue.
				if (catalogKeys.size() > 0){
					categorizedItems = VPApplication.getInstance().getCatalogManager().getCatalog().getKioskCategorizedItems();
					
					if (isTablet){
						// Built in code with null attributes, as wide as its parent and
						// CATEGORY_BAR_SIZE_DP tall in pixels.
						mCategoryBar = new HorizontalListView(getActivity(), null);
						
						mCategoryBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VPUtilities.dpToPx(getActivity(), CATEGORY_BAR_SIZE_DP)));
						log.debug("mCategoryBar size "+mCategoryBar.getLayoutParams().width+ " - "+mCategoryBar.getLayoutParams().height);
						mCategoryBar.setForceChildreHeightToFillParent(true);
						mCategoryBar.setBackgroundResource(R.drawable.ab_stacked_solid_corporate);
						mCategoryBar.setAllowItemSelection(true);
						// Each selection builds a fresh KioskGridAdapter for the list at that
						// position, or an empty list when none exists.
						mCategoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								// nothing
							}

							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
								// The resource argument is the id of a freshly built TextView,
								// which is View.NO_ID because none is assigned.
								KioskGridAdapter adapter = new KioskGridAdapter(
										getActivity(),
										new TextView(getActivity()).getId(),
										categorizedItems.get(position) != null ? categorizedItems.get(position)
												: new ArrayList<ICatalogSectionItem>());
								gridIssues.setAdapter(adapter);
							}
						});
						// The initial selection is category 0, matching the adapter set after this
						// block.
						mCategoryBar.setSelection(0);
						mCategoryBar.setAdapter(new CategoryBarAdapter(catalogKeys));
						
						gridIssues.addSecondaryHeaderView(mCategoryBar, CATEGORY_BAR_SIZE_DP);
						
						
					} else {
						//phone
						LinearLayout l = new LinearLayout(getActivity());
						
						// The phone header wraps the spinner in a LinearLayout so it gets the same
						// background as the tablet bar.
						l.setBackgroundResource(R.drawable.ab_stacked_solid_corporate);
						
						mCategorySpinner = new Spinner(getActivity());
						// ArrayAdapter shows each key's toString() in R.id.category_label of the
						// kiosk_category_spinner layout.
						ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(),R.layout.kiosk_category_spinner, R.id.category_label , catalogKeys);
						mCategorySpinner.setAdapter(dataAdapter);
						mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View adapterView, int position, long id) {
								
								// Same rule as the tablet bar: position selects the category list,
								// missing lists give an empty grid.
								gridIssues.setAdapter(new KioskGridAdapter(
										getActivity(),
										new TextView(getActivity()).getId(),
										categorizedItems.get(position) != null ? categorizedItems.get(position)
												: new ArrayList<ICatalogSectionItem>()));
								
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						
						
						LinearLayout.LayoutParams mCategorySpinnerParams = new LinearLayout.LayoutParams( 
				                ViewGroup.LayoutParams.MATCH_PARENT, 
				                ViewGroup.LayoutParams.MATCH_PARENT);
						// The spinner fills the wrapper, whose height addSecondaryHeaderView
						// receives as CATEGORY_BAR_SIZE_DP.
						mCategorySpinner.setLayoutParams(mCategorySpinnerParams);
						l.addView(mCategorySpinner);
						gridIssues.addSecondaryHeaderView(l, CATEGORY_BAR_SIZE_DP);
					}
					// Initial grid content for both form factors: category 0, or an empty list if
					// it has none.
					gridIssues
							.setAdapter(new KioskGridAdapter(getActivity(), new TextView(
									getActivity()).getId(),
									categorizedItems.get(0) != null ? categorizedItems.get(0)
											: new ArrayList<ICatalogSectionItem>()));
				} else {
					// No categories, so the grid shows the full issue list built from items.
					gridIssues
							.setAdapter(new KioskGridAdapter(getActivity(), new TextView(
									getActivity()).getId(),
									issues));
				}
				// The adapter is also the page listener, so each page change updates the blur and
				// the name and label texts; the carousel then starts at the adapter's first page.
				carousel.setAdapter(adapter);
				carousel.setOnPageChangeListener(adapter);
				carousel.setCurrentItem(adapter.getFirstPage());
			}
		}
	}

	
	@Override
	public String getName() {
		// Returns the simple class name, "FragmentKiosk_2".
		return FragmentKiosk_2.class.getSimpleName();
	}
	
	/**
	 * Sets up the action bar, registers receivers, refreshes visible cells and tracks the section
	 * open.
	 */
	@Override
	public void onResume() {
		log.debug("onResume");
		super.onResume();
		ActionBar actionBar = getActivity().getActionBar(); 
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.logo_newsstand_top);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(null);
		}
		registerReceivers(getActivity());
		// Runs after registration so cells catch up on any broadcasts missed while the receivers
		// were unregistered.
		refresh();
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	/**
	 * Re-reads the state of each visible cell; returns early when the grid was never built.
	 */
	private void refresh() {
		
		// only the currently visible children are refreshed
		if (gView == null)
			return;
		for (int i=0; i< gView.getChildCount(); i++){
			AbstractIssueView v = (AbstractIssueView) gView.getChildAt(i);
			v.refreshItemState();
		}
		
	}


	@Override
	public void onPause() {
		log.debug("onPause");
		// Receivers are removed before super.onPause(), mirroring their registration after
		// super.onResume().
		unregisterReceivers(getActivity());
		super.onPause();
	}
	
	/**
	 * Called only when the host activity handles configuration changes itself; the tablet bar
	 * index is read before and reapplied after the resize, defaulting to 0 when there is no bar.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//grid view resize number column
		int index = mCategoryBar != null ? mCategoryBar.getSelectedItemIndex() : 0;
		
		if (gridIssues != null) {
			log.info("previous selected index %d width:%s height:%s", index, gridIssues.getWidth(), gridIssues.getHeight());
			
			if (mCategoryBar != null)
				mCategoryBar.setSelection(index);
			
			// Reads the orientation from the current resources rather than newConfig, using the
			// same resource integers as initLayout.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				gView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
			} else 
				gView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
		}
		super.onConfigurationChanged(newConfig);
		
		// Logs the grid size again after super so it can be compared with the earlier values.
		if (gridIssues != null)
			log.info("previous selected index %d width:%s height:%s", index, gridIssues.getWidth(), gridIssues.getHeight());
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		log.debug("onCreateOptionsMenu");
		
		// Supplies the menu that holds action_refresh_newsstand.
		inflater.inflate(R.menu.fragment_kiosk_actionbar_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the refresh action is handled here; any other item goes to the superclass, whose
		// answer is returned.
		switch (item.getItemId()){
			case R.id.action_refresh_newsstand:
				refreshNewsstand();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult");
	}
	
	
	/**
	 * Shows a non-cancelable dialog, starts the asynchronous catalog fetch, then tracks START; the
	 * callback dismisses the dialog and tracks END.
	 */
	public void refreshNewsstand() {
		log.debug("refreshNewsstand");
		final VPWaitDialog waitDialog = new VPWaitDialog(getActivity());
		waitDialog.setCancelable(false);
		waitDialog.show();
		VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
			
			@Override
			public void onFetchComplete(ICatalog catalog, DownloadResult result) {
				startUpViews();
				waitDialog.dismiss();

				// SUCCESS and FAILED each send an END event; any other result sends none.
				if (result == DownloadResult.SUCCESS) {
					VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.MAGAZINE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
				} else {
					if (result == DownloadResult.FAILED)
						VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.MAGAZINE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);
				}
				
			}
		});
		// The START event is sent after fetchCatalog has been called.
		VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.MAGAZINE_CATALOG, null, VPTrackerInterface2.EventState.START);
	}


	private void startUpViews() {
	}
	

	/**
	 * Builds a fresh task on each call because an AsyncTask can be executed only once.
	 */
	private AsyncTask<String, Void, Bitmap> getNewBlurTask(final Context context) {
		return new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {

				VPApplication.getInstance().getImageCache();
				// Gets the blurred image for the cover URL in params[0] on a background thread.
				Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(params[0]);
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				
				// The fragment may be detached by the time the task completes, and getResources()
				// throws when it is not attached.
				if (isAdded()) {
					// On the first blur, the default blurred drawable is the fade source.
					if (oldBackground == null)
						oldBackground = getResources().getDrawable(R.drawable.bg_default_blur);
	
					// cross-fade from the previous background to the new blurred cover
					Drawable background = new BitmapDrawable(getResources(), result);
					Drawable[] layers = { oldBackground, background };
					// Two-layer cross-fade from the previous background to the new blurred cover
					// over 300 ms.
					TransitionDrawable transitionBackground = new TransitionDrawable(layers);
					blurBg.setImageDrawable(transitionBackground);
					transitionBackground.startTransition(300);
					// The new drawable becomes the source of the next fade.
					oldBackground = background;
				}
			}
		};
	}


	/**
	 * Does nothing unless the kiosk blur option is enabled in the configuration.
	 */
	private void applyBlurEffect(Context context, final String coverUrl) {
		if (VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()) {

			if (blurEffectTask == null) {
				blurEffectTask = getNewBlurTask(context);
			} else {
				// A task still running when a new page is selected is cancelled with interruption;
				// a cancelled AsyncTask calls onCancelled instead of onPostExecute, so a slow blur
				// for an earlier page cannot replace the newer one. Example: swiping from page 2
				// to 3 while page 2's blur runs cancels it, and only page 3's cover is faded in.
				if (blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					blurEffectTask = getNewBlurTask(context);
				} else {
					blurEffectTask.cancel(true);
					blurEffectTask = getNewBlurTask(context);
				}
			}

			// Runs on the shared thread pool rather than AsyncTask's default serial executor, so
			// it is not queued behind other AsyncTasks.
			blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
		}
	}


	@Override
	public VPAppSection getSectionName() {
		// Also the section sent to the tracker in onResume.
		return VPAppSection.MAGAZINE_CATALOG;
	}
	
		
	/**
	 * Carousel cell that shows an issue's small cover and applies the carousel's scale factor.
	 */
	private class CarouselIssueView extends VPCarouselItemView<ICatalogSectionItem> {

		/**
		 * Shared singleton loader, used for every carousel cell.
		 */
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
			// Inflating with this as the root attaches the layout's children to this view.
			inflate(context, R.layout.view_carousel_issue, this);
		}

		@Override
		public void setItem(ICatalogSectionItem item, float setScaleBothValue) {

			// Caches covers in memory and on disk, respects EXIF orientation and decodes to
			// RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			
			imageLoader.displayImage(item.getCoverSmallUrl(), ((ImageView) findViewById(R.id.view_carousel_cover)), options);

			// The scale comes from the caller and is applied after the image load has been
			// requested.
			setScaleBoth(setScaleBothValue);
			
			log.debug("setItem carousel");
		}
	}

	/**
	 * Binds the kiosk issue list to the carousel and reacts to page selection and item actions.
	 */
	private class VPCarouselIssuesAdapter extends VPCarouselAdapter<ICatalogSectionItem> {

		public VPCarouselIssuesAdapter(Context context, VPCarousel carousel, List<ICatalogSectionItem> items) {
			super(context, carousel, items);
		}

		@Override
		protected VPCarouselItemView<ICatalogSectionItem> getNewItemView(Context context) {
			// Each carousel page is backed by a CarouselIssueView.
			return new CarouselIssueView(context);
		}

		@Override
		public void onPageSelected(int position) {
			// super runs first, then the blur and the name and label texts follow the item at the
			// selected position.
			super.onPageSelected(position);
			String coverUrl = (((ICatalogSectionItem) getItem(position))).getCoverSmallUrl();
			applyBlurEffect(getActivity(), coverUrl);
			carouselMagazineName.setText(((ICatalogSectionItem) getItem(position)).getMagazineName());
			carouselMagazineLabel.setText(((ICatalogSectionItem) getItem(position)).getLabel());

		}
		
		@Override
		protected void onCarouselItemViewAction(VPCarouselItemView<ICatalogSectionItem> item, int realPosition) {
			log.info("onCarouselItemViewAction");
			ICatalogSectionItem catalogItem = ((ICatalogSectionItem) getItem(realPosition));
			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			mActions.showMonohead(null, appId , catalogItem, null);

		}
	}
}
