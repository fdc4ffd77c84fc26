package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;
import java.util.Map;

/**
 * Bookmark storage; bookmarks point at an object such as a page within a source issue.
 */
public interface IBookmarkDataSource {

    /**
     * Insert bookmark into bookmarks table
     */
    long addBookmark(IBookmark bookmark);

    /**
     * Update bookmark in bookmarks table
     */
    int updateBookmark(IBookmark bookmark);

    /**
     * Get all bookmarks
     *
     * @return List of bookmark objects
     */
    List<IBookmark> getAllBookmarks();

    /**
     * Get Objects for which bookmark is saved, mostly pages
     *
     * @return List of object types
     */
    List<IPage> getBookmarkedPages(Object issueId);

    /**
     * Get Issues info for which bookmark is saved
     *
     * @return List of issues
     */
    List<ICatalogItem> getBookmarkedIssues();

    /**
     * Get bookmark from bookmarks table
     */
    IBookmark getBookmark(int bookmarkId);

    /**
     * Get bookmark for specific object
     */
    IBookmark getBookmarkForObjectId(Object objectId, Object sourceId, String objectType);

    /**
     * Get bookmark for specific object
     *
     * @param sourceId   Page or ArticleId
     */
    Map<Long, IBookmark> getBookmarks(Object sourceId, String publishID);

    /**
     * Delete bookmark from bookmarks table
     */
    boolean deleteBookmark(int bookmarkId);

    /**
     * Delete bookmark from bookmarks table
     */
    boolean deleteBookmark(Object objectId, Object publishID, String sourceType);

    /**
     * Delete all bookmarks from bookmarks table
     */
    boolean deleteAllBookmarks(Object publishID);

}
