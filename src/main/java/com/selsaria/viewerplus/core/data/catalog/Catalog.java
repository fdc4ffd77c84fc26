/*
 * Builds an in-memory catalog for one app id and answers issue, magazine, subscription, kiosk and
 * ownership queries from it. The constructor does all the building. init reads the configured
 * newsstand sections, and for some of them fetchNewsstandContent downloads another catalog and
 * issue descriptors on the calling thread. init then fills multiHeadcatalog with section and
 * magazine lists, builds the sku, id and issue-code indexes, and derives the kiosk view with one
 * issue per magazine. Queries for the constructing app id read these caches, while other app ids
 * go to the catalog data source. Issue state combines the download referee, file manager and
 * purchase checks, while update flags, export dates and download sizes persist in
 * SharedPreferences.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.selsaria.commons.device.DeviceUtils;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.Routes;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Apart from purchaseAuth, which is reloaded after each authorization change, and whatever
 * injectMultiheadCatalogSection adds, the caches here are filled during construction; no method
 * here is synchronized.
 */
public class Catalog implements ICatalog {

    private static final Logger log = LoggerFactory.getLogger(Catalog.class);
    /**
     * Section id under which the list of every issue of the app is kept; getAllIssues,
     * getOwnedIssues and the kiosk build all read this entry.
     */
    public static final String ALL_MAGAZINE_ID = "_ALL_";
    /**
     * Section id whose issues come from the app id saved under "appId" in the "login" preferences
     * rather than the constructing app id; such a section also triggers a catalog download in
     * fetchNewsstandContent.
     */
    public static final String MY_DEMOS_SECTION_ID = "_MYDEMOS_";
    /**
     * Names of three SharedPreferences files: per-issue download sizes, last seen export dates,
     * and need-update flags.
     */
    private static final String ISSUE_INFO_PREFERENCES = "issue_info";
    private static final String ISSUES_DATE = "issues_date";
    private static final String ISSUES_NEED_UPDATE = "issues_updates";

    private IApplicationUtilsDataSource mApplicationDataSource;
    private ICatalogDataSource mCatalogDataSource;
    private List<IMagazine> magazines;
    private List<ISubscription> subscriptions;
    /**
     * Maps a configured section id or a magazine id to its item list; magazine entries are written
     * after section entries, so a magazine id equal to a section id replaces that section's list.
     */
    private Map<String, List<ICatalogSectionItem>> multiHeadcatalog;
    /**
     * Configured sections in configuration order, each with its action items; getCatalogSections
     * uses it, and so do sections whose issue query comes back empty.
     */
    private Map<ICatalogKey, List<ICatalogSectionItem>> catalogContentMapping;
    private Map<String, IMagazine> magazinesMapping = new HashMap<String, IMagazine>();
    /**
     * The sku and issue id indexes are filled only from configured sections whose issue query
     * returned at least one item; a later section overwrites an earlier entry for the same sku or
     * id.
     */
    private Map<String, ICatalogSectionItem> skuMapping = new HashMap<String, ICatalogSectionItem>();
    /**
     * Issue code index, filled only from the per-magazine issue lists built in init.
     */
    private Map<String, ICatalogItem> issueCodeMapping = new HashMap<String, ICatalogItem>();
    private Map<Long, ICatalogSectionItem> issueMapping = new HashMap<Long, ICatalogSectionItem>();
    /**
     * Sku to authorization id; starts empty and is replaced from the data source by
     * savePurchaseAuthorizations and deleteAuthorizationsWhereAuthId, and it is what
     * getAuthorizationId and the authorized-only filter consult.
     */
    private Map<String, String> purchaseAuth = new HashMap<String, String>();
    private Map<Long, Map<String, String>> issueProperties = new HashMap<Long, Map<String, String>>();
    /**
     * Main sku to the products that alias it, searched by getMainSku.
     */
    private Map<String, List<IPurchaseableProduct>> skuAliases = new HashMap<String, List<IPurchaseableProduct>>();
    protected Context mContext;
    private IFileManager mFileManager;
    private String appId;
    private VPConfiguration mConfig;
    private boolean isMultiHead;

    /**
     * The kiosk category tree, the catalog key per category and the per-category issue lists share
     * one index order, so position j in each describes the same category.
     */
    private List<ICategoryItem> kioskCategoryTree = new ArrayList<ICategoryItem>();
    private List<ICatalogKey> kioskCatalogCategoriesKeys = new ArrayList<ICatalogKey>();
    /**
     * Magazine id to the single issue shown for that magazine in the kiosk.
     */
    private Map<String, ICatalogSectionItem> kioskIssues; 
    private SparseArray<List<ICatalogSectionItem>> kioskCategorizedItems = new SparseArray<List<ICatalogSectionItem>>();
    /**
     * Both flags are read once from configuration and decide which filters getIssues applies.
     */
    private boolean mDisplayOnlyAuthorizedIssues;
	private boolean mIsContentsLocalizationEnabled;
    
    /**
     * Configuration, file manager, data sources and both filter flags are assigned before init
     * because init reads all of them, including through getAllIssues, which applies the filters.
     * fetchNewsstandContent runs its download runnables on the calling thread, so construction
     * waits for them.
     */
    public Catalog(Context context, String appId) {
        this.mContext = context;
        this.appId = appId;
        mConfig = VPApplication.getInstance().getVPConfiguration();
        mFileManager = VPApplication.getInstance().getFileManager();
        mCatalogDataSource = CatalogDataSource.getInstance();
        mApplicationDataSource = ApplicationUtilsDataSource.getInstance();
        this.mDisplayOnlyAuthorizedIssues = mConfig.displayOnlyAuthorizedIssues();
        this.mIsContentsLocalizationEnabled = mConfig.isContentsLocalizationEnabled();
        init();
    }

    /**
     * Empty hook that a subclass can override to add or replace entries in the live
     * multiHeadcatalog map it receives; it runs at the end of init and again from getIssues
     * whenever a requested section is missing or empty, so an override can be called many times.
     */
    protected void injectMultiheadCatalogSection(Map<String, List<ICatalogSectionItem>> multiheadCatalog) {
    }

    /**
     * Builds the caches in a fixed order: configured section lists, the all-issues list,
     * per-magazine lists, magazines and subscriptions, properties and aliases, the injection hook,
     * and last the kiosk structures, which read the all-issues list.
     */
    private void init() {
        
        log.debug("init");
        // The map has to exist before fetchNewsstandContent runs, because that method calls
        // getAllIssues, which reads multiHeadcatalog.
        multiHeadcatalog = new HashMap<String, List<ICatalogSectionItem>>();
        catalogContentMapping = fetchNewsstandContent();
        for (ICatalogKey key : catalogContentMapping.keySet()) {
            String[] magazineIds = key.getMagazineIds();
            String sectionId = key.getSectionId();
            List<ICatalogSectionItem> sectionItems;
            List<ICatalogItem> items;
            // The section id picks the issue query: the whole app for the all-issues id, the app
            // id saved at login for the demos section (an empty string when none is saved), and
            // otherwise only the issues of the section's magazine ids.
            if (sectionId.equals(ALL_MAGAZINE_ID)) {
            	log.debug("getIssues for appId: " + this.appId);
                items = mCatalogDataSource.getIssues(appId);
            } else if(sectionId.equals(MY_DEMOS_SECTION_ID)) {
            	SharedPreferences lpref = VPApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
                String savedAppId = lpref.getString("appId","");
                log.info("Founded my demos section: " + savedAppId);
                items = mCatalogDataSource.getIssues(savedAppId);
            } 
            else{
            	items = mCatalogDataSource.getIssues(appId,magazineIds);
            }
            sectionItems = new ArrayList<ICatalogSectionItem>();
            // A null query result leaves the section out of the map entirely; an empty result
            // stores the configured action items from catalogContentMapping for that section
            // instead of issues.
            if (items!=null) {
            	for (ICatalogItem item: items) {
                    ICatalogSectionItem createdItem = createCatalogSectionItem(item);
                    if(item!=null)
                        sectionItems.add(createdItem);
                }
                // Ordering goes through the overridable hook before the list is stored, so the
                // stored list is already in the subclass order.
                sectionItems = onOrderIssues(sectionItems);
                if (items.size()>0) {
                    multiHeadcatalog.put(sectionId, sectionItems);
                    for (ICatalogSectionItem issue : sectionItems) {
                        issueMapping.put(issue.getId(), issue);
                        skuMapping.put(issue.getSku(), issue);
                    }
                } else {
                    multiHeadcatalog.put(sectionId, catalogContentMapping.get(key));
                }
            }
        }
        log.info(multiHeadcatalog.toString());
        // Makes sure an all-issues entry exists even when no configured section uses that id; this
        // list is not added to the id and sku indexes, and a null query result stores an empty
        // list.
        if(!multiHeadcatalog.containsKey(ALL_MAGAZINE_ID)) {
            List<ICatalogItem> items = mCatalogDataSource.getIssues(this.appId);
            List<ICatalogSectionItem> sectionItems = new ArrayList<ICatalogSectionItem>();
            if (items!=null) {
            	for (ICatalogItem i : items) {
                    ICatalogSectionItem createdItem = createCatalogSectionItem(i);
                    if(i!=null)
                        sectionItems.add(createdItem);
                }
                sectionItems = onOrderIssues(sectionItems);
            }
            multiHeadcatalog.put(ALL_MAGAZINE_ID, sectionItems);
        }
        magazines = mCatalogDataSource.getMagazines(appId);
        // Each magazine gets its own section keyed by magazine id, built from the data source's
        // grouping, and every issue kept for it is also indexed by issue code.
        Map<String, List<ICatalogItem>> magazineMappedIssues = mCatalogDataSource.getMagazineMappedIssues(appId);
        for (String magazineId : magazineMappedIssues.keySet()) {
            List<ICatalogSectionItem> issues = new ArrayList<ICatalogSectionItem>();
            for (ICatalogItem i : magazineMappedIssues.get(magazineId)) {
                ICatalogSectionItem createdItem = createCatalogSectionItem(i);
                if (createdItem != null) {
                    issues.add(new CatalogSectionItem(i));
                    issueCodeMapping.put(i.getIssueCode(), i);
                }
            }
            issues = onOrderIssues(issues);
            multiHeadcatalog.put(magazineId, issues);
        }
        
        for (IMagazine magazine : magazines)
            magazinesMapping.put(magazine.getId(), magazine);

        // The configured store becomes the store name passed to onCreateSubscriptionList; for
        // example PLAYSTORE gives "play" and NONE gives "all".
        VPConfiguration.Store store = mConfig.getStore();
        String storeString = "";
        switch (store) {
            case PLAYSTORE:
                storeString = "play";
                break;
            case AMAZON:
                storeString = "amazon";
                break;
            case SAMSUNG:
                storeString = "samsung";
                break;
            case KOBO:
                storeString = "kobo";
                break;
            case NONE:
                storeString = "all";
                break;
        }
        subscriptions = onCreateSubscriptionList(appId, storeString);
        issueProperties = mCatalogDataSource.getAllIssuesProperties(appId);
        skuAliases = mCatalogDataSource.getSkuAliases(appId);

        // The device language selects the localized category names requested from the data source
        // further down.
        String language = DeviceUtils.getDeviceLanguage();
        log.debug("Device language: %s", language);
        
        // Called once all built-in sections exist, so an override can see and replace them before
        // the kiosk view is derived from the all-issues list.
        injectMultiheadCatalogSection(multiHeadcatalog);
        
        log.info("issueProperties: (" + issueProperties.keySet().size() + ") " + issueProperties);
        
        // The kiosk keeps the first issue of each magazine in the filtered all-issues list, so
        // onOrderIssues and the language and authorization filters decide which issue represents a
        // magazine. With issues A1, B1, A2 of magazines A and B, A1 and B1 are kept.
        List<ICatalogSectionItem> items = getAllIssues(this.appId);
        HashSet<String> set = new HashSet<String>();
        
        kioskIssues = new HashMap<String, ICatalogSectionItem>();
        
        for(ICatalogItem item: items){
            if (!set.contains(item.getMagazineId())){
                set.add(item.getMagazineId());
                // The magazine id is recorded before the authorization check, so when
                // authorized-only display rejects a magazine's first issue, later issues of that
                // magazine are not tried.
                if(!mDisplayOnlyAuthorizedIssues)
                	kioskIssues.put(item.getMagazineId(), new CatalogSectionItem(item));
                else {
                	if(getAuthorizationId(item.getSku()) != null)
                		kioskIssues.put(item.getMagazineId(), new CatalogSectionItem(item));
                }
            } 
        }
        
        log.info("KioskIssues: %s", kioskIssues.keySet());
        
        
    	kioskCatalogCategoriesKeys = new ArrayList<ICatalogKey>();
        
        // A synthetic first category with id 0, labelled with the all-categories string, gets one
        // child per kiosk magazine (id -1, parent 0), so the whole kiosk is listed ahead of the
        // data source categories.
        List<ICategoryItem> childs = new ArrayList<ICategoryItem>();
        for (ICatalogSectionItem unfilteredIssue: kioskIssues.values()) {
        	ICategoryItem unfilteredCategory = new CategoryWrapper(-1l, new Long(0), "magazine", mContext.getString(R.string.all_categories), 0, unfilteredIssue.getMagazineId(), 0, null);
        	childs.add(unfilteredCategory);
         }
        ICategoryItem category = new CategoryWrapper(0l, null, "category", mContext.getString(R.string.all_categories), 0, null, null, childs);
        kioskCategoryTree = new ArrayList<ICategoryItem>();
        kioskCategoryTree.add(category);
        

        // Data source categories follow in their returned order; each becomes a catalog key whose
        // label and section id are the category name and whose magazine ids are those of its
        // children.
        kioskCategoryTree.addAll(mCatalogDataSource.getCategoryTree(this.appId, language));
        for (ICategoryItem item : kioskCategoryTree){
            List<String> magazineIdsArrayList = new ArrayList<String>();
            for (ICategoryItem magazine : item.getChilds()){
                magazineIdsArrayList.add(magazine.getMagazineId());
            }
            String[] magazineIds = magazineIdsArrayList.toArray(new String[0]);
            ICatalogKey categoryKey = new CatalogKey(item.getCategoryName(), this.appId, item.getCategoryName(), magazineIds, true, false, false, null);
            kioskCatalogCategoriesKeys.add(categoryKey);
        }
        
        // Index j in the sparse array matches index j in kioskCatalogCategoriesKeys; each list
        // holds the kiosk issue of each magazine in key order, and a magazine without a kiosk
        // issue gives a null entry.
        kioskCategorizedItems = new SparseArray<List<ICatalogSectionItem>>();
        
        for(int j = 0; j < kioskCatalogCategoriesKeys.size(); j++){
            ICatalogKey key = kioskCatalogCategoriesKeys.get(j);
            List<ICatalogSectionItem> section = new ArrayList<ICatalogSectionItem>();
            
            for(int i = 0; i < key.getMagazineIds().length; i++){
                String magazineId = key.getMagazineIds()[i];
                section.add(kioskIssues.get(magazineId));
            }
            kioskCategorizedItems.put(j, section);
        }
    }

    /**
     * Reads the "catalog.sections" configuration list and returns, in configuration order, one key
     * per shown section mapped to its action items. A section for another app id, or the demos
     * section, first downloads that catalog and refreshes issue descriptors whose export date
     * changed.
     */
    protected Map<ICatalogKey, List<ICatalogSectionItem>> fetchNewsstandContent() {
    	log.debug("fetching newsstand content");
        Map<ICatalogKey, List<ICatalogSectionItem>> mapping = new LinkedHashMap<ICatalogKey, List<ICatalogSectionItem>>();
        List<Map<String, Object>> sections = mConfig.getElementsForKey("catalog.sections");
        log.debug("sections " + sections);  
        for (Map<String, Object> section : sections) {
        	log.info("Section:"+section);
            // Magazine ids come as one ';'-separated string; for example "12;34" gives the two ids
            // "12" and "34".
            String[] magazineIds = mConfig.getValueForKey(section, "magazineIds").stringValue().split(";");
            String sectionLabel = mConfig.getValueForKey(section, "label").stringValue();
            String sectionId = mConfig.getValueForKey(section, "sectionId").stringValue();
            // Optional keys fall back to defaults: the configured app id, single view true,
            // selected false and main item selected false.
            String appId;
            if (mConfig.getValueForKey(section, "appId") != null)
                appId = mConfig.getValueForKey(section, "appId").stringValue();
            else
                appId = mConfig.getAppId();
            boolean isSingle;
            if (mConfig.getValueForKey(section, "singleView") != null)
                isSingle = mConfig.getValueForKey(section, "singleView").boolValue();
            else
                isSingle = true;
            boolean selectedAtStartUp;
            if (mConfig.getValueForKey(section, "selected") != null)
                selectedAtStartUp = mConfig.getValueForKey(section, "selected").boolValue();
            else
                selectedAtStartUp = false;
            boolean mainItemAtStartUp;
            if (mConfig.getValueForKey(section, "mainItemSelected") != null)
                mainItemAtStartUp = mConfig.getValueForKey(section, "mainItemSelected").boolValue();
            else
                mainItemAtStartUp = false;

            // Because && binds tighter than ||, this reads as: the app id is set and differs from
            // the catalog manager's current app, or the section is the demos section.
            if (appId != null && !appId.equals(VPApplication.getInstance().getCatalogManager().getCurrentAppId()) || sectionId.equals(MY_DEMOS_SECTION_ID)) {
            	// No-op progress callback that reports no cancellation; the outcome is read from
            	// the runnable afterwards instead.
            	OnProgressUpdateCallback callback = new OnProgressUpdateCallback() {

					@Override
					public void onProgressUpdate(int progressPercentage, long totalBytesDownloaded) {}

					@Override
					public void onDownloadFinish(DownloadResult result,
							boolean connectivityCheckPassed, File pathCalculatedByService) {}

					@Override
					public void onBeforeDownloadStart(
							long totalBytesToDownload, int result,
							HashMap<String, String> responseHeaders) {}

					@Override
					public boolean isCancelledCallback() {
						return false;
					}
				};
				// The app id saved at login is used for the download only when the section has no
				// app id; null here means nothing was saved.
				SharedPreferences lpref = VPApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
				String savedAppId = lpref.getString("appId",null);
            	// run is called directly, so the download finishes on this thread before getResult
            	// is read.
            	DownloadRunnable runnable = VPApplication.getInstance().getWebservice().downloadCatalog(appId != null ? appId : savedAppId, callback);
            	runnable.run();
        		DownloadResult result = runnable.getResult();
            	// Descriptors are refreshed only after a successful catalog download and only when
            	// a login app id has been saved.
            	if(result.equals(DownloadResult.SUCCESS) && savedAppId != null) {
            		List<ICatalogSectionItem> issues = getAllIssues(appId != null ? appId : savedAppId);
            		String currentPlatform = mConfig.getCatalogPlatform();
            		for (ICatalogSectionItem issue : issues) {
            			String issueUrl = mConfig.getContentsWS() + Routes.getIssueRoute(issue.getIssueCode(), Routes.getDefaultParams(currentPlatform));
            			Date newDate = issue.getLatestExport();
            			// An issue with no saved date gets the epoch, so any real export date
            			// counts as newer and its descriptor is fetched.
            			Date oldDate = getSavedIssueDate(appId, issue.getId());
            			// A descriptor is fetched when the export date is newer than the saved one
            			// or when the local descriptor database file is missing.
            			if(newDate.after(oldDate) || !mFileManager.getIssueDescriptorDatabase(issue.getId()).exists()) {
            				log.info("Downloading issue Descriptor: " + issueUrl);
            				VPApplication.getInstance().getWebservice().downloadIssueDescriptor(issue, new OnProgressUpdateCallback() {

	        					
	        					@Override
	        					public boolean isCancelledCallback() {
	        						return false;
	        					}
	        					
	        					@Override
	        					public void onProgressUpdate(int progressPercentage,
	        							long totalBytesDownloaded) {}
	        					
	        					@Override
	        					public void onDownloadFinish(DownloadResult result,
	        							boolean connectivityCheckPassed,
	        							File pathCalculatedByService) {
	        					
	        						// Only a successful download is unzipped into the issue's
	        						// databases directory.
	        						if(result.equals(DownloadResult.SUCCESS))
	        							mFileManager.unzip(pathCalculatedByService, mFileManager.getIssueDatabasesDir(issue.getId()),true);
	        					}
	        					
	        					@Override
	        					public void onBeforeDownloadStart(
	        							long totalBytesToDownload, int result,
	        							HashMap<String, String> responseHeaders) {}
	        				}).run();
            				// Cached covers are dropped so they are loaded again, and saving the
            				// new date also sets the issue's need-update flag, which getIssueState
            				// reports as NEED_UPDATE for downloaded issues.
            				VPApplication.getInstance().getImageCache().invalidateImageCached(issue.getCoverSmallUrl());
           					VPApplication.getInstance().getImageCache().invalidateImageCached(issue.getCoverUrl());
            				saveNewIssueDate(appId, issue.getId(), newDate);
            			}
            			else {
            				log.info("Descriptor: " + issueUrl + " already updated newDate:" + newDate + " oldDate:" + oldDate);
            			}
            		}
            	}
            }
            
            // Each item becomes an action entry built from its label, icon drawable, action name
            // and an argument list; every param's "arg" value supplies one type and one value,
            // kept in parallel order.
            List<Map<String, Object>> items = mConfig.getElementsForKey(section, "items");
            List<ICatalogSectionItem> newsstandItems = new LinkedList<ICatalogSectionItem>();
            for (Map<String, Object> item : items) {
                String itemLabel = mConfig.getValueForKey(item, "label").stringValue();
                int icon = mConfig.getValueForKey(item, "icon").drawableValue(mContext);
                String action = mConfig.getValueForKey(item, "action").stringValue();
                List<Map<String, Object>> paramsList = mConfig.getElementsForKey(item, "params");
                List<Class<?>> types = new LinkedList<Class<?>>();
                List<Object> objects = new LinkedList<Object>();
                for (Map<String, Object> param : paramsList) {
                    Pair<Class<?>, Object> pair = mConfig.getValueForKey(param, "arg").getTypeValuePair();
                    types.add(pair.first);
                    objects.add(pair.second);
                }
                ICatalogSectionItem newsstandItem = new CatalogSectionItem(icon, itemLabel, action, objects.toArray(), types.toArray(new Class[0]));
                newsstandItems.add(newsstandItem);
            }

            // The show flag defaults to true and is checked last, so a hidden section still
            // performs its downloads but gets no key in the result.
            boolean isToShow;
            if (mConfig.getValueForKey(section, "show") != null)
                isToShow = mConfig.getValueForKey(section, "show").boolValue();
            else
                isToShow = true;
            if(isToShow) {
            	mapping.put(new CatalogKey(sectionLabel, appId, sectionId, magazineIds, isSingle, selectedAtStartUp, mainItemAtStartUp, null), newsstandItems);
            	log.debug("mapping " + mapping);
            }
        }
        return mapping;
    }

    @Override
    public boolean isMultiHead() {
        return isMultiHead;
    }


    /**
     * The constructing app id gets the cached list; any other id queries the data source.
     */
    @Override
    public List<IMagazine> getMagazines(String appId) {
        return this.appId.equals(appId) ? magazines : mCatalogDataSource.getMagazines(appId);
    }

    /**
     * Subscriptions are cached only for the constructing app; other ids get null.
     */
    @Override
    public List<ISubscription> getSubscriptions(String appId) {
    	return this.appId.equals(appId) ? subscriptions : null;
    }

    @Override
    public List<ICatalogSectionItem> getAllIssues(String appId) {
        return getIssues(appId, ALL_MAGAZINE_ID);
    }
    
    @Override
    public List<ICatalogSectionItem> getAllIssues(String appId, boolean enableFilter) {
        return getIssues(appId, ALL_MAGAZINE_ID, enableFilter);
    }

    /**
     * The appId argument is not used; the kiosk map built in init is returned for any id.
     */
    @Override
    public Map<String, ICatalogSectionItem> getKioskIssues(String appId) {
        return this.kioskIssues;
    }


    @Override
    public List<ICatalogKey> getKioskCatalogCategoriesKeys() {
        return this.kioskCatalogCategoriesKeys;
    }

    @Override
    public SparseArray<List<ICatalogSectionItem>> getKioskCategorizedItems() {
        return this.kioskCategorizedItems;
    }


    /**
     * An entry counts as owned when it is an issue whose state is readable, downloaded, needing
     * update, being deleted or incomplete; the result is grouped by magazine name.
     */
    @Override
    public Map<String, List<ICatalogItem>> getOwnedIssues(String appId) {
        List<ICatalogItem> ownedIssues = new ArrayList<ICatalogItem>();
        List<ICatalogSectionItem> all = getIssues(appId, ALL_MAGAZINE_ID);
        for (ICatalogSectionItem item : all) {
            if (item.isIssue()) {
                IssueState state = getIssueState(appId, item);
                switch (state) {
                    case READABLE:
                    case DOWNLOADED:
                    case NEED_UPDATE:
                    case DELETING:
                    case INCOMPLETE:
                        ownedIssues.add(item);
                        break;
                }
            }
        }
        return mapIssuesForTabs(ownedIssues);
    }

    @Override
    public List<ICatalogSectionItem> getIssues(String appId, String sectionId) {
        return getIssues(appId, sectionId, true);
    }
    
    /**
     * For the constructing app the stored list is returned as it is, so an unfiltered result is
     * the same list instance held in multiHeadcatalog; other app ids get fresh wrappers from the
     * data source.
     */
    @Override
    public List<ICatalogSectionItem> getIssues(String appId, String sectionId,boolean enableFilter) {
        log.info("getIssues (%s, %s)",appId, sectionId);
        List<ICatalogSectionItem> issues = null;
        log.info("multiHeadcatalog: " + multiHeadcatalog.keySet());
        log.info("Items: %s",multiHeadcatalog.get(sectionId));
        if (this.appId.equals(appId) ) {
            if (multiHeadcatalog != null)
                issues = multiHeadcatalog.get(sectionId);
            // A missing or empty section gives the injection hook another chance before falling
            // back to an empty list, so the constructing app never gets null here.
            if (issues==null || issues.size()==0) {
            	injectMultiheadCatalogSection(multiHeadcatalog);
                issues = multiHeadcatalog.get(sectionId);
                if(issues == null)
                	issues = new ArrayList<ICatalogSectionItem>();
            }
        } else {
            issues = new ArrayList<ICatalogSectionItem>();
            List<ICatalogItem> wrappedIssues = mCatalogDataSource.getIssues(appId);
            for (ICatalogItem i : wrappedIssues) {
                issues.add(new CatalogSectionItem(i));
            }
            
        }
        // Filters run only when the first entry is an issue, so lists of configured action items
        // pass through unchanged; the language filter runs before the authorization filter, and
        // each returns a new list.
        if(enableFilter) {
        	if(mIsContentsLocalizationEnabled && issues.size()>0 && issues.get(0).isIssue())
        		issues = filterIssuesByLanguage(issues);
        	if(mDisplayOnlyAuthorizedIssues && issues.size()>0 && issues.get(0).isIssue())
        		issues = filterOnlyAuthorizedIssues(issues);
        }
        return issues;
    }

    /**
     * The stored preference is used unless it is null or DEFAULT; if neither the device language
     * nor the configured default maps to a language, the result is empty. Matching is exact, so
     * with code "fr" only issues whose language equals "fr" are kept and issues without a language
     * are dropped.
     */
    private List<ICatalogSectionItem> filterIssuesByLanguage(List<ICatalogSectionItem> issues) {
    	log.debug("getIssuesLocalized");
    	VPUserPreference.VPLanguage userLanguage = VPUserPreference.getContentsLanguage(mContext);
    	if(userLanguage==null || userLanguage.equals(VPUserPreference.VPLanguage.DEFAULT)){
    		// The device locale's language code, lowercased, is used as the code. If it does not
    		// match a known language, the configured localization default is used.
    		String langCode = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
    		VPUserPreference.VPLanguage deviceLanguage = VPUserPreference.VPLanguage.valueFromCode(langCode);
    		if(deviceLanguage!=null)
    			userLanguage = deviceLanguage;
    		else
    			userLanguage = VPUserPreference.VPLanguage.valueFromCode(mConfig.getContentsLocalizationDefault());
    	}
    	List<ICatalogSectionItem> filteredIssuesByLanguage = new ArrayList<ICatalogSectionItem>();
    	if(userLanguage!=null) {
    		log.debug("issues for user language: " + userLanguage.getCode());
    		for(ICatalogSectionItem issue : issues){
    			log.debug("issue: "  + issue.getLabel() + " | language: " + issue.getLanguage());
    			if(issue.getLanguage()!=null && userLanguage.getCode()!=null && issue.getLanguage().equals(userLanguage.getCode()))
    				filteredIssuesByLanguage.add(issue);
    		}
    		return filteredIssuesByLanguage;
    	}
    		
		return filteredIssuesByLanguage;
	}
    
    /**
     * Keeps only issues whose sku currently has an entry in purchaseAuth.
     */
    private List<ICatalogSectionItem> filterOnlyAuthorizedIssues(List<ICatalogSectionItem> issues) {
    	List<ICatalogSectionItem> filteredIssues = new ArrayList<ICatalogSectionItem>();
    	for(ICatalogSectionItem issue : issues) {
    		if(getAuthorizationId(issue.getSku()) != null)
    			filteredIssues.add(issue);
    	}
    	return filteredIssues;
    }

    /**
     * The cached index is tried only for the constructing app; a miss, or any other app id, wraps
     * the data source result.
     */
    @Override
    public ICatalogSectionItem getIssue(String appId, Long id) {
        ICatalogSectionItem catalogSectionItem = null;
        if (this.appId.equals(appId))
            catalogSectionItem = issueMapping.get(id);
        if (catalogSectionItem == null)
            catalogSectionItem = new CatalogSectionItem(mCatalogDataSource.getIssue(appId, id));
        return catalogSectionItem;
    }

    /**
     * For the constructing app an unmapped id returns null unless forceGetIfNotMapped is true, in
     * which case the data source is queried; other app ids go straight to the data source.
     */
    @Override
    public ICatalogSectionItem getIssue(String appId, long id, boolean forceGetIfNotMapped) {
        ICatalogSectionItem item;
        if (this.appId.equals(appId)) {
            if (issueMapping.get(id) == null && forceGetIfNotMapped) {
                log.debug("Getting issue %s %d", appId, id);
                item = new CatalogSectionItem(mCatalogDataSource.getIssue(appId, id));
                log.debug("returning: " + item);
            }
            else {
                log.debug("returning from mapping: " + issueMapping.get(id));
                item = issueMapping.get(id);
            }
        }
        else {
            item = new CatalogSectionItem(mCatalogDataSource.getIssue(appId, id));
        }
        return item;
    }

    /**
     * The sku index serves the constructing app, and a miss or another app id wraps the data
     * source lookup by sku.
     */
    @Override
    public ICatalogSectionItem getIssue(String appId, String sku) {
        ICatalogSectionItem item;
        if (this.appId.equals(appId)) {
            item = skuMapping.get(sku);
            if (item == null)
                item = new CatalogSectionItem(mCatalogDataSource.getIssueWithSku(appId, sku));
        } else {
            item = new CatalogSectionItem(mCatalogDataSource.getIssueWithSku(appId, sku));
        }
        return item;
    }

    /**
     * Only the constructing app id is served, so any other id returns null; a code missing from
     * issueCodeMapping is looked up in the data source.
     */
    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issueCode) {
        ICatalogItem item = null;
        if (this.appId.equals(appId)) {
            item = issueCodeMapping.get(issueCode);
            item = item != null ? issueCodeMapping.get(issueCode) : mCatalogDataSource.getIssueWithIssueCode(appId, issueCode);
        }
        return item;
    }

    /**
     * Returns a new list of the section keys in configuration order, so changing it leaves
     * catalogContentMapping as it is.
     */
    @Override
    public List<ICatalogKey> getCatalogSections() {
        log.debug("getting Catalog Sections :" + catalogContentMapping);
        List<ICatalogKey> list = new LinkedList<ICatalogKey>();
        for (ICatalogKey key : catalogContentMapping.keySet())
            list.add(key);
        log.debug("returning key list " + list);
        return list;
    }

    /**
     * Each issue is grouped under the name of the magazine that magazinesMapping holds for its
     * magazine id. The groups are then copied into a LinkedHashMap in sorted name order, so issues
     * of magazines named "Zeta" and "Alpha" come back with "Alpha" first.
     */
    protected Map<String, List<ICatalogItem>> mapIssuesForTabs(List<ICatalogItem> issues) {
        Map<String, List<ICatalogItem>> mapping = new HashMap<String, List<ICatalogItem>>();
        for (ICatalogItem i : issues) {
            IMagazine magazine = magazinesMapping.get(i.getMagazineId());
            if (mapping.containsKey(i.getMagazineName())) {
                List<ICatalogItem> value = mapping.get(magazine.getName());
                if (value == null) {
                    value = new ArrayList<ICatalogItem>();
                }
                value.add(i);
                mapping.put(magazine.getName(), value);
            } else {
                List<ICatalogItem> value = new ArrayList<ICatalogItem>();
                value.add(i);
                mapping.put(magazine.getName(), value);
            }
        }
        LinkedHashMap<String, List<ICatalogItem>> sortedMap = new LinkedHashMap<String, List<ICatalogItem>>();
        Object[] keys = mapping.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            sortedMap.put((String) keys[i], mapping.get(keys[i]));
        }
        return sortedMap;
    }

    @Override
    public Map<String, List<ICatalogItem>> getBindedIssues() {
        List<ICatalogItem> issues = mApplicationDataSource.getBindedIssues();
        return mapIssuesForTabs(issues);
    }

    @Override
    public Map<String, List<ICatalogItem>> getBookmarkedIssues() {
        List<ICatalogItem> issues = mApplicationDataSource.getBookmarkedIssues();
        return mapIssuesForTabs(issues);
    }

    @Override
    public Map<String, List<ICatalogItem>> getHighlightedIssues() {
        List<ICatalogItem> issues = mApplicationDataSource.getHighlightedIssues();
        return mapIssuesForTabs(issues);
    }
    @Override
    public List<IHighlightedItem> getHighlightedItems(Long issueId){
    	return mApplicationDataSource.getHighlightedItems(issueId);
    }

    @Override
    public List<IPage> getBindedPages(Long issueId) {
        return mApplicationDataSource.getBindedPages(issueId);
    }

    @Override
    public List<IArticle> getBindedArticles(Long issueId) {
        return mApplicationDataSource.getBindedArticles(issueId);
    }

    /**
     * Page bookmarks come before article bookmarks; within each group the order is the key
     * iteration order of the map from the data source.
     */
    @Override
    public List<IBookmark> getBookmarks(Long issueId) {
        Map<Long, IBookmark> bookmarkedPages = mApplicationDataSource.getBookmarks(issueId, BookmarkType.PAGE.getValue());
        Map<Long, IBookmark> bookmarkedArticles = mApplicationDataSource.getBookmarks(issueId, BookmarkType.ARTICLE.getValue());
        List<IBookmark> bookmarks = new ArrayList<IBookmark>();
        for (Long key : bookmarkedPages.keySet()) {
            bookmarks.add(bookmarkedPages.get(key));
        }
        for (Long key : bookmarkedArticles.keySet()) {
            bookmarks.add(bookmarkedArticles.get(key));
        }
        return bookmarks;
    }

    @Override
    public Map<String, List<ICatalogItem>> getAnnotatedIssues() {
        List<ICatalogItem> issues = mApplicationDataSource.getIssuesWithNotes();
        return mapIssuesForTabs(issues);
    }

    @Override
    public List<INote> getIssueNotes(Long issueId) {
        List<INote> notes = mApplicationDataSource.getObjectsWithNotes(issueId);
        return notes;
    }

    @Override
    public Map<String, String> getAllAuthorization() {
        return mApplicationDataSource.getAllAuthorizations();
    }

    @Override
    public List<String> getAllAuthorizationsIds() {
        return mApplicationDataSource.getAllAuthorizationsIds();
    }

    /**
     * Reads only the in-memory map, so the result reflects the last save or delete made through
     * this instance.
     */
    @Override
    public String getAuthorizationId(String sku) {
        return purchaseAuth.get(sku);
    }

    /**
     * The authorization map is reloaded after persisting, so getAuthorizationId and the
     * authorized-only filter see the new entries.
     */
    @Override
    public void savePurchaseAuthorizations(Map<String, ReceiptResponse> serverResponse) {
        mApplicationDataSource.savePurchaseAuthorizations(serverResponse);
        purchaseAuth = getAllAuthorization();
    }

    /**
     * Starts from NOT_PURCHASED and refines it from the referee's download status, whether the
     * file manager reports the issue as downloaded or readable, price and purchase records, and
     * last the release rank.
     */
    @Override
    public IssueState getIssueState(String appId, ICatalogItem issue) {
        IssueState state;
        state = IssueState.NOT_PURCHASED;
        IssueDownloadStatus downloadStatus = IssueDownloadReferee.getInstance().getIssueDownloadStatus(mContext, issue.getId());
        boolean issueIsReadable = mFileManager.isIssueReadable(issue.getId());
        
        if (downloadStatus.equals(IssueDownloadStatus.DELETING)) {
            state = IssueState.DELETING;
        } else if (downloadStatus == IssueDownloadStatus.DOWNLOADING || mFileManager.isIssueDownloaded(issue.getId())){
        	switch (downloadStatus){
        	case DELETING:
        		state = IssueState.DELETING;
                break;
            case DOWNLOADING:
    			log.info("isIssueReadable: " + issueIsReadable);
            	if (issueIsReadable) 
            		state = IssueState.READABLE;
                else 
                	state = IssueState.DOWNLOADING;
                break;
        	// A downloaded issue reports NEED_UPDATE while the need-update flag saved for this app
        	// id and issue is set.
        	case DOWNLOADED:
                if(needUpdate(appId,issue.getId()))
                	state = IssueState.NEED_UPDATE;
                else 
                	state = IssueState.DOWNLOADED;
        		break;
        	case NOT_DOWNLOADED:
        		if(issue.isFree()){
                   if(issueIsReadable)
                	   state = IssueState.READABLE;
                   else
                	   state = IssueState.FREE;
                } else if (VPApplication.getInstance().getCatalogManager().isPurchased(issue.getSku())){
                	if(issueIsReadable)
                 	   state = IssueState.READABLE;
                    else
                    	state = IssueState.PURCHASED;
                } else {
                	if(issueIsReadable)
                 	   state = IssueState.READABLE;
                    else
                    	state = IssueState.NOT_PURCHASED;
                }
        		break;
        	}
        }
        else {
        	// Neither downloading nor downloaded: readable content reports INCOMPLETE, otherwise
        	// price and purchase decide. A free, readable issue reports INCOMPLETE here, but
        	// READABLE when its files are downloaded and the referee says NOT_DOWNLOADED.
        	if(issue.isFree()) {
                   if(issueIsReadable)
                	   state = IssueState.INCOMPLETE;
                   else
                	   state = IssueState.FREE;
            } else if (VPApplication.getInstance().getCatalogManager().isPurchased(issue.getSku())){
            	if(issueIsReadable)
                 	   state = IssueState.INCOMPLETE;
                    else
                    	state = IssueState.PURCHASED;
            } else {
            	if(issueIsReadable)
                 	   state = IssueState.INCOMPLETE;
            	else
            		state = IssueState.NOT_PURCHASED;
            }
        }
        // An unpurchased issue whose release has a separate rank-1 main issue reports MANAGED
        // instead.
        if (state == IssueState.NOT_PURCHASED && getMainIssue(issue) != null) {
            state = IssueState.MANAGED;
        }
        
        return state;
    }

    
   /**
    * Stores the four sizes as one ';'-joined string under the issue id, for example
    * "5000;3000;1200;800" for total, pages, downloaded and pages downloaded; commit writes
    * synchronously.
    */
   @Override
    public void setIssueData(IssueData issueData) {
    	SharedPreferences.Editor editor = VPApplication.getInstance().getSharedPreferences(ISSUE_INFO_PREFERENCES, Context.MODE_PRIVATE).edit();
    	String values = "";
    	values += String.valueOf(issueData.totalLength)+";";
    	values += String.valueOf(issueData.pagesLength)+";";
    	values += String.valueOf(issueData.downloadedBytes)+";";
    	values += String.valueOf(issueData.pagesDownloadedBytes);
    	editor.putString(String.valueOf(issueData.issueId), values);
    	editor.commit();
    }

    /**
     * Returns null when nothing is stored for the issue; otherwise parses the four fields in the
     * order setIssueData wrote them.
     */
    @Override
    public IssueData getIssueData(Long issueId) {
    	IssueData data = new IssueData();
    	SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUE_INFO_PREFERENCES, Context.MODE_PRIVATE);
    	String values = prefs.getString(String.valueOf(issueId), null);
    	if(values!=null) {
    		String[] stringValues = values.split(";");
    		data.totalLength = Long.valueOf(stringValues[0]);
    		data.pagesLength = Long.valueOf(stringValues[1]);
    		data.downloadedBytes = Long.valueOf(stringValues[2]);
    		data.pagesDownloadedBytes = Long.valueOf(stringValues[3]);
    	}
    	else
    		data = null;
    	return data;
    }
    
    /**
     * Dates are stored as millisecond strings keyed appId_issueId; a missing entry parses "0", the
     * epoch.
     */
    @Override
    public Date getSavedIssueDate(String appId, Long issueId) {
    	SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_DATE, Context.MODE_PRIVATE);
    	long dateInMills = Long.parseLong(prefs.getString(appId+"_"+issueId, "0"));
    	Date date = new Date(dateInMills);
    	log.info("getSavedIssueDate %d - %s", issueId, date);
    	return date;
    }
    /**
     * Uses the same appId_issueId key as the saved dates, in a separate file; an unset flag reads
     * as false.
     */
    @Override
    public boolean needUpdate(String appId,Long issueId){
    	SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_NEED_UPDATE, Context.MODE_PRIVATE);
    	log.info("needUpdate(%d): %s", issueId,prefs.getBoolean(appId+"_"+issueId, false));
    	return prefs.getBoolean(appId+"_"+issueId, false);
    }
    @Override
    public void setNeedUpdateForIssue(String appId,Long issueId,boolean needUpdate){
    	SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_NEED_UPDATE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putBoolean(appId+"_"+issueId, needUpdate);
    	log.info("setNeedUpdate(%d): %s", issueId,needUpdate);
    	ed.commit();
    }
    
    /**
     * Saving a new export date also marks the issue as needing an update, so both preference files
     * change together.
     */
    @Override
    public void saveNewIssueDate(String appId, Long issueId, Date latestExportDate) {
    	log.info("saveNewIssueDate %d - %s", issueId, latestExportDate);
    	SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(ISSUES_DATE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putString(appId+"_"+issueId, String.valueOf(latestExportDate.getTime()));
    	ed.commit();
    	setNeedUpdateForIssue(appId, issueId, true);
    }
   
    
    /**
     * Reads the data source on each call rather than the issueProperties map loaded in init.
     */
    @Override
    public Map<String, String> getProperties(String appId, Long issueId) {
    	return IssuePropertiesWrapper.toMapProperties(mCatalogDataSource.getIssueProperties(appId, issueId));
    }
    
    /**
     * Returns the data source's count and then reloads the authorization map so lookups match the
     * database.
     */
    @Override
    public int deleteAuthorizationsWhereAuthId(String authId) {
    	int res = mApplicationDataSource.deletePurchaseAuthorizations(authId);
    	purchaseAuth = getAllAuthorization();
    	return res;
    }

    @Override
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {
        return mCatalogDataSource.getIssuesWhereReleaseId(appId, releaseId);
    }

    /**
     * Release rank 1 marks the main issue of a release. Null is returned when the item itself has
     * rank 1, belongs to the preview magazine (TextUtils.equals treats two nulls as equal), or has
     * no rank-1 sibling. Otherwise the first rank-1 issue with the same release id is returned, in
     * data source order.
     */
    @Override
    public ICatalogItem getMainIssue(ICatalogItem item) {
        ICatalogItem mainIssue = null;
        String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
        if (item.getReleaseRank() != 1) {
            if (!TextUtils.equals(item.getMagazineId(), previewMagazineId)) {
                for (ICatalogItem iter : getIssuesWhereReleaseId(this.appId, item.getReleaseId())) {
                    if (iter.getReleaseRank() == 1) {
                        mainIssue = iter;
                        break;
                    }
                }
            }
        }
        return mainIssue;
    }

    @Override
    public List<String> getIssueLanguages() {
        return mCatalogDataSource.getIssueLanguages(this.appId);
    }

    /**
     * Only the constructing app's magazines are cached; any other id gets null.
     */
    @Override
    public IMagazine getMagazine(String appId, String magazineId) {
        return appId.equals(this.appId) ? magazinesMapping.get(magazineId) : null;
    }

    @Override
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue) {
        return mCatalogDataSource.getIssuesWhereProperty(appId, propertyName, propertyValue);
    }

    /**
     * The constructing app gets the aliases loaded in init; other ids query the data source.
     */
    @Override
    public Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId) {
        return appId.equals(this.appId) ? skuAliases : mCatalogDataSource.getSkuAliases(appId);
    }

    /**
     * Scans each main sku's product list and returns the first main sku, in the map's iteration
     * order, that lists the alias; for example alias "x.monthly" listed under main sku "x" gives
     * "x", and no match gives null.
     */
    @Override
    public String getMainSku(String skuAlias) {
        String key = null;
        Iterator<String> iterator = skuAliases.keySet().iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
            List<IPurchaseableProduct> products = skuAliases.get(key);
            Iterator<IPurchaseableProduct> iterator1 = products.iterator();
            while (iterator1.hasNext()) {
                IPurchaseableProduct p = iterator1.next();
                if (p.getProductSku().equals(skuAlias))
                    return key;
            }
        }
        key = null;
        return key;
    }

    @Override
    public IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId) {
        return mCatalogDataSource.getIssueReaderProperties(appId, issueId);
    }

    /**
     * Default item factory used by init for section and magazine lists; a subclass can return its
     * own item type.
     */
    protected ICatalogSectionItem createCatalogSectionItem(ICatalogItem item) {
        return new CatalogSectionItem(item);
    }

    /**
     * Default ordering keeps the data source order; init stores whatever list this returns.
     */
    protected List<ICatalogSectionItem> onOrderIssues(List<ICatalogSectionItem> sectionItems) {
        return sectionItems;
    }

    /**
     * Default subscription source, called once from init with the store name derived from
     * configuration.
     */
    protected List<ISubscription> onCreateSubscriptionList(String appId, String storeString) {
        return mCatalogDataSource.getSubscriptions(appId, storeString);
    }

    /**
     * Returns the tree built in init, with the synthetic all-categories entry first and the data
     * source categories after it.
     */
    @Override
    public List<ICategoryItem> getKioskCategoryTree() {
        return kioskCategoryTree;
    }
    

}
