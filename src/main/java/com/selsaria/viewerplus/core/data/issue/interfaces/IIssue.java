/*
 * Declares the contract for reading and editing one issue's content and the reader's own data on
 * it. The query methods return sections, pages, articles, areas, page terms and extras, mostly
 * scoped by a Long containerId. The write methods bind or unbind pages and articles, and save or
 * delete notes, highlights, bookmarks, screen captures and digitests. The downloadable and
 * downloaded extras methods share one map shape, Integer keys to lists of strings, so a map from
 * one call fits the add and delete calls.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.issue.Issue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.List;
import java.util.Map;

public interface IIssue {
	
	List<ISection> getSections(Long containerId);
	/**
	 * Unlike getSections, this takes no containerId and looks the section up by its id alone.
	 */
	public ISection getSectionsForId(Long sectionId);
	
	List<IPage> getPages(Long containerId);
	List<IPage> getPagesForArticleId(Long containerId, Long articleId);
	List<IArticle> getArticles(Long containerId);
	List<IArticle> getArticlesForSectionId(Long containerId, Long sectionId);
	/**
	 * The first parameter is named articleId rather than containerId, unlike the neighbouring
	 * getters.
	 */
	IPage getPageForId(Long articleId, Long pageId);
	IArticle getArticleForId(Long containerId, Long articleId);	
	List<IArea> getAreasForPageId(Long containerId, Long pageId);
	List<IPageTerm> getPageTerms(Long containerId, List<String> termIds);
	IBookmark getBookmarkForPageId(Long containerId, Long pageId);	
	Map<Integer, Long> getDownloadableExtraPages(Long containerId);	
	List<IArticle> getArticlesForPagePosition(Long containerId,  int pagePosition);
	Map<Integer, List<String>> getDownloadableExtrasFiles(Long containerId);
	boolean containsDownloadableExtras(Long containerId, IPage page);
	
	/**
	 * Binding takes whole IPage or IArticle objects, while isPageBinded and isArticleBinded check
	 * by id only.
	 */
	void bindPage(Long containerId, IPage page);
	void bindArticle(Long containerId, IArticle article);
	void removeBindedPage(Long containerId, IPage page);
	void removeBindedArticle(Long containerId, IArticle article);
	boolean isPageBinded(Long containerId, Long pageId);
	boolean isArticleBinded(Long containerId, Long articleId);
	IBookmark getBookmarkForArticleId(Long containerId, Long articleId);
    boolean deleteScreenCapture(IScreenCapture screenCapture);
    boolean addScreenCapture(IScreenCapture screenCapture);
    
    /**
     * saveNote, deleteNote and saveBookmark return an int rather than the boolean used by the
     * other save and delete methods; the implementation decides what the number holds.
     */
    int saveNote(INote note);
    boolean deleteHighlight(IHighlight highlight);
    boolean saveHighlight(IHighlight highlight);
    IHighlight getHighlightForArticleId(Long containerId, Long elementId);
    int deleteNote(INote note);
    /**
     * Bookmarks and notes fetched by id use an int key, not the Long ids used elsewhere in this
     * interface.
     */
    IBookmark getBookmarkForId(int bookMarkId);
    int saveBookmark(IBookmark bookmark);
    List<INote> getNotesForArticleId(Long containerId, Long elementId);
    List<INote> getNotesForPageId(Long containerId, Long elementId);
    INote getNoteForId(int noteId);
    boolean deleteBookmark(IBookmark bookMark);
    List<IExtra> getAllExtras(Long containerId);
	IExtra getExtraForPageIdAndAreaId(Long containerId, Long pageId, Long areaId);
	List<IExtra> getExtrasForPageId(Long containerId, Long pageId);
	/**
	 * Takes a pageId and an elementId but no containerId.
	 */
	IDigitest getDigitest(Long pageId, Long elementId);
   	boolean deleteDownloadedExtrasFiles(Long containerId,  Map<Integer, List<String>> downloadedExtras);
	Map<Integer, List<String>> getDownloadedExtrasFiles(Long containerId);
	ICatalogItem getCatalogItem();
	boolean saveDigitest(IDigitest digitest);
	List<INote> getPunctualNotes(Long containerId, Long issuePageId);
	List<INote> getTextOverlayNotes(Long containerId, Long issuePageId);

	/**
	 * Returns a type nested in the concrete Issue class, so the interface depends on that
	 * implementation.
	 */
	public Issue.MarkerEditor getMarkerEditor();
	boolean addDownloadedExtrasFiles(Long containerId, Map<Integer, List<String>> downloadedExtras);
	
}
