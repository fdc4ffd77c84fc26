/*
 * Read-only view of an area on a page: area and page ids, position and size each in a raw and a
 * plain form, plus extra type, view mode, title, caption, definition and an embedded flag.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IArea extends Wrapper {

    public Long getAreaId();

    public Long getPageId();

    public float getRawWidth();

    public float getWidth();

    public float getRawHeight();

    public float getHeight();

    public float getRawX();

    public float getX();

    public float getRawY();

    public float getY();

    public String getExtraType();

    public String getViewMode();

    public String getType();

    public String getTitle();

    public String getCaption();

    public String getDefinition();

    public boolean isEmbedded();
}
