/*
 * Contract over catalog data, with many lookups scoped by an appId string. It covers catalog items
 * found by issue code, release id, issue id or sku, section and kiosk listings, magazines,
 * subscriptions and sku aliases, and purchase authorizations. It also covers highlights, notes and
 * bookmarks, per-issue update flags and saved dates, and IssueData byte counters.
 * ICatalogManager.getCatalog hands out the instance that callers query.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import android.util.SparseArray;

import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ICatalog {

    boolean isMultiHead();

    ICatalogItem getIssueWithIssueCode(String appId, String issueCode);

    List<ICatalogSectionItem> getIssues(String appId, String sectionId);

    /**
     * Same lookup as the two-argument form plus an isKioskView flag; results are
     * ICatalogSectionItem, so each entry is both a catalog item and a section row.
     */
    List<ICatalogSectionItem> getIssues(String appId, String sectionId, boolean isKioskView);

    List<ICatalogKey> getCatalogSections();

    List<ICatalogItem> getIssuesWhereProperty(String appId, String sectionId, String property);

    List<ICategoryItem> getKioskCategoryTree();

    /**
     * Kiosk items grouped under int keys in an Android SparseArray, each key mapping to a list of
     * section items.
     */
    SparseArray<List<ICatalogSectionItem>> getKioskCategorizedItems();

    Map<String, ICatalogSectionItem> getKioskIssues(String appId);

    List<ICatalogKey> getKioskCatalogCategoriesKeys();

    List<ICatalogSectionItem> getAllIssues(String appId);

    List<ICatalogSectionItem> getAllIssues(String appId, boolean onlyCadenced);

    List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);

    /**
     * The three getIssue overloads select by release id with a prefixPreview flag, by Long issue
     * id, or by sku String; a bare null second argument is ambiguous between the Long and String
     * forms and does not compile.
     */
    ICatalogItem getIssue(String appId, long releaseId, boolean prefixPreview);

    ICatalogItem getIssue(String appId, Long issueId);

    ICatalogItem getIssue(String appId, String sku);

    List<IMagazine> getMagazines(String appId);

    IMagazine getMagazine(String appId, String MagazineId);

    List<ISubscription> getSubscriptions(String appId);

    Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId);

    List<String> getIssueLanguages();

    Map<String, String> getProperties(String appId, Long issueId);

    Map<String, String> getAllAuthorization();

    int  deleteAuthorizationsWhereAuthId(String authId);

    /**
     * Takes a map whose values are ReceiptResponse objects; getAllAuthorization and
     * getAuthorizationId read authorizations back as strings.
     */
    void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchaseAuthorizations);

    String getAuthorizationId(String appId);

    /**
     * Owned, binded, highlighted, bookmarked and annotated issues all come back as maps from a
     * String key to lists of catalog items.
     */
    Map<String, List<ICatalogItem>> getOwnedIssues(String catalogId);

    String getMainSku(String appId);

    ICatalogItem getMainIssue(ICatalogItem currentIssue);

    List<String> getAllAuthorizationsIds();

    Map<String, List<ICatalogItem>> getBindedIssues();

    List<IPage> getBindedPages(Long pageId);

    List<IArticle> getBindedArticles(Long pageId);

    Map<String, List<ICatalogItem>> getHighlightedIssues();

    List<IHighlightedItem> getHighlightedItems(Long issueId);

    Map<String, List<ICatalogItem>> getBookmarkedIssues();

    Map<String, List<ICatalogItem>> getAnnotatedIssues();

    List<INote> getIssueNotes(Long issueId);

    List<IBookmark> getBookmarks(Long issueId);

    boolean needUpdate(String appId, Long issueId);

    /**
     * Writer paired with needUpdate, using the same appId and Long issueId key.
     */
    void setNeedUpdateForIssue(String appId, Long issueId, boolean needUpdate);

    Date getSavedIssueDate(String appId, Long docId);

    /**
     * Writer paired with getSavedIssueDate, using the same appId and docId key.
     */
    void saveNewIssueDate(String appId, Long docId, Date date);

    IssueState getIssueState(String appId, ICatalogItem item);

    IssueData getIssueData(Long issueId);

    /**
     * No separate id is passed, so the issueId field inside the IssueData is the only key this
     * call can use; getIssueData reads by that same Long id.
     */
    void setIssueData(IssueData issueData);

    IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId);

}
