/*
 * Shows the newsstand screen: a large main issue view with category selectors and cover lists,
 * where the inflated layout decides which widgets exist (a smartphone cover pager with seek bar,
 * or a category bar, horizontal cover pager and vertical cover list). The hosting activity
 * supplies the catalog keys through its configurator in onCreate, and initLayout looks up the
 * views and wires selection listeners that all feed one shared cover click listener. Selection
 * state lives in fields that survive view rebuilds, and onPause and onConfigurationChanged save
 * the main item for the next rebuild. onResume registers broadcast receivers and refills the views
 * through startUpViews, and the receivers refresh the shown covers whose issue id or SKU matches a
 * download, purchase or pricing event.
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverSeekBar;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.CategoryBarAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPager;
import com.selsaria.viewerplus.application.newsstand.tablet.HorizontalCoverViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.tablet.IssueViewSmall;
import com.selsaria.viewerplus.application.newsstand.tablet.VerticalCoverListView;
import com.selsaria.viewerplus.application.newsstand.tablet.VerticalCoverListViewAdapter;
import com.selsaria.viewerplus.core.FragmentNewsstandConfigurator;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.List;

/**
 * The instance is retained across activity recreation by setRetainInstance, so these fields
 * outlive the views that initLayout rebinds on every rebuild.
 */
public class FragmentNewsstand extends VPFragment{ 
	
	private static Logger log = LoggerFactory.getLogger(FragmentNewsstand.class);

	/**
	 * Each view field is null when the inflated layout has no such widget, and the code tests
	 * these for null to choose which layout paths to run.
	 */
	private SmartphoneCoverViewPager smartphoneCoverPager;
	private SmartphoneCoverSeekBar smartphoneSeekBar;
	private VerticalCoverListView tabletCoverListView;
	
	private MainIssueView mainItem;
	private HorizontalCoverViewPager tabletCoverPager;
	private Spinner categorySpinner;
	private HorizontalListView categoryBar;
	/**
	 * Page index of the smartphone pager, saved on page change and restored by startUpViews.
	 */
	private int smartphoneSelectedItem = 0;
	/**
	 * Index into catalogKeys of the chosen category, shared by the category bar and the spinner,
	 * since their item positions equal the key positions.
	 */
	private int categoryBarSelectedItem = 0;
	/**
	 * Position of the selected cover inside the current category, set by cover clicks and used to
	 * reinitialize the tablet pager and list.
	 */
	private int tabletCoverPagerSelectedItem = 0;
	
	private ICatalogKey selectedCategoryKey = null;
	/**
	 * Key whose section's issue fills the main view at start-up; startUpViews clears it after
	 * using it on the horizontal pager, so it is applied once.
	 */
	private ICatalogKey selectedMainItemKey = null;
	/**
	 * True until initLayout passes the category bar block or the spinner listener runs its
	 * vertical list branch; it gates start-up only selection and the tablet call to startUpViews
	 * in onResume.
	 */
	private boolean isFirstStartUp = true;
	/**
	 * Page count of the smartphone pager adapter, -1 until the spinner first selects a category;
	 * used as the seek bar maximum.
	 */
	private int maxIssue = -1;

	private FragmentNewsstandConfigurator fragmentConfigurator;
	private OnCoverClickListener onCoverClickListener;
	private ImageView mBackground;
	
	/**
	 * Most recent blur task; applyBlurEffect replaces it on each call and onPause cancels it.
	 */
	private AsyncTask<String, Void, Bitmap> task;
	/**
	 * Drawable currently shown as background, used as the first layer of the next cross-fade; it
	 * falls back to the default blur resource when null.
	 */
	private Drawable oldBackground;

	/**
	 * Main item and key captured before the views go away, restored once by initLayout or
	 * startUpViews and then set back to null so they are not applied twice.
	 */
	private ICatalogKey savedCatalogKey = null;
	private ICatalogItem savedCatalogItem = null;
	
	/**
	 * Created on the first preview download start and reused for later previews.
	 */
	private VPWaitDialog previewWaitDialog;
	
    /**
     * Runs once per retained instance, so the catalog keys are read once; initLayout relies on the
     * list having at least one key, because it falls back to the first one.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	log.debug("onCreate");   
		
		try{
	    	fragmentConfigurator=(FragmentNewsstandConfigurator)getActivity();    		
		}catch(ClassCastException e){
			log.error("hosting activity must be implements CatalogKeysInjector class");
		}
		
		catalogKeys=fragmentConfigurator.injectCatalogKeys();
    	
    	// Needed for onCreateOptionsMenu to add the refresh action.
    	setHasOptionsMenu(true);
    	setRetainInstance(true);
    }

    /**
     * Ordered category keys; positions in the category bar adapter and the spinner adapter are
     * indexes into this list.
     */
    private List<ICatalogKey> catalogKeys;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	log.debug("onCreateView");
		
		// Inflated without attaching, because the returned view is attached by the fragment
		// framework.
		View mainView = inflater.inflate(R.layout.fragment_newsstand, container,false);    	   
        initLayout(mainView);
        return mainView;
    }
    
    /**
     * Called from onCreateView and from onConfigurationChanged with a freshly inflated view; it
     * rebinds every view field and reapplies the selection kept in fields, so it must not reset
     * that state except on first start-up.
     */
    protected void initLayout(View mainView){
    	log.debug("initLayout");
    	
        mBackground = (ImageView) mainView.findViewById(R.id.blur_bg);
        
        mainItem = (MainIssueView)mainView.findViewById(R.id.main_newsstand_item);
        tabletCoverPager =(HorizontalCoverViewPager) mainView.findViewById(R.id.horizontal_cover_view);
        smartphoneCoverPager =(SmartphoneCoverViewPager) mainView.findViewById(R.id.smartphone_cover_view);
        smartphoneSeekBar =(SmartphoneCoverSeekBar) mainView.findViewById(R.id.smartphone_cover_pager_seekbar);
        categoryBar =(HorizontalListView) mainView.findViewById(R.id.category_bar);
        categorySpinner=(Spinner) mainView.findViewById(R.id.category_spinner);
        tabletCoverListView = (VerticalCoverListView) mainView.findViewById(R.id.vertical_cover_view);
        
        // The loop does not break, so the last flagged key wins; with keys A, B, C where A and C
        // are flagged as selected at start-up, C becomes the selected category.
        if(isFirstStartUp){
        	for(ICatalogKey k : catalogKeys){
        		if(k.isSelectedAtStartUp()) selectedCategoryKey=k;
        		if(k.mainItemAtStartUp()) selectedMainItemKey=k;
        	}
        }
        
        // Falls back to the first key, which throws IndexOutOfBoundsException if the configurator
        // returned an empty list.
        if(selectedCategoryKey==null)selectedCategoryKey=catalogKeys.get(0);
        
	    
	    // Shared by the tablet cover views: it records the clicked position, shows the item in the
	    // main view with the key of the current category, updates the blurred background, marks
	    // the clicked cover as the only selected sibling, tracks the selection and announces the
	    // new ad view space.
	    onCoverClickListener = new OnCoverClickListener(){

		    @Override
			public void onCoverClick(int itemPosition, View v, ICatalogItem item,String price) {
				
		    	tabletCoverPagerSelectedItem = itemPosition;
			    log.info("onCoverClickListener: " + item.getIssueCode());
			    if(mainItem!=null){
			    	mainItem.setItem(catalogKeys.get(categoryBarSelectedItem), item);
			    	if(item.getCoverSmallUrl()!=null){
			    		applyBlurEffect(getActivity(), item.getCoverSmallUrl());
			    	}
			    	
			    	// A null view or one without a parent skips highlighting and tracking, but the
			    	// main item and the broadcast below still update.
			    	if(v!=null  && v.getParent()!=null){
				    	if(v.getParent() instanceof VerticalCoverListView){
					    	try{
					    	VerticalCoverListView vcv =(VerticalCoverListView)v.getParent();
					    	// The list's getAdapter returns a HeaderViewListAdapter wrapper, so
					    	// the real adapter is unwrapped before recording the selection.
					    	HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)vcv.getAdapter();
					    	VerticalCoverListViewAdapter adapter = (VerticalCoverListViewAdapter)headerAdapter.getWrappedAdapter();
					        adapter.setSelectedItem(itemPosition);
					        // Clears the flag on every visible IssueViewSmall child, skipping
					        // other child types, before flagging v, so one visible cover stays
					        // marked.
					        for (int i = 0; i < vcv.getChildCount(); i++) {
					        	if (vcv.getChildAt(i) instanceof IssueViewSmall) {
					        		((IssueViewSmall)vcv.getChildAt(i)).setIssueSelected(false);
								}
							}
					        IssueViewSmall siv = (IssueViewSmall)v;
					        siv.setIssueSelected(true);
					    	}catch (Exception e) {
							e.printStackTrace();
							}
				    	} else if(v.getParent() instanceof HorizontalCoverViewPager){
				    		try{
					    	HorizontalCoverViewPager hcv = (HorizontalCoverViewPager)v.getParent();
					    	HorizontalCoverViewPagerAdapter adapter = (HorizontalCoverViewPagerAdapter)hcv.getAdapter();
					    	adapter.setSelectedItem(itemPosition);
					    	
					        // Every child of the horizontal pager is cast to IssueViewSmall
					        // without a type check.
					        for (int i = 0; i < hcv.getChildCount(); i++) {
								((IssueViewSmall)hcv.getChildAt(i)).setIssueSelected(false);
							}
					        IssueViewSmall siv = (IssueViewSmall)v;
					        siv.setIssueSelected(true);
					    	}catch (Exception e) {
								e.printStackTrace();
							}
				    	}
				        
				        VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(item);
			    	}
			    	
    				log.debug("sending viewspace change notification "+item.getMagazineId()+" issue:"+item.getIssueCode());
			    	// Runs on every click while the main view exists, carrying the magazine id and
			    	// issue code of the clicked item.
			    	AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(),item.getMagazineId(),item.getIssueCode());
			    }
			}
	    };
	    
	    if(categoryBar!=null){	    	
	    	categoryBar.setAllowItemSelection(true);
	    	categoryBar.setForceChildreHeightToFillParent(true);
			categoryBar.setAdapter(new CategoryBarAdapter(catalogKeys));	
			// Choosing a category stores its index and key and restarts the horizontal pager at
			// the first cover of that category.
			categoryBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
	    			log.debug("categoryBar: setOnItemSelectedListener");
				    categoryBarSelectedItem = position;
				    selectedCategoryKey = catalogKeys.get(categoryBarSelectedItem);
					if(tabletCoverPager!=null){
				    	tabletCoverPager.init(onCoverClickListener,selectedCategoryKey,0);
				    }

				    VPApplication.getInstance().getVPTracker2().trackNewsstandPanelSelection(selectedCategoryKey);
				    
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			
			});
	    			
			// selectedCategoryKey is always set by now, so the index comes from indexOf; with keys
			// A, B, C and B selected, the bar selects 1.
			int index = categoryBarSelectedItem;
    		if(selectedCategoryKey!=null){
				index = catalogKeys.indexOf(selectedCategoryKey);	    	    					    		
	    	}
			categoryBar.setSelection(index);
			log.debug("selectedKey: "+selectedCategoryKey+" itemPosition: "+tabletCoverPagerSelectedItem);
			// On the first pass the pager is left for startUpViews, which onResume calls once this
			// block has cleared isFirstStartUp; later rebuilds restore the saved cover position
			// here.
			if(tabletCoverPager!=null && !isFirstStartUp){
				tabletCoverPager.init(onCoverClickListener,selectedCategoryKey,tabletCoverPagerSelectedItem);
			}
			if(isFirstStartUp){
				log.debug("firstStartUp "+selectedMainItemKey);
				if(selectedMainItemKey!=null){
					
				    // The first entry of the start-up key's section fills the main view, and only
				    // when that entry is an issue.
				    List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(selectedMainItemKey.getAppId(), selectedMainItemKey.getSectionId());
				    if (items != null && items.size() > 0) {
				    							    
				    	ICatalogSectionItem item = items.get(0);
						if(item.isIssue()){
							mainItem.setItem(selectedMainItemKey, item);
						}
						
					}
					
				}
			}
			// Cleared so that a later rebuild, such as after rotation, keeps the current selection
			// instead of the start-up flags.
			isFirstStartUp=false;
	    }
	    
		if(categorySpinner!=null){
			ArrayAdapter<ICatalogKey> dataAdapter = new ArrayAdapter<ICatalogKey>(getActivity(), R.layout.newsstand_category_spinner, R.id.category_label, catalogKeys);
		    // With one key or none the spinner is disabled and drawn on a transparent background,
		    // so it reads as a plain label.
		    if(catalogKeys.size()<=1){
		    	categorySpinner.setEnabled(false);
		    	categorySpinner.setBackgroundResource(R.drawable.transparent_bg_resource);
		    }
			categorySpinner.setAdapter(dataAdapter);			
			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
				@Override
			    public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
	    			log.debug("categorySpinner: setOnItemSelectedListener");
					
	    			// Reuses categoryBarSelectedItem, so the cover click listener finds the
	    			// spinner's key at the same index.
	    			categoryBarSelectedItem = position;
				    selectedCategoryKey = catalogKeys.get(categoryBarSelectedItem);
				    if(view!=null){
		            	TypefacedTextView spinnerLabel=(TypefacedTextView)view.findViewById(R.id.category_label);
		            	// The selected label is switched to the medium typeface.
		            	spinnerLabel.setTypeface("medium");
			    	}		            
				    
				    if(smartphoneCoverPager!=null){
				    	// item position is the same as the key position!
				    	smartphoneCoverPager.init(onCoverClickListener,catalogKeys.get(position));				    
				    	// The pager is rebuilt for the new key first, so the adapter read here
				    	// already holds that category's covers; its first item is announced to
				    	// advertising and blurred.
				    	SmartphoneCoverViewPagerAdapter adapter=(SmartphoneCoverViewPagerAdapter)smartphoneCoverPager.getAdapter();
				    	ICatalogItem item = adapter.getCatalogItem(0);
				    	if(item!=null){
				    		AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(),item.getIssueCode());
				    		// The blur needs the view's context, so it is skipped when the spinner
				    		// reports no view.
				    		if(view!=null)applyBlurEffect(view.getContext(),item.getCoverUrl());
				    	}
				    	maxIssue = ((SmartphoneCoverViewPagerAdapter)smartphoneCoverPager.getAdapter()).getCount();
				    	log.debug("MAX ISSUE: "+maxIssue);
				    	
						
						// The seek bar is shown only when there are two or more pages; with a
						// count of 1 it is hidden, with 5 it shows and gets max 5 and progress 0.
						if(maxIssue>=2)
							smartphoneSeekBar.setVisibility(View.VISIBLE);
						else
							smartphoneSeekBar.setVisibility(View.GONE);
				    	
						if(smartphoneSeekBar!=null){						
							log.debug("setmaxissue");
							smartphoneSeekBar.setProgress(0);
							smartphoneSeekBar.setMax(maxIssue);
						}
				    }
				    
				    if(tabletCoverListView!=null ){ 
				    	// A position saved by onConfigurationChanged is used once and reset to -1;
				    	// otherwise a category change starts at cover 0. For example, rotating
				    	// with cover 3 selected reopens the list at 3, and the next category
				    	// change opens it at 0.
				    	if(selectedOnRotation>=0){
				    		tabletCoverPagerSelectedItem=selectedOnRotation;
				    		selectedOnRotation = -1;
				    	}else {
				    		tabletCoverPagerSelectedItem=0;
				    	}
				    	// item position is the same as the key position!
				    	tabletCoverListView.init(onCoverClickListener,catalogKeys.get(position),tabletCoverPagerSelectedItem);				    
				    	// Same start-up filling of the main view as the category bar path, for
				    	// layouts where the spinner drives the vertical list.
				    	if(isFirstStartUp){
				    		log.error("firstStartUp");
				    		
				    		if(selectedMainItemKey!=null){
				    			
						    	List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(selectedMainItemKey.getAppId(), selectedMainItemKey.getSectionId());
							    if (items != null && items.size() > 0) {
							    
							    	ICatalogSectionItem item = items.get(0);
									if(item.isIssue()){
										mainItem.setItem(selectedMainItemKey, item);
									}
							    }
				    		}
				    	}
						// Cleared only in this branch, so a spinner with no vertical list leaves
						// the start-up flag set.
						isFirstStartUp=false;
				    }
				}	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		
		
		if(smartphoneCoverPager!=null){
			// Each page change moves the seek bar, stores the page for startUpViews, announces the
			// page's item to advertising and blurs its cover.
			smartphoneCoverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageScrolled(int position, float offset, int offsetPx) {}

				@Override
				public void onPageSelected(int position) {
					log.debug("onPageSelected");
					smartphoneSeekBar.setProgress(position);
					smartphoneSelectedItem = position;
					ICatalogItem item = ((SmartphoneCoverViewPagerAdapter)smartphoneCoverPager.getAdapter()).getCatalogItem(position);
				   	AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
			    	applyBlurEffect(smartphoneCoverPager.getContext(),item.getCoverUrl());
				}
			
			});
		}
		
		// Setting the spinner's selection to the current category's index delivers that category
		// to the spinner listener, which initializes the vertical list.
		if(tabletCoverListView!=null){
			int index = categoryBarSelectedItem;
			if(selectedCategoryKey!=null){
				index = catalogKeys.indexOf(selectedCategoryKey);	    	    					    		
			}
			log.info("setSelection: "+index);
			categorySpinner.setSelection(index);
		}
		
		// Restores the main item saved before a pause or rotation, then clears the saved pair so
		// startUpViews does not apply it again.
		if(savedCatalogItem!=null && savedCatalogKey!=null){
			mainItem.setItem(savedCatalogKey, savedCatalogItem);
			savedCatalogItem = null;
			savedCatalogKey = null;
		}
		
    }
    
    public String getName(){
    	// Returns the simple class name, not a configurable title.
    	return FragmentNewsstand.class.getSimpleName();
    }
    
	@Override
	public VPAppSection getSectionName() {
		// Used by onResume to track which app section was opened.
		return VPAppSection.ISSUE_CATALOG;
	}
    
    @Override
    public void onResume() {
		super.onResume();
		log.debug("onResume");
		
		ActionBar actionBar = getActivity().getActionBar();
		// The newsstand logo is set only when the configurator gives no label, and the title is
		// set to that label either way.
		if(fragmentConfigurator.getActionBarLabel()==null){
			actionBar.setLogo(R.drawable.logo_newsstand_top);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(fragmentConfigurator.getActionBarLabel());
		
		// Before the spinner first picks a category, maxIssue is still -1 and becomes the seek bar
		// maximum here.
		if(smartphoneSeekBar!=null){		
			log.debug("FIXDABUG:maxIssue "+maxIssue);
			smartphoneSeekBar.setProgress(0);
			smartphoneSeekBar.setMax(maxIssue);
		}
		// Registered here and unregistered in onPause, so receivers only update views while the
		// fragment is resumed.
		registerReceivers(getActivity());
		
		// Smartphones always refill the views; tablets refill them only after isFirstStartUp has
		// been cleared, which happens in initLayout's category bar block or the spinner's vertical
		// list branch.
		if (VPUtilities.isSmartphone()) {
			startUpViews();
		}else if(!isFirstStartUp){
			startUpViews();
		}
		
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }
   

    public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
    
    @Override
    public void onPause() {
		log.debug("onPause");
		
		
		// Saves the shown item with the current category key so the next initLayout or
		// startUpViews can show it again.
		if(mainItem != null){
			savedCatalogItem = mainItem.getItem();
			savedCatalogKey = selectedCategoryKey;
		}
		unregisterReceivers(getActivity());

		// Cancelling means a blur still running cannot replace the background after the pause.
		if(task!=null) task.cancel(true);
		
		super.onPause();
		
    }

	/**
	 * Cover position saved on rotation for the spinner listener to consume once; -1 means nothing
	 * is saved.
	 */
	int selectedOnRotation = -1;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	selectedOnRotation = tabletCoverPagerSelectedItem;
        super.onConfigurationChanged(newConfig);
        log.debug("onConfigurationChanged");
        
        if(mainItem != null){
			savedCatalogItem = mainItem.getItem();
			savedCatalogKey = selectedCategoryKey;
		}
        
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newView = inflater.inflate(R.layout.fragment_newsstand, null);
        
        ViewGroup rootView = (ViewGroup) getView();
        rootView.removeAllViews();
        initLayout(newView);
        rootView.addView(newView);
    }
    
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater){
    	log.debug("onCreateOptionsMenu");
    	
    	// Adds the menu holding the refresh action handled in onOptionsItemSelected.
    	inflater.inflate(R.menu.fragment_newsstand_actionbar_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean result = false;
    	
    	switch(item.getItemId()){
    		// The refresh action is consumed here; any other item goes to the superclass.
    		case R.id.action_refresh_newsstand:
    			refreshNewsstand();
    			result = true;
    		break;
    		default:
    			result =  super.onOptionsItemSelected(item);
    		break;
    	}
        return result;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; no request code is handled.
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult");
    }
    
    /**
     * Chains two fetches behind a non-cancelable wait dialog: advertising first, then the catalog
     * whatever the advertising result, and only the catalog callback refills the views and
     * dismisses the dialog.
     */
    public void refreshNewsstand(){
    	log.debug("refreshNewsstand");
    	
		final VPWaitDialog waitDialog = new VPWaitDialog(getActivity());
		waitDialog.setCancelable(false);
		waitDialog.show();
		
		VPApplication.getInstance().getAdvertisingManager().fetch(new AdvertisingFetchCallback(){

			@Override
			public void onPrefetchComplete(boolean result) {}

			@Override
			public void onFetchComplete(boolean result) {
		    	VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener(){

					@Override
					public void onFetchComplete(ICatalog catalog, DownloadResult result) {
        	
						// Views are refilled before the result is checked, so they are rebuilt
						// from the catalog the manager holds even when the download failed.
						startUpViews();
						waitDialog.dismiss();
						
						// Only SUCCESS and FAILED send an end event; any other result leaves the
						// tracked update without one.
						if(result == DownloadResult.SUCCESS){
							VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(
								    VPAppSection.ISSUE_CATALOG,
								    VPTrackerEvent2.VPTrackerEventResult.SUCCESS,
								    VPTrackerInterface2.EventState.END);
						}else if (result == DownloadResult.FAILED) {
							VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(
								    VPAppSection.ISSUE_CATALOG,
								    VPTrackerEvent2.VPTrackerEventResult.FAIL,
								    VPTrackerInterface2.EventState.END);
						}
		        	}
			    	
			    });	
		    	
			}
		});
	    
		// The start event is sent once fetch returns, and the end event comes from the catalog
		// callback.
		VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(
			    VPAppSection.ISSUE_CATALOG,
			    null,
			    VPTrackerInterface2.EventState.START);
		
    }
    
	/**
	 * Pushes the stored selection into whichever widgets the current layout has; called from
	 * onResume and after a catalog refresh.
	 */
	private void startUpViews(){
		log.debug("startUpViews()");
		
		if(categoryBar!=null){
			// Hands the key list back to the bar adapter and notifies it, so the bar redraws from
			// the current list.
			CategoryBarAdapter categoryBarAdapter = (CategoryBarAdapter)categoryBar.getAdapter();
			categoryBarAdapter.setDataSet(catalogKeys);
			categoryBarAdapter.notifyDataSetChanged();
		}
		if (smartphoneCoverPager != null) {
			smartphoneCoverPager.init(onCoverClickListener, selectedCategoryKey);
			// The first item of the new category is announced before the pager moves back to the
			// saved page.
			ICatalogItem item = ((SmartphoneCoverViewPagerAdapter)smartphoneCoverPager.getAdapter()).getCatalogItem(0);
			if(item!=null){
				AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(),item.getIssueCode());
			}
			smartphoneCoverPager.setCurrentItem(smartphoneSelectedItem);
		}
		if (tabletCoverListView != null) {
			
			// The vertical list is reopened at the saved cover position, and then the saved main
			// item, if any, is shown again and cleared.
			tabletCoverListView.init(onCoverClickListener, selectedCategoryKey, tabletCoverPagerSelectedItem);
			
			if(savedCatalogItem!=null && savedCatalogKey!=null){
				
				mainItem.setItem(savedCatalogKey, savedCatalogItem);
				savedCatalogItem = null;
				savedCatalogKey = null;
			}
			
		}
		
		// For the horizontal pager, a pending start-up key wins over a saved main item: its issue
		// at the saved cover position fills the main view.
		if (tabletCoverPager != null) {
			
			log.debug("SelectedKey: "+selectedCategoryKey+" MainItemKey: "+selectedMainItemKey);
			
			tabletCoverPager.init(onCoverClickListener, selectedCategoryKey, tabletCoverPagerSelectedItem);
			if(selectedMainItemKey!=null){

				List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues(selectedMainItemKey.getAppId(), selectedMainItemKey.getSectionId());
				// items is checked for null, as in the start-up paths in initLayout.
				if(items!=null && items.size()>0 && tabletCoverPagerSelectedItem<items.size()){
					
					log.info("setMainItem: "+selectedMainItemKey+" "+items.get(tabletCoverPagerSelectedItem).getMagazineName());
					// Uses the cover position as an index into the start-up section; with position
					// 2 and 5 issues the third issue is shown, while position 5 or more skips the
					// update.
					mainItem.setItem(selectedMainItemKey, items.get(tabletCoverPagerSelectedItem));
				}	
				// Cleared whether or not an issue was found, so the start-up key applies on the
				// first call only.
				selectedMainItemKey = null;
			}else if(savedCatalogItem!=null && savedCatalogKey!=null){
				mainItem.setItem(savedCatalogKey, savedCatalogItem);
				savedCatalogItem = null;
				savedCatalogKey = null;
			}
			
		}
		 
		if(smartphoneSeekBar!=null){
			log.debug("FIXDABUG startupFinished maxIssue: "+maxIssue);
			// Resets the seek bar to the first page.
			smartphoneSeekBar.setProgress(0);
		}
	}

	/**
	 * Returns a new task on each call, because an AsyncTask instance can be executed only once.
	 */
	private AsyncTask<String, Void, Bitmap> getNewBlurTask(Context context){
		return new AsyncTask<String, Void, Bitmap>(){

			@Override
			protected Bitmap doInBackground(String... params) {
				
				VPApplication.getInstance().getImageCache();
				// Reads the blurred bitmap for the cover URL from the application image cache on
				// the background thread.
				final Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(params[0]);
				
				return bmp;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
                
				if(oldBackground==null)oldBackground = getResources().getDrawable(R.drawable.bg_default_blur);
				final Drawable background = new BitmapDrawable(getResources(), result);
                final Drawable[] layers = new Drawable[] { oldBackground, background };
                TransitionDrawable transitionBackground = new TransitionDrawable(layers);
                mBackground.setImageDrawable(transitionBackground);
                transitionBackground.startTransition(300);
                oldBackground=background;
			}
			
		};
	}
	
	/**
	 * Does nothing unless the configuration enables the blur effect; a task that is still running
	 * is cancelled before a new one is made, so only the latest cover's result reaches the
	 * background.
	 */
	private void applyBlurEffect(Context context,String coverUrl) {
		if (VPApplication.getInstance().getVPConfiguration().isNewsstandBlurEffectEnabled()) {
			if (task == null) {
				task = getNewBlurTask(context);
			} else if (task.isCancelled()
					|| task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				task = getNewBlurTask(context);
			} else{
				task.cancel(true);
				task = getNewBlurTask(context);
			}
			
			// Runs on the thread pool executor, so blur work does not queue behind other
			// AsyncTasks on the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
		}
	}
	
	/**
	 * Does nothing here; issueReadableReceiver calls it for each full, non-preview issue that
	 * becomes readable.
	 */
	protected void onCanReadIssue(Context context,View v, String appId, Long issueId) {}
	
	/**
	 * Refreshes only the main view, and only when its item id equals the id whose descriptor
	 * arrived.
	 */
	IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {
		
		@Override
		public void onIssueDescriptorDownloaded(Long issueId) {
			log.debug("DownloadIssueDescriptor received: " + issueId);
			
			// getItem() is checked for null, because the view can exist before a main item is set.
			if (mainItem != null && mainItem.getItem() != null
					&& mainItem.getItem().getId().longValue() == issueId.longValue()) {
				log.debug("refreshing...");
				
				mainItem.refreshItemState();
			}
			
		}
	};
	
	/**
	 * On a paused download the main view and the first matching smartphone page return to an
	 * indeterminate progress state, while each matching tablet cover just refreshes.
	 */
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

		@Override
		public void onIssueDownloadPaused(String appId, Long issueId,
				boolean downloadingPreview) {
			log.debug("DownloadPause received: " + issueId);
			
			// mainitem
			if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
				mainItem.refreshItemState();
				mainItem.setProgressIndeterminate();
			}
			
			// smartphone
			if (smartphoneCoverPager != null) {
				MainIssueView v = null;
				// Children that are not MainIssueView are skipped by the ClassCastException; v is
				// reset to null after each non-match, so a non-null v after the loop is the first
				// matching page.
				for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
					try {
						v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
					} catch (ClassCastException e) {
						v = null;
					}
					if (v != null && v.getItem().getId().longValue() == issueId.longValue())
						break;
					v = null;
				}
				
				if (v != null) {
					v.refreshItemState();
					v.setProgressIndeterminate();
				}
			}
			
			// tablet
			if (tabletCoverPager != null) {
				for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
					// Every child of the horizontal pager is cast to IssueViewSmall, while the
					// vertical list checks the type because it can hold other children.
					IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
					if (isv.getItem().getId().equals(issueId)) {
						isv.refreshItemState();
					}
				}
			}
			if (tabletCoverListView != null) {
				for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
					if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
						if (isv.getItem().getId().equals(issueId)) {
							isv.refreshItemState();
						}
					}					
				}
			}			
		}
	};
	
	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

		@Override
		public void onIssueDownloadProgress(int progress, String appId,
				Long issueId, boolean downloadingPreview) {
			// Progress without an issue id is ignored, since every match below compares against
			// it.
			if(issueId==null) return;
			
			log.debug("DownloadProgress received: " + issueId + " - "
					+ progress + "%");
			
			// mainitem
			if (mainItem != null&&mainItem.getItem()!=null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
				mainItem.refreshItemState();
				// The percentage goes to the main view and the matching smartphone page; small
				// tablet covers only refresh their state.
				mainItem.setProgress(progress);
			}
			
			// smartphone
			if (smartphoneCoverPager != null) {
				MainIssueView v = null;
				for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
					try {
						v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
					} catch (ClassCastException e) {
						v = null;
					}
					if (v != null && v.getItem().getId().longValue() == issueId.longValue())
						break;
					v = null;
				}
					
				if (v != null) {
					v.refreshItemState();
					v.setProgress(progress);
				}
			}
			
			// tablet
			if (tabletCoverPager != null) {
				for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
					
					IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
					if (isv.getItem().getId().equals(issueId)) {
						isv.refreshItemState();
					}
				}
			}
			if (tabletCoverListView != null) {
				for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
					if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
						if (isv.getItem().getId().equals(issueId)) {
							isv.refreshItemState();
						}
					}					
				}
			}			
		}
	};
	
	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
			// A preview download only shows the blocking wait dialog, created once and reused; the
			// download result or readable receiver dismisses it.
			if(downloadingPreview){
				if(previewWaitDialog==null){
					previewWaitDialog = new VPWaitDialog(getActivity());
					previewWaitDialog.setCancelable(false);
				}
				previewWaitDialog.show();
			}else{
				log.debug("DownloadStart received: " + issueId);
				
				// mainitem
				if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
					mainItem.refreshItemState();
					mainItem.setProgressIndeterminate();
				}
				
				// smartphone
				if (smartphoneCoverPager != null) {
					MainIssueView v = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
						try {
							v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
						} catch (ClassCastException e) {
							v = null;
						}
						if (v != null && v.getItem().getId().longValue() == issueId.longValue())
							break;
						v = null;
					}
						
					if (v != null) {
						v.refreshItemState();
						v.setProgressIndeterminate();
					}
				}
				
				// tablet
				if (tabletCoverPager != null) {
					for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
						if (isv.getItem().getId().equals(issueId)) {
							isv.refreshItemState();
						}
					}
				}
				if (tabletCoverListView != null) {
					for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
						if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
							IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
							if (isv.getItem().getId().equals(issueId)) {
								isv.refreshItemState();
							}
						}					
					}
				}			
			}
				
		}
	};
	
	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

		@Override
		public void onIssueDownloadResult(String appId, Long issueId,
				IssueDownloadService.IssueDownloadResult result,boolean downloadingPreview) {
			log.debug("DownloadResult received: " + result);
			
			// A preview result only dismisses the wait dialog; a full download refreshes the
			// matching views.
			if(downloadingPreview){
				
				if(previewWaitDialog!=null){
					previewWaitDialog.dismiss();
				}
				
			}else{
				// mainitem
				if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
					mainItem.refreshItemState();
				}
				
				// smartphone
				if (smartphoneCoverPager != null) {
					MainIssueView v = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
						try {
							v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
						} catch (ClassCastException e) {
							v = null;
						}
						if (v != null && v.getItem().getId().longValue() == issueId.longValue())
							break;
						v = null;
					}
						
					if (v != null) {
						v.refreshItemState();
					}
				}
				
				// tablet
				if (tabletCoverPager != null) {
					for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
						if (isv.getItem().getId().equals(issueId)) {
							isv.refreshItemState();
						}
					}
				}
				if (tabletCoverListView != null) {
					for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
						if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
							IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
							if (isv.getItem().getId().equals(issueId)) {
								isv.refreshItemState();
							}
						}					
					}
				}

			}
			
			((VPBaseNewsstandActivity)getActivity()).handleDownloadResult(result);
					
		}
	};
	
	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
		
		@Override
		public void onIssueReadable(String appId, Long issueId, boolean preview) {
			log.debug("IssueReadable received: " + issueId);
			
			// A readable preview opens the reader at once; a readable full issue only refreshes
			// the matching views and calls onCanReadIssue.
			if(preview){
				ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId, true);
            	// The reader is launched only after the issue fetch completes, from the fetch
            	// callback.
            	VPApplication.getInstance().getIssueManager().fetchIssue(appId, item,new IssueFetchCompleteListener(){
				    	
					@Override
					public void onFetchComplete(IIssue issue) {
				    	VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
				    	
						Intent intent = new Intent(
							FragmentNewsstand.this.getActivity(),
							VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
						
					
					    // Each reader feature needs both its global configuration switch and its
					    // standard mode key to be true; the back button depends on its key alone.
					    intent.putExtra("bookmarkEnabled",vpConf.isBookmarkEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
					    intent.putExtra("binderEnabled",vpConf.isBinderEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
					    intent.putExtra("indexEnabled",vpConf.isIndexEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
					    intent.putExtra("searchEnabled",vpConf.isSearchEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
					    intent.putExtra("mosaicEnabled",vpConf.isMosaicEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
					    intent.putExtra("richTextEnabled",vpConf.isRichTextEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
					    intent.putExtra("shareEnabled",vpConf.isSharingEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
					    intent.putExtra("helpEnabled",vpConf.isHelpEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
					    intent.putExtra("sliderEnabled",vpConf.isSliderEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
					    intent.putExtra("markerEnabled",vpConf.isMarkerEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
					    intent.putExtra("penEnabled",vpConf.isPenEnabled()&&vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
					    intent.putExtra("notesEnabled",vpConf.isNotesEnabled()&&vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
					    intent.putExtra("backButtonEnabled",vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
					    
			    		// The issue id is taken from the fetched issue's catalog item, while appId
			    		// comes from the broadcast.
			    		intent.putExtra("issueId",issue.getCatalogItem().getId());
			    		intent.putExtra("appId",appId);
			    		intent.putExtra("readerPreview",true);
			    		
			    		FragmentNewsstand.this.startActivity(intent);
			    			
			    		// The preview wait dialog stays up until the reader activity has been
			    		// started.
			    		if(previewWaitDialog!=null){
			    			previewWaitDialog.dismiss();
			    		}
					}
				});

			}else{
				// mainitem
				if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getId().longValue() == issueId.longValue()) {
					mainItem.refreshItemState();
					mainItem.setProgressIndeterminate();
				}
				
				// smartphone
				if (smartphoneCoverPager != null) {
					MainIssueView v = null;
					for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
						try {
							v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
						} catch (ClassCastException e) {
							v = null;
						}
						if (v != null && v.getItem().getId().longValue() == issueId.longValue())
							break;
						v = null;
					}
						
					if (v != null) {
						v.refreshItemState();
						v.setProgressIndeterminate();
					}
				}
				
				// tablet
				if (tabletCoverPager != null) {
					for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
						if (isv.getItem().getId().equals(issueId)) {
							isv.refreshItemState();
						}
					}
				}
				if (tabletCoverListView != null) {
					for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
						if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
							IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
							if (isv.getItem().getId().equals(issueId)) {
								isv.refreshItemState();
							}
						}					
					}
				}
				
				// Passes a new View that is not attached to any layout, built from the activity
				// context.
				FragmentNewsstand.this.onCanReadIssue(FragmentNewsstand.this.getActivity(),new View(FragmentNewsstand.this.getActivity()),appId, issueId);

			}
		}
	};
	
	/**
	 * Purchases are matched by SKU rather than issue id, refreshing the main view and first
	 * matching smartphone page with indeterminate progress and each matching tablet cover.
	 */
	ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver(){
		@Override
		public void onItemPurchased(String purchasedSku){
				
			// mainitem
			if (mainItem != null && mainItem.getItem() != null && mainItem.getItem().getSku().equals(purchasedSku)) {
				mainItem.refreshItemState();
				mainItem.setProgressIndeterminate();
			}
			
			// smartphone
			if (smartphoneCoverPager != null) {
				MainIssueView v = null;
				for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
					try {
						v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
					} catch (ClassCastException e) {
						v = null;
					}
					if (v != null && v.getItem().getSku().equals(purchasedSku))
						break;
					v = null;
				}
					
				if (v != null) {
					v.refreshItemState();
					v.setProgressIndeterminate();
				}
			}
			
			// tablet
			if (tabletCoverPager != null) {
				for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
					IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
					if (isv.getItem().getSku().equals(purchasedSku)) {
						isv.refreshItemState();
					}
				}
			}
			if (tabletCoverListView != null) {
				for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
					if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
						if (isv.getItem().getSku().equals(purchasedSku)) {
							isv.refreshItemState();
						}
					}					
				}
			}
		}
	};
	
	/**
	 * Pricing changes affect every cover, so all views are refreshed without any id or SKU
	 * matching.
	 */
	PricingUpdatedReceiver pricingUpdatedReceiver = new PricingUpdatedReceiver(){
		
		@Override
		public void onPricingUpdated() {
			log.warn("PricingUpdated received");
			
			// mainitem
			if (mainItem != null) {
				mainItem.refreshItemState();
			}
			
			// smartphone
			if (smartphoneCoverPager != null) {
				MainIssueView v = null;
				for (int i = 0; i < smartphoneCoverPager.getChildCount(); ++i) {
					try {
						// The cast and refresh share the try, so children that are not
						// MainIssueView are skipped silently.
						v = (MainIssueView) smartphoneCoverPager.getChildAt(i);
						v.refreshItemState();
					} catch (ClassCastException e) {}
				}			
			}
			
			// tablet
			if (tabletCoverPager != null) {
				for (int i = 0; i < tabletCoverPager.getChildCount(); ++i) {
					IssueViewSmall isv = (IssueViewSmall)tabletCoverPager.getChildAt(i);					
					isv.refreshItemState();
				}
			}
			if (tabletCoverListView != null) {
				for (int i = 0; i < tabletCoverListView.getChildCount(); ++i) {
					if (tabletCoverListView.getChildAt(i) instanceof IssueViewSmall) {
						IssueViewSmall isv = (IssueViewSmall)tabletCoverListView.getChildAt(i);
						isv.refreshItemState();
					}					
				}
			}
		}
	};
     
	/**
	 * Called from onResume; any receiver added here must also be added to unregisterReceivers,
	 * which onPause calls.
	 */
	private void registerReceivers(Context context) {
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
		issueDescriptorDownloadedReceiver.registerReceiver(context);
		pricingUpdatedReceiver.registerReceiver(context);
	}
	
	/**
	 * Unregisters the same eight receivers with the same activity context they were registered
	 * with.
	 */
	private void unregisterReceivers(Context context) {
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
		issueDescriptorDownloadedReceiver.unregisterReceiver(context);
		pricingUpdatedReceiver.unregisterReceiver(context);
	}
    
}
