package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;

import java.util.List;

/**
 * Screen capture storage, grouped by issue and page.
 */
public interface IScreenCaptureDataSource {

    /**
     * Insert screen capture into screen_captures table
     *
     * @return inserted screen capture id
     */
    int addScreenCapture(IScreenCapture screenCapture);

    /**
     * Update screen capture in screen_captures table
     *
     * @return true if updated
     */
    boolean updateScreenCapture(IScreenCapture screenCapture);

    /**
     * Get all screen captures
     *
     * @return List of screen capture objects
     */
    List<IScreenCapture> getAllScreenCaptures();

    /**
     * Get screen capture from screen_captures table
     */
    IScreenCapture getScreenCapture(Object objectId);

    /**
     * Delete screen captures from screen_captures table
     */
    boolean deleteScreenCaptures(Object issueId, Object pageId);

    /**
     * Delete screen captures from screen_captures table
     */
    boolean deleteScreenCapture(Object captureId);

    /**
     * Delete all screen captures from screen_captures table
     */
    boolean deleteAllScreenCaptures(Object issueId);
}
