/*
 * Read-only view of one page of an issue: ids, position, label, preview and raster flags, and
 * size. As an ISavedItem it also reports a SavedItemType.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IPage extends Wrapper, ISavedItem {

    public Long getId();

    public Long getIssueId();

    public int getPosition();

    public String getLabel();

    public boolean isPreview();

    public boolean isRaster();

    public float getWidth();

    public float getHeight();
}
