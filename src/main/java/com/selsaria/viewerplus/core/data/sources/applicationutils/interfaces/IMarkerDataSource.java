package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;
import java.util.Map;

/**
 * Stores highlights and freehand marker paths.
 */
public interface IMarkerDataSource {

    /**
     * Insert marker into highlights table
     */
    boolean addHighlight(IHighlight highlight);

    /**
     * Update highlight in highlights table
     */
    boolean updateHighLight(IHighlight highlight);

    /**
     * Get all highlights
     *
     * @return List of highlight objects
     */
    List<IHighlight> getAllHighlights();

    /**
     * Get markers from paths table
     *
     * @return List of marker objects
     */
    List<IPath> getAllPaths();

    /**
     * Get marker for specific id
     */
    IPath getPathForId(Object markerId);

    /**
     * Get markers for specific object and issue
     */
    List<IPath> getPaths(Object objectId, Object issueId);

    /**
     * Get marker for specific object or id
     */
    List<IHighlight> getHighlights(Object objectId);

    /**
     * Get highlight or specific id
     */
    IHighlight getHighlight(Object pageId, Object articleId);

    /**
     * Delete highlight from highlights table
     */
    boolean deleteHighlight(Object highlightId);

    /**
     * Delete all highlights from highlights table
     */
    boolean deleteAllHighlights(Object publishID);

    /**
     * Delete all markers from paths table
     */
    boolean deleteAllPaths(Object publishID);

    /**
     * Delete path from paths table
     */
    boolean deletePath(IPath path);

    /**
     * Delete paths from paths table
     */
    boolean deletePaths(Object publish, Object page);

    /**
     * Get highlighted items
     *
     * @return list of highlighted items
     */
    List<IHighlightedItem> getHighlightedItems(Long issueId);

    /**
     * Get issues with highlighted items
     *
     * @return list of highlighted issues
     */
    List<ICatalogItem> getHighlightedIssues();

    /**
     * Get Markers for specific issue
     *
     * @return map of markers
     */
    Map<Long, List<IPath>> getPathsForIssue(Object issueId);

    /**
     * Insert marker into paths database
     *
     * @param path marker object
     * @return marker id
     */
    int addPath(IPath path);
}
