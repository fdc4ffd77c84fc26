/*
 * Declares the tracking calls the app makes for analytics events: app lifecycle, section opens,
 * banners, coupons, catalog updates, newsstand panel, issues, articles, pages, purchases, the tray
 * and user account actions. Many calls take an EventState, so the same call can report the start
 * or the end of something, or a single moment. ViewerTool names the viewer tools for
 * trackViewerToolInteraction and gives each one a label string. persistState and restoreState are
 * the only members that report no event.
 */
package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

public interface VPTrackerInterface2 {

    // Decides what type of event we're tracking
    public static enum EventState {
        /**
         * Taken by the calls with a state parameter, such as trackPageView and trackAppPreload;
         * three values instead of a boolean let one call report a span's start, its end, or a
         * one-off event.
         */
        START, END, PUNCTUAL
    }

    // Type of issue action (e.g. read, purchase)
    public static enum IssueAction {
        /**
         * Passed to trackIssueAction along with the catalog item the action applies to.
         */
        READ, DOWNLOAD, DELETE, PURCHASE, SUBSCRIBE, READ_PREVIEW, SUMMARY
    }

    /**
     * Passed to trackViewerToolInteraction; each constant carries its own label, read through
     * getName.
     */
    public static enum ViewerTool {
        HOME("home"),
        BOOKMARK("segnalibro"),
        NOTE("nota"),
        MARKER("marker"),
        PEN("pen"),
        SHARE("share"),
        BINDER("binder"),
        SEARCH("ricerca"),
        HELP("help"),
        VOCALNOTE("nota vocale"),
        TEXTOVERLAY("textoverlay"),
        HYPERLINK("hyperlink"),
        SCREENCAPTURE("cattura schermo"),
        INDEX("index"),
        MOSAIC("mosaic"),
        SLIDER("slider"),
        RICHTEXT("richtext");

        /**
         * Fixed when the constant is built; it can differ from the constant's name and can contain
         * spaces, e.g. VOCALNOTE holds "nota vocale".
         */
        private final String mName;

        ViewerTool(String name) {
            this.mName = name;
        }

        /**
         * Returns the label, not Enum.name(): for BOOKMARK this gives "segnalibro", while name()
         * gives "BOOKMARK", so the two are not interchangeable.
         */
        public String getName() {
            return mName;
        }
    }

    // ----------------------------------- VPTracker EVENTS------------------------------
    // App events
    public abstract void trackAppForeground(EventState isApplicationForeground);

    /**
     * Takes no EventState, unlike trackAppForeground.
     */
    public abstract void trackAppBackground();

    public abstract void trackAppInstall();

    public abstract void trackAppUpdate();

    public abstract void trackAppOpen();

    public abstract void trackAppPreload(EventState preloadState);

    /**
     * The five trackAppSectionOpen overloads differ only in how much context they pass: the
     * section alone, then a catalog item, then a page, then an article or an extra.
     */
    public abstract void trackAppSectionOpen(VPAppSection section, ICatalogItem catalog, IPage page,
            IArticle article);

    public abstract void trackAppSectionOpen(VPAppSection section, ICatalogItem catalog, IPage page);

    public abstract void trackAppSectionOpen(VPAppSection section, ICatalogItem catalog, IPage page, IExtra extra);

    public abstract void trackAppSectionOpen(VPAppSection section, ICatalogItem catalog);

    public abstract void trackAppSectionOpen(VPAppSection section);

    // Banners events
    public abstract void trackBannerView(VPAppSection section, String type, String name,
            VPTrackerEvent2.VPTrackerBannerType bannerType);

    /**
     * Takes the same identifying arguments as trackBannerView, plus the action taken on the banner
     * and a link.
     */
    public abstract void trackBannerAction(VPAppSection section, String type, String name,
            VPTrackerEvent2.VPTrackerBannerType bannerType, VPTrackerEvent2.VPTrackerBannerAction bannerAction,
            String link);

    // Coupon events
    public abstract void trackCouponActivation(VPAppSection section, String coupon, VPTrackerEvent2.VPTrackerEventResult result);

    // Catalog events
    public abstract void trackCatalogUpdate(VPAppSection section, VPTrackerEvent2.VPTrackerEventResult result, EventState isDeltaUpdating);

    // Newsstand panel events
    public abstract void trackNewsstandPanelIssueSelection(ICatalogItem catalog);

    /**
     * Takes a catalog key, while trackNewsstandPanelIssueSelection takes a catalog item.
     */
    public abstract void trackNewsstandPanelSelection(ICatalogKey key);

    /**
     * Takes a catalog key and a catalog section item.
     */
    public abstract void trackNewsstandPanelItemInteraction(ICatalogKey foreground, ICatalogSectionItem section);

    // Issue events
    public abstract void trackIssueAction(ICatalogItem catalog, IssueAction issueAction);

    /**
     * Covers the download of a whole issue; per-page and base downloads have their own calls,
     * which also take a result.
     */
    public abstract void trackIssueDownloadFull(ICatalogItem catalog, EventState isStart);

    public abstract void trackIssuePageDownload(ICatalogItem catalog, IPage page, VPTrackerEvent2.VPTrackerEventResult result,
            EventState isStart);

    /**
     * Unlike trackIssuePageDownload, this call also takes the section it was triggered from.
     */
    public abstract void trackIssueBaseDownload(VPAppSection section, ICatalogItem catalog, VPTrackerEvent2.VPTrackerEventResult result,
            EventState isStart);

    public abstract void trackIssueDeletion(VPAppSection section, ICatalogItem catalog);

    public abstract void trackIssueView(VPAppSection section, ICatalogItem catalog, String type, EventState isStart);

    public abstract void trackIssueNavigation();

    /**
     * results is the number of matches found for the search description.
     */
    public abstract void trackIssueTextSearch(ICatalogItem catalog, String description, int results);

    /**
     * itemClickedIndex is the position of the chosen item within the extra content.
     */
    public abstract void trackExtraContentItemView(ICatalogItem catalog, IExtra extra, int itemClickedIndex);

    public abstract void trackViewerToolInteraction(ICatalogItem catalog, ViewerTool interaction);

    // Article events
    public abstract void trackArticleTextBookmark(boolean isBookmarkedByClick);

    /**
     * The article text calls from here to trackArticleTextTool take no catalog item or page.
     */
    public abstract void trackArticleTextHighlight();

    public abstract void trackArticleTextNote();

    public abstract void trackArticleTextSpeech(EventState isStart);

    public abstract void trackArticleTextTool();

    /**
     * idTag picks out the article text being viewed within the catalog item; START and END mark
     * the span of viewing.
     */
    public abstract void trackArticleTextView(ICatalogItem catalog, String idTag, EventState isStart);

    public abstract void trackExtraContentView(ICatalogItem catalog, IExtra extra, EventState isStart);

    public abstract void trackDeviceRotation(VPAppSection section, ICatalogItem catalog);

    // Page events
    public abstract void trackPageMarkerSession(ICatalogItem catalog, IPage page, EventState isStart);

    public abstract void trackPageShare(ICatalogItem catalog, IPage page, String target);

    /**
     * START and END mark how long the page stays visible in the given section.
     */
    public abstract void trackPageView(VPAppSection section, ICatalogItem catalog, IPage page, EventState isStart);

    /**
     * isBoundByClick tells whether the user's click caused the bind; trackPageBookmark uses the
     * same kind of flag.
     */
    public abstract void trackPageBind(ICatalogItem catalog, IPage page, boolean isBoundByClick);

    public abstract void trackPageBookmark(ICatalogItem catalog, IPage pages, boolean isBookmarkedByClick);

    public abstract void trackPageNote(ICatalogItem catalog, IPage page);

    public abstract void trackPageZoom(ICatalogItem catalog, IPage page);
    
    /**
     * Same parameters as trackPurchaseSubscription plus the catalog item bought; the store is
     * passed in the subscriptionType parameter.
     */
    public abstract void trackPurchaseIssue(VPAppSection section, String productId, String productName,
			ICatalogItem mCatalog, Float price, String currency,
			VPTrackerEvent2.VPTrackerStore subscriptionType, VPTrackerEvent2.VPTrackerEventResult result);

    public abstract void trackPurchaseSubscription(VPAppSection section, String productId, String productName,
    		Float price, String currency,
    		VPTrackerEvent2.VPTrackerStore subscriptionType, VPTrackerEvent2.VPTrackerEventResult result);

    /**
     * Takes only the section the restore started from.
     */
    public abstract void trackPurchasesRestore(VPAppSection mThisSection);

    public abstract void trackTrayOpen(VPAppSection section, EventState state);

    public abstract void trackTrayItemInteraction(VPAppSection section, String itemName);

    public abstract void trackUserRegistration();

    /**
     * registrationMethod is passed along with the outcome, whether or not the login succeeded.
     */
    public abstract void trackUserLogin(boolean success, String registrationMethod);

    public abstract void trackUserAccountEdit(boolean success);
    
    /**
     * Carries no event data; what an implementation keeps between persistState and restoreState is
     * its own choice.
     */
    public abstract void persistState();

    public abstract void restoreState();
}
