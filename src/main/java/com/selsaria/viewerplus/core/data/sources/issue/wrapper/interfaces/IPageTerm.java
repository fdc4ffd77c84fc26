/*
 * A term placed on a page, adding its x, y, width and height and the page id.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface IPageTerm extends ITerm {
    public float getX();

    public float getY();

    public float getWidth();

    public float getHeight();

    public Long getPageId();
}
