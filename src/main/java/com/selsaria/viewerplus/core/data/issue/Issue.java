/*
 * Keeps one issue's pages, articles, sections, extras, areas and the user's bookmarks, notes,
 * highlights and bound items in memory, and answers other issues by querying the data sources
 * directly. When a catalog item is given, the constructor's init loads every cache for that item's
 * id, and each getter then compares the requested issue id with it to choose between cache and
 * query. Writes go to the application-utils data source first and then patch or reload the
 * matching cache so later reads agree. Created, updated and deleted synchronizable objects are
 * reported through the three on-Synchronizable hooks, which have empty bodies here. The inner
 * MarkerEditor handles drawn paths in the same cache-or-query way.
 */
package com.selsaria.viewerplus.core.data.issue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.ISyncSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.DownloadableExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.DownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadableExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every cache below is filled only by init and the write methods, so with a null catalog item the
 * maps stay empty and the lists stay null.
 */
public class Issue implements IIssue, ISyncSource {

    private final static Logger log = LoggerFactory.getLogger(Issue.class);
    /**
     * Loaded once by init for the catalog item's issue; returned as-is by the getters, so callers
     * share these list instances.
     */
    List<IPage> pages;
    List<IArticle> articles;
    List<ISection> sections;
    List<IHighlight> highlights;
    /**
     * this flag controls if the extras are enabled and shown.
     */
    private final static boolean extrasEnabled = VPApplication.getInstance().getVPConfiguration().areExtrasEnabled();
    /**
     * Created in the constructor after appDataSource is set, because the MarkerEditor constructor
     * reads it.
     */
    MarkerEditor markerEditor;
    /**
     * Id lookups built from the lists above; a repeated id keeps the last item seen.
     */
    Map<Long, IPage> pagesForId = new HashMap<Long, IPage>();
    Map<Long, IArticle> articlesForId = new HashMap<Long, IArticle>();
    Map<Long, ISection> sectionsForId = new HashMap<Long, ISection>();
    /**
     * Keyed by page position rather than page id, matching getArticlesForPagePosition.
     */
    Map<Integer, List<IArticle>> articlesForPagePosition = new HashMap<Integer, List<IArticle>>();
    /**
     * One data-source query per article and per section fills this map and articlesForSectionId.
     */
    Map<Long, List<IPage>> pagesForArticleId = new HashMap<Long, List<IPage>>();
    Map<Long, List<IArticle>> articlesForSectionId = new HashMap<Long, List<IArticle>>();
    Map<Long, List<IArea>> areasForPageId = new HashMap<Long, List<IArea>>();
    Map<Long, List<IExtra>> extrasForPageId = new HashMap<Long, List<IExtra>>();
    /**
     * Keyed by the bookmarked page or article id, so each object holds at most one cached
     * bookmark.
     */
    Map<Long, IBookmark> pageBookmarks = new HashMap<Long, IBookmark>();
    Map<Long, IBookmark> articleBookmarks = new HashMap<Long, IBookmark>();
    /**
     * An absent key reads as not bound; removeBindedArticle and removeBindedPage delete keys
     * instead of storing false.
     */
    Map<Long, Boolean> bindedPages = new HashMap<Long, Boolean>();
    Map<Long, Boolean> bindedArticles = new HashMap<Long, Boolean>();
    Map<Long, List<INote>> notedPages = new HashMap<Long, List<INote>>();
    Map<Long, List<INote>> notedArticles = new HashMap<Long, List<INote>>();
    /**
     * Page notes split by display mode, each keyed by page id; notedPages holds all page-type
     * notes.
     */
    Map<Long, List<INote>> punctualNotedPages = new HashMap<Long, List<INote>>();
    Map<Long, List<INote>> textOverlayNotedPages = new HashMap<Long, List<INote>>();
    /**
     * One highlight per article id; if two stored highlights share an article, the later one in
     * the list wins.
     */
    Map<Long, IHighlight> highlightsForArticleId = new HashMap<Long, IHighlight>();
    ICatalogDataSource catalogDataSource;
    IIssueDataSource issueDataSource;
    IDownloadableExtrasDataSource downloadableExtrasDataSource;
    IDownloadedExtrasDataSource downloadedExtrasDataSource;
    IApplicationUtilsDataSource appDataSource;
    /**
     * Null means no issue is cached, so every getter that checks it goes straight to the data
     * sources.
     */
    private ICatalogItem catalogItem;
    /**
     * Passed to saveArticle and savePage when binding, not used for lookups.
     */
    private String appId;

    public Issue(Context context, String appId, ICatalogItem catalogItem) {
        this.catalogItem = catalogItem;
        this.appId = appId;
        catalogDataSource = CatalogDataSource.getInstance();
        issueDataSource = IssueDataSource.getInstance();
        downloadableExtrasDataSource = new DownloadableExtrasDataSource(context);
        downloadedExtrasDataSource = new DownloadedExtrasDataSource(context);
        appDataSource = ApplicationUtilsDataSource.getInstance();
        // Skipping init leaves the caches empty, which is consistent because every cache read
        // first checks catalogItem.
        if (catalogItem != null)
            init();
        markerEditor = new MarkerEditor();
    }

    /**
     * Runs all loads for a single issue id; the per-article and per-section loops add one query
     * each, so loading time grows with the article and section counts.
     */
    private void init() {
        pages = issueDataSource.getPages(catalogItem.getId());
        for (IPage p : pages) {
            pagesForId.put(p.getId(), p);
        }
        // These assignments replace the empty maps created at declaration with whatever the data
        // sources return.
        extrasForPageId = issueDataSource.getExtras(catalogItem.getId());
        articlesForPagePosition = issueDataSource.getArticlesIndexedByPagePosition(catalogItem.getId());
        punctualNotedPages = appDataSource.getNotesWhereDisplayMode(catalogItem.getId(), NoteDisplayMode.PUNCTUAL.getValue());
        textOverlayNotedPages = appDataSource.getNotesWhereDisplayMode(catalogItem.getId(), NoteDisplayMode.TEXTOVERLAY.getValue());
        notedPages = appDataSource.getNotesWhereNoteType(catalogItem.getId(), NoteType.PAGE.getValue());
        areasForPageId = issueDataSource.getAreas(catalogItem.getId());
        pageBookmarks = appDataSource.getBookmarks(catalogItem.getId(), BookmarkType.PAGE.getValue());
        articleBookmarks = appDataSource.getBookmarks(catalogItem.getId(), BookmarkType.ARTICLE.getValue());
        bindedPages = appDataSource.arePagesBinded(catalogItem.getId());

        articles = issueDataSource.getArticles(catalogItem.getId());
        for (IArticle a : articles) {
            articlesForId.put(a.getId(), a);
            pagesForArticleId.put(a.getId(), issueDataSource.getPages(catalogItem.getId(), a.getId()));
        }
        bindedArticles = appDataSource.areArticlesBinded(catalogItem.getId());
        notedArticles = appDataSource.getNotesWhereNoteType(catalogItem.getId(), NoteType.ARTICLE.getValue());

        sections = issueDataSource.getSections(catalogItem.getId());
        for (ISection s : sections) {
            sectionsForId.put(s.getSectionId(), s);
            articlesForSectionId.put(s.getSectionId(), issueDataSource.getArticles(catalogItem.getId(), s.getSectionId()));
        }
        // Highlights for the issue are flattened into highlightsForArticleId so
        // getHighlightForArticleId needs no query.
        highlights = appDataSource.getHighlights(catalogItem.getId());
        for (IHighlight highlight : highlights)
            highlightsForArticleId.put(highlight.getArticleId(), highlight);

    }

    /**
     * Reads only the cache, so it returns null for every section when no catalog item was given.
     */
    @Override
    public ISection getSectionsForId(Long sectionId) {
        return sectionsForId.get(sectionId);
    }

    /**
     * Same pattern as the getters below: cached list when issueId equals the catalog item's id,
     * otherwise a query. issueId must be non-null whenever a catalog item exists, since compareTo
     * is called on it.
     */
    @Override
    public List<IPage> getPages(Long issueId) {
        if (catalogItem == null) {
            return issueDataSource.getPages(issueId);
        } else if (issueId.compareTo(catalogItem.getId()) == 0) {
            return pages;
        } else {
            return issueDataSource.getPages(issueId);
        }
    }

    @Override
    public List<IArticle> getArticles(Long issueId) {
        if (catalogItem == null) {
            return issueDataSource.getArticles(issueId);
        } else if (issueId.compareTo(catalogItem.getId()) == 0) {
            return articles;
        } else {
            return issueDataSource.getArticles(issueId);
        }
    }

    @Override
    public List<ISection> getSections(Long issueId) {
        if (catalogItem == null) {
            return issueDataSource.getSections(issueId);
        } else if (issueId.compareTo(catalogItem.getId()) == 0) {
            return sections;
        } else {
            return issueDataSource.getSections(issueId);
        }
    }

    /**
     * On the cached path a position with no articles yields a new empty list; the query paths
     * return whatever the data source gives.
     */
    @Override
    public List<IArticle> getArticlesForPagePosition(Long issueId, int pagePosition) {
        if (catalogItem == null) {
            return issueDataSource.getArticles(issueId, pagePosition);
        } else if (issueId.compareTo(catalogItem.getId()) == 0) {
            List<IArticle> pagePosArticles = articlesForPagePosition.get(pagePosition) != null ? articlesForPagePosition.get(pagePosition) : new ArrayList<IArticle>();
            return pagePosArticles;
        } else {
            return issueDataSource.getArticles(issueId, pagePosition);
        }
    }

    /**
     * Unlike the page-position lookup, an unknown section id on the cached path returns null.
     */
    @Override
    public List<IArticle> getArticlesForSectionId(Long issueId, Long sectionId) {
        if (catalogItem == null) {
            return issueDataSource.getArticles(issueId, sectionId);
        } else if (issueId.compareTo(catalogItem.getId()) == 0) {
            return articlesForSectionId.get(sectionId);
        } else {
            return issueDataSource.getArticles(issueId, sectionId);
        }
    }

    /**
     * Returns the per-article list built in init; an unknown article id on the cached path returns
     * null.
     */
    @Override
    public List<IPage> getPagesForArticleId(Long issueId, Long artId) {
        if (catalogItem == null) {
            return issueDataSource.getPages(issueId, artId);
        } else if (issueId.compareTo(catalogItem.getId()) == 0) {
            return pagesForArticleId.get(artId);
        } else {
            return issueDataSource.getPages(issueId, artId);
        }
    }

    /**
     * The if-else chain below is the unbraced body of the extrasEnabled check, so with extras
     * disabled the initial empty list is returned.
     */
    @Override
    public List<IExtra> getExtrasForPageId(Long issueId, Long pageId) {
        List<IExtra> extraList = new ArrayList<IExtra>();
        if (extrasEnabled)
            if (catalogItem == null) {
                extraList = issueDataSource.getExtras(issueId, pageId);
            } else if (issueId.compareTo(catalogItem.getId()) == 0) {
                extraList = extrasForPageId.get(pageId);
            } else {
                extraList = issueDataSource.getExtras(issueId, pageId);
            }
        // A missing page key or a null query result is turned into a new empty list, so callers
        // can iterate without a null check.
        return extraList != null ? extraList : new ArrayList<IExtra>();
    }

    @Override
    public List<IArea> getAreasForPageId(Long issueId, Long pageId) {
        List<IArea> areaList = new ArrayList<IArea>();
        if (extrasEnabled)
            if (catalogItem == null) {
                areaList = issueDataSource.getAreas(issueId, pageId);
            } else if (issueId.compareTo(catalogItem.getId()) == 0) {
                areaList = areasForPageId.get(pageId);
            } else {
                areaList = issueDataSource.getAreas(issueId, pageId);
            }
        return areaList != null ? areaList : new ArrayList<IArea>();
    }

    /**
     * Matches on area id within the page's extras; for example an area id of 7 returns the first
     * extra whose getAreaId compares equal to 7.
     */
    @Override
    public IExtra getExtraForPageIdAndAreaId(Long issueId, Long pageId, Long areaId) {
        if (extrasEnabled) {
            List<IExtra> extraList = getExtrasForPageId(issueId, pageId);
            for (IExtra extra : extraList) {
                if (extra.getAreaId().compareTo(areaId) == 0) {
                    return extra;
                }
            }
            // When the page list has no match, the data source is asked directly; note the
            // argument order is areaId before pageId.
            return issueDataSource.getExtra(issueId, areaId, pageId);
        } else
            return null;
    }

    /**
     * Reads only bindedArticles, so the answer comes from the cache for any issueId.
     */
    @Override
    public boolean isArticleBinded(Long issueId, Long articleId) {
        Boolean isArticleBinded = bindedArticles.get(articleId);
        return isArticleBinded != null && isArticleBinded;

    }

    /**
     * Queries by page id alone whenever the issue is not the cached one; otherwise a missing or
     * false cache entry gives false.
     */
    @Override
    public boolean isPageBinded(Long issueId, Long pageId) {
        boolean isBinded = false;
        if (catalogItem == null || issueId.compareTo(catalogItem.getId()) != 0) {
            isBinded = appDataSource.isPageBinded(pageId);
        } else {
            Boolean isPageBinded = bindedPages.get(pageId);
            if (isPageBinded != null && isPageBinded) {
                isBinded = isPageBinded;
            }
        }
        return isBinded;
    }

    /**
     * Always queries the data source; articlesForId is not consulted.
     */
    @Override
    public IArticle getArticleForId(Long issueId, Long articleId) {
        return issueDataSource.getArticle(issueId, articleId);
    }

    /**
     * Persists first, then marks the article as bound in the cache whatever issueId is passed.
     */
    @Override
    public void bindArticle(Long issueId, IArticle article) {
        appDataSource.saveArticle(appId, article);
        bindedArticles.put(article.getId(), true);
    }

    @Override
    public void bindPage(Long issueId, IPage page) {
        appDataSource.savePage(appId, page);
        bindedPages.put(page.getId(), true);
    }

    /**
     * Deletes the stored article and removes its key, which isArticleBinded then reads as false.
     */
    @Override
    public void removeBindedArticle(Long issueId, IArticle article) {
        appDataSource.deleteArticle(article);
        bindedArticles.remove(article.getId());
    }

    @Override
    public void removeBindedPage(Long issueId, IPage page) {
        appDataSource.deletePage(page);
        bindedPages.remove(page.getId());
    }

    @Override
    public ICatalogItem getCatalogItem() {
        return this.catalogItem;
    }

    /**
     * Uses the id map built in init for the cached issue, one query otherwise.
     */
    @Override
    public IPage getPageForId(Long issueId, Long pageId) {
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            return pagesForId.get(pageId);
        } else
            return issueDataSource.getPage(issueId, pageId);
    }

    @Override
    public List<IPageTerm> getPageTerms(Long issueId, List<String> terms) {
        return issueDataSource.getPageTerms(issueId, terms);
    }

    /**
     * The constructor always sets the field, so a new editor is built here only if the
     * package-visible field was set to null.
     */
    @Override
    public MarkerEditor getMarkerEditor() {
        if (markerEditor == null)
            markerEditor = new MarkerEditor();
        return markerEditor;
    }

    //
    // BOOKMARKS AND NOTES
    //
    @Override
    public IBookmark getBookmarkForArticleId(Long issueId, Long artId) {
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            return articleBookmarks.get(artId);
        } else
            return appDataSource.getBookmarkForObjectId(issueId, artId, BookmarkType.ARTICLE.getValue());
    }

    @Override
    public IBookmark getBookmarkForPageId(Long issueId, Long pageId) {
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            return pageBookmarks.get(pageId);
        } else
            return appDataSource.getBookmarkForObjectId(issueId, pageId, BookmarkType.PAGE.getValue());
    }

    @Override
    public IBookmark getBookmarkForId(int bookmarkId) {
        return appDataSource.getBookmark(bookmarkId);
    }

    /**
     * The data-source delete runs first; its result controls only the deleted hook, while the
     * cache entry for the current issue is removed in either case.
     */
    @Override
    public boolean deleteBookmark(IBookmark ib) {
        boolean toDelete = appDataSource.deleteBookmark(ib.getId());
        // Only ARTICLE and PAGE bookmarks are cached, so other types fall through the switch
        // unchanged.
        if (catalogItem != null && ib.getIssueId().compareTo(catalogItem.getId()) == 0) {
            switch (ib.getType()) {
                case ARTICLE:
                    articleBookmarks.remove(ib.getObjectId());
                    break;
                case PAGE:
                    pageBookmarks.remove(ib.getObjectId());
                    break;
            }
        }

        if (toDelete) {
            onSynchronizableDeleted(ib);
        }

        return toDelete;
    }

    /**
     * An id of -1 marks a new bookmark; for example addBookmark returning 42 makes the method
     * cache bookmark 42 as reloaded, fire the created hook and return 42.
     */
    @Override
    public int saveBookmark(IBookmark ib) {
        log.debug("Save Bookmark");
        IBookmark bookmarkToCache = ib;
        long id = ib.getId();
        // A bookmark that already has an id is not passed to the data source here; it is only
        // recached as given.
        if (ib.getId() == -1) {
            id = appDataSource.addBookmark(ib);
            // Reloading by the new id caches the stored copy, which carries the assigned id,
            // instead of the caller's object with id -1.
            bookmarkToCache = appDataSource.getBookmark((int) id);
        }

        if (catalogItem != null && ib.getIssueId().compareTo(catalogItem.getId()) == 0) {
            switch (ib.getType()) {
                case ARTICLE:
                    articleBookmarks.put(ib.getObjectId(), bookmarkToCache);
                    break;
                case PAGE:
                    pageBookmarks.put(ib.getObjectId(), bookmarkToCache);
                    break;
            }
        }

        // Fires for existing bookmarks as well, since their id is also not -1.
        if (id != -1) {
            onSynchronizableCreated(bookmarkToCache);
        }

        return (int) id;
    }

    /**
     * Each note getter turns a missing page or article key into a new empty list.
     */
    @Override
    public List<INote> getPunctualNotes(Long issueId, Long pageId) {
        List<INote> notes;
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            notes = punctualNotedPages.get(pageId);
            if (notes == null)
                notes = new ArrayList<INote>();
        } else {
            // For a non-cached issue this loads the whole issue's punctual-note map and keeps only
            // one page's entry.
            notes = appDataSource.getNotesWhereDisplayMode(issueId, NoteDisplayMode.PUNCTUAL.getValue()).get(pageId);
            if (notes == null)
                notes = new ArrayList<INote>();
        }
        return notes;
    }

    @Override
    public List<INote> getTextOverlayNotes(Long issueId, Long pageId) {
        List<INote> notes;
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            notes = textOverlayNotedPages.get(pageId);
            if (notes == null)
                notes = new ArrayList<INote>();
        } else {
            notes = appDataSource.getNotesWhereDisplayMode(issueId, NoteDisplayMode.TEXTOVERLAY.getValue()).get(pageId);
            if (notes == null)
                notes = new ArrayList<INote>();
        }
        return notes;
    }

    @Override
    public List<INote> getNotesForPageId(Long issueId, Long pageId) {
        List<INote> notes;
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            notes = notedPages.get(pageId);
            if (notes == null)
                notes = new ArrayList<INote>();
        } else {
            notes = appDataSource.getNotesWhereNoteType(issueId, NoteType.PAGE.getValue()).get(pageId);
            if (notes == null)
                notes = new ArrayList<INote>();
        }
        return notes;
    }

    @Override
    public List<INote> getNotesForArticleId(Long issueId, Long artId) {
        List<INote> notes;
        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
            notes = notedArticles.get(artId);
            if (notes == null)
                notes = new ArrayList<INote>();
        } else {
            notes = appDataSource.getNotesWhereNoteType(issueId, NoteType.ARTICLE.getValue()).get(artId);
            if (notes == null)
                notes = new ArrayList<INote>();
        }
        return notes;
    }

    /**
     * A -1 id means the note is new: it is added and the stored copy reloaded by its new id is
     * reported as created; otherwise the note is updated and reported as updated.
     */
    @Override
    public int saveNote(INote note) {
        log.debug("Save Note");
        int noteId = note.getId();
        if (note.getId() == -1) {
            noteId = appDataSource.addNote(note);
            onSynchronizableCreated(getNoteForId(noteId));
        } else {
            appDataSource.updateNote(note);
            onSynchronizableUpdated(note);
        }
        // Cache refresh happens only for notes of the cached issue, after the write so the
        // reloaded data includes it.
        if (catalogItem != null && note.getIssueId().compareTo(catalogItem.getId()) == 0) {
            switch (note.getNoteType()) {
                case PAGE:
                    switch (note.getDisplayMode()) {
                        case PUNCTUAL:
                            log.info("refreshing punctual notes");
                            // The full map for the note's display mode is reloaded, not just the
                            // one page's entry.
                            punctualNotedPages = appDataSource.getNotesWhereDisplayMode(note.getIssueId(), NoteDisplayMode.PUNCTUAL.getValue());
                            break;
                        case TEXTOVERLAY:
                            log.info("refreshing textOverlay notes");
                            textOverlayNotedPages = appDataSource.getNotesWhereDisplayMode(note.getIssueId(), NoteDisplayMode.TEXTOVERLAY.getValue());
                            break;
                    }
                    // The page's entry may become null if the query has no notes for it;
                    // getNotesForPageId turns that into an empty list.
                    notedPages.put(note.getObjectId(), appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.PAGE.getValue()).get(note.getObjectId()));
                    break;
                case ARTICLE:
                    notedArticles.put(note.getObjectId(), appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.ARTICLE.getValue()).get(note.getObjectId()));
                    break;
            }
        }

        return noteId;
    }

    /**
     * Notes with id -1 were never stored, so nothing is deleted, notified or refreshed for them.
     */
    @Override
    public int deleteNote(INote note) {
        int noteId = -1;
        if (note.getId() != -1) {
            appDataSource.deleteNote(note.getId());
            onSynchronizableDeleted(note);
            if (catalogItem != null && note.getIssueId().compareTo(catalogItem.getId()) == 0) {
                switch (note.getNoteType()) {
                    case PAGE:
                        // After the delete, the page's entry is reloaded from the data source, so
                        // it becomes null once its last note is gone.
                        notedPages.put(note.getObjectId(), appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.PAGE.getValue()).get(note.getObjectId()));
                        // Only the punctual map is refreshed here, and only for the one page's
                        // entry.
                        if (note.getDisplayMode().equals(NoteDisplayMode.PUNCTUAL)) {
                            punctualNotedPages.put(note.getObjectId(), appDataSource.getNotesWhereDisplayMode(note.getIssueId(), NoteDisplayMode.PUNCTUAL.getValue()).get(note.getObjectId()));
                        }
                        break;
                    case ARTICLE:
                        notedArticles.put(note.getObjectId(), appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.ARTICLE.getValue()).get(note.getObjectId()));
                        break;
                }
            }
        }
        return noteId;
    }

    @Override
    public IHighlight getHighlightForArticleId(Long issueId, Long articleId) {

        if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0)
            return highlightsForArticleId.get(articleId);
        else
            return appDataSource.getHighlight(issueId, articleId);
    }

    /**
     * The cache is updated before the write, keyed by article id, so it holds the new highlight
     * even when both data-source calls return false.
     */
    @Override
    public boolean saveHighlight(IHighlight highlight) {
        highlightsForArticleId.put(highlight.getArticleId(), highlight);
        boolean inserted = appDataSource.addHighlight(highlight);
        boolean updated = false;
        // An insert that returns false is retried as an update; the result is true if either call
        // succeeded.
        if (!inserted)
            updated = appDataSource.updateHighLight(highlight);
        return inserted || updated;
    }

    /**
     * Both cache and data source are keyed by article id, so this removes the article's only
     * highlight.
     */
    @Override
    public boolean deleteHighlight(IHighlight highlight) {
        highlightsForArticleId.remove(highlight.getArticleId());
        return appDataSource.deleteHighlight(highlight.getArticleId());
    }

    @Override
    public INote getNoteForId(int noteId) {
        return appDataSource.getNote(noteId);
    }

    @Override
    public IDigitest getDigitest(Long pageId, Long areaId) {
        return appDataSource.getDigitest(pageId, areaId);
    }

    /**
     * The existence check on page id and area id decides update versus insert; an insert counts as
     * successful when its id is not -1.
     */
    @Override
    public boolean saveDigitest(IDigitest digitest) {
        boolean addedOrModified = false;
        if (getDigitest(digitest.getPageId(), digitest.getAreaId()) != null) {
            addedOrModified = appDataSource.updateDigitest(digitest);
            onSynchronizableUpdated(digitest);
        } else {
            int id = appDataSource.addDigitest(digitest);
            onSynchronizableCreated(digitest);
            addedOrModified = (id != -1);
        }
        return addedOrModified;
    }

    /**
     * Always queries the data source and ignores extrasForPageId and the extrasEnabled flag.
     */
    @Override
    public List<IExtra> getAllExtras(Long issueId) {
        Map<Long, List<IExtra>> extrasByPageId = issueDataSource.getExtras(issueId);
        List<IExtra> extras = new ArrayList<IExtra>();
        // Flattens the per-page lists; the result order follows the returned map's key iteration.
        for (Long key : extrasByPageId.keySet()) {
            List<IExtra> pageExtras = extrasByPageId.get(key);
            extras.addAll(pageExtras);
        }
        return extras;
    }

    /**
     * The created hook fires for any id other than -1, but the result is true only for ids above
     * zero, so an id of 0 is reported as created yet returns false.
     */
    @Override
    public boolean addScreenCapture(IScreenCapture screenCapture) {
        int scCaptureId = appDataSource.addScreenCapture(screenCapture);
        if (scCaptureId != -1) {
            onSynchronizableCreated(appDataSource.getScreenCapture(scCaptureId));
        }

        return scCaptureId > 0;
    }

    @Override
    public boolean deleteScreenCapture(IScreenCapture screenCapture) {
        boolean deleted = appDataSource.deleteScreenCapture(screenCapture.getId());
        onSynchronizableDeleted(screenCapture);

        return deleted;
    }

    /**
     * Gathers every stored synchronizable from all issues, not only the cached one, in the order
     * bookmarks, paths, highlights, screen captures, notes, digitests.
     */
    @Override
    public List<Synchronizable> listSavedSynchronizables() {
        List<Synchronizable> localDB = new ArrayList<>();

        List<IBookmark> bookmarks = appDataSource.getAllBookmarks();
        List<IPath> paths = appDataSource.getAllPaths();
        List<IHighlight> highlights = appDataSource.getAllHighlights();
        List<IScreenCapture> screenshots = appDataSource.getAllScreenCaptures();
        List<INote> notes = appDataSource.getAllNotes();
        List<IDigitest> digitests = appDataSource.getAllDigitests();

        localDB.addAll(bookmarks);
        localDB.addAll(paths);
        localDB.addAll(highlights);
        localDB.addAll(screenshots);
        localDB.addAll(notes);
        localDB.addAll(digitests);

        return localDB;
    }

    /**
     * Keyed by synch id; when two objects share one, the type added later wins, so a note would
     * replace a bookmark with the same synch id.
     */
    @Override
    public Map<String, Synchronizable> listSavedSynchronizablesAsMap() {
        Map<String, Synchronizable> localDB = new HashMap<>();

        List<IBookmark> bookmarks = appDataSource.getAllBookmarks();
        List<IPath> paths = appDataSource.getAllPaths();
        List<IHighlight> highlights = appDataSource.getAllHighlights();
        List<IScreenCapture> screenshots = appDataSource.getAllScreenCaptures();
        List<INote> notes = appDataSource.getAllNotes();
        List<IDigitest> digitests = appDataSource.getAllDigitests();

        for (IBookmark b : bookmarks) {
            localDB.put(b.getSynchId(), b);
        }

        for (IPath p : paths) {
            localDB.put(p.getSynchId(), p);
        }

        for (IHighlight h : highlights) {
            localDB.put(h.getSynchId(), h);
        }

        for (IScreenCapture sc : screenshots) {
            localDB.put(sc.getSynchId(), sc);
        }

        for (INote n : notes) {
            localDB.put(n.getSynchId(), n);
        }

        for (IDigitest d : digitests) {
            localDB.put(d.getSynchId(), d);
        }

        return localDB;
    }

    /**
     * The write methods of Issue and MarkerEditor call these three hooks after changing stored
     * data; the bodies here do nothing.
     */
    @Override
    public void onSynchronizableUpdated(Synchronizable s) {

    }

    @Override
    public void onSynchronizableCreated(Synchronizable s) {

    }

    @Override
    public void onSynchronizableDeleted(Synchronizable s) {

    }

    /**
     * The Integer keys are page positions, as containsDownloadableExtras shows; the lint
     * suppression keeps a HashMap where Android lint would suggest a SparseArray.
     */
    @Override
    @SuppressLint("UseSparseArrays")
    public Map<Integer, List<String>> getDownloadableExtrasFiles(Long issueId) {
        Map<Integer, List<String>> fileNames = new HashMap<Integer, List<String>>();
        if (extrasEnabled) {
            fileNames = downloadableExtrasDataSource.getAllFiles(issueId);
            // Disabled extras or a null result both yield an empty map, so callers can call
            // containsKey directly.
            if (fileNames == null)
                fileNames = new HashMap<Integer, List<String>>();
        }
        return fileNames;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public Map<Integer, Long> getDownloadableExtraPages(Long issueId) {
        Map<Integer, Long> pages = new HashMap<Integer, Long>();
        if (extrasEnabled) {
            pages = downloadableExtrasDataSource.getAllPages(issueId);
            if (pages == null)
                pages = new HashMap<Integer, Long>();
        }
        return pages;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public Map<Integer, List<String>> getDownloadedExtrasFiles(Long issueId) {
        Map<Integer, List<String>> fileNames = new HashMap<Integer, List<String>>();
        if (extrasEnabled) {
            fileNames = downloadedExtrasDataSource.getAllFiles(issueId);
            if (fileNames == null)
                fileNames = new HashMap<Integer, List<String>>();
        }
        return fileNames;
    }

    /**
     * Both file methods pass straight to the downloaded-extras data source with no extrasEnabled
     * check and no cache.
     */
    @Override
    public boolean addDownloadedExtrasFiles(Long issueId, Map<Integer, List<String>> fileNames) {
        return downloadedExtrasDataSource.addFiles(issueId, fileNames);
    }

    @Override
    public boolean deleteDownloadedExtrasFiles(Long issueId, Map<Integer, List<String>> fileNames) {
        return downloadedExtrasDataSource.deleteFiles(issueId, fileNames);
    }

    /**
     * return true if specified page has extras to download
     */
    @Override
    public boolean containsDownloadableExtras(Long issueId, IPage page) {
        boolean contains = false;
        // This flag is read on every call, unlike extrasEnabled; with extras disabled both maps
        // come back empty and the result is false. Example: downloadable {3: files} and downloaded
        // {} make the page at position 3 return true, and after addDownloadedExtrasFiles stores
        // key 3 it returns false.
        if (VPApplication.getInstance().getVPConfiguration().isExtraPageDownloadEnabled()) {
            Map<Integer, List<String>> downloadableExtras = getDownloadableExtrasFiles(issueId);
            if (downloadableExtras.containsKey(page.getPosition())) {
                Map<Integer, List<String>> downloadedExtras = getDownloadedExtrasFiles(issueId);
                if (!downloadedExtras.containsKey(page.getPosition())) {
                    contains = true;
                }
            }
        }
        return contains;
    }

    /**
     * Non-static inner class, so it reads the enclosing issue's catalogItem and appDataSource and
     * calls its hooks.
     */
    public class MarkerEditor {
        Map<Long, List<IPath>> pathsForPageId = new HashMap<Long, List<IPath>>();

        /**
         * Private, so only Issue can create it; with no catalog item the path cache stays empty.
         */
        private MarkerEditor() {
            if (catalogItem != null)
                pathsForPageId = appDataSource.getPathsForIssue(catalogItem.getId());

        }

        /**
         * The cached list is copied into a new ArrayList, so callers can change the result without
         * altering pathsForPageId.
         */
        public List<IPath> getPathsForPageId(Long issueId, Long pageId) {
            List<IPath> pagePaths = new ArrayList<>();
            if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
                pagePaths = new ArrayList<>(pathsForPageId.get(pageId) != null ? pathsForPageId.get(pageId) : new ArrayList<IPath>());
            } else {
                pagePaths = appDataSource.getPaths(issueId, pageId);
            }

            // Catches a null result from the data-source branch.
            if (pagePaths == null)
                pagePaths = new ArrayList<IPath>();
            return pagePaths;
        }

        /**
         * Save paths of a page of the current issue: stored paths missing from the new list are deleted,
         * then all the given paths are added. Pages of other issues are ignored.
         */
        public void savePathsForPage(Long issueId, Long pageId, List<IPath> paths) {
            //We delete the old paths
            if (catalogItem != null && issueId.compareTo(catalogItem.getId()) == 0) {
                //delete paths from DB and from synch DB
                List<IPath> oldPaths = appDataSource.getPathsForIssue(issueId).get(pageId);
                // Old paths are read from the data source, not from pathsForPageId, so the
                // comparison uses stored state.
                log.info("oldPaths " + oldPaths);
                log.info("newPaths " + paths);
                // Paths are matched by getPointsHash, so two paths with equal point hashes count
                // as the same; paths must be non-null because it is iterated here and below.
                if (oldPaths != null && oldPaths.size() > 0) {
                    for (IPath p : oldPaths) {
                        boolean founded = false;

                        //try to find old path on new paths
                        for (IPath nPath : paths) {
                            if (nPath.getPointsHash().equals(p.getPointsHash())) {
                                founded = true;
                                break;
                            }
                        }

                        // Only stored paths with no matching hash in the new list are deleted and
                        // reported.
                        if (!founded) {
                            log.info("Delete oldPath " + p);
                            appDataSource.deletePath(p);
                            onSynchronizableDeleted(p);
                        }
                    }
                }

                //insert new Path in DB and to synch DB
                for (IPath p : paths) {
                    // Every path in the new list is passed to addPath, including those matched to
                    // stored ones; the created hook fires only for ids other than -1, with the
                    // path reloaded by that id.
                    int id = appDataSource.addPath(p);
                    if (id != -1) {
                        onSynchronizableCreated(appDataSource.getPathForId(id));
                    }
                }
                // Reloads the whole issue's paths so the cache reflects both the deletes and the
                // inserts.
                pathsForPageId = appDataSource.getPathsForIssue(issueId);
            }
        }

        /**
         * Uses the cache for the paths to report, whatever issueId is passed.
         */
        public void deletePathsForPage(Long issueId, Long pageId) {
            Log.e("DELETE", "deletePaths for page " + pageId);
            // Captured before the data-source delete so each removed path can still be reported
            // afterwards.
            List<IPath> pathsToDelete = pathsForPageId.get(pageId);
            appDataSource.deletePaths(issueId, pageId);
            if (pathsToDelete != null) {
                for (IPath p : pathsToDelete) {
                    log.info("DELETE:" + p.toString());
                    // Paths with a null or -1 id were never stored, so they are not reported as
                    // deleted.
                    if (p.getId() != null && p.getId() != -1) {
                        onSynchronizableDeleted(p);
                    }
                }
                // The cache entry is removed only when cached paths existed.
                pathsForPageId.remove(pageId);
            }
        }

        /**
         * Deletes one path, then reloads that page's list from the data source into the cache,
         * keyed by the path's own page id.
         */
        public void deletePath(IPath p) {
            appDataSource.deletePath(p);
            Log.i("DELETE", "delete path " + p.unwrap());
            pathsForPageId.put(p.getPageId(), appDataSource.getPaths(p.getIssueId(), p.getPageId()));
            onSynchronizableDeleted(p);
        }
    }
}
