/*
 * Read-only view of a section: id, title, and first and last page numbers.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface ISection {
    public Long getSectionId();

    public String getTitle();

    public int getFirstPage();

    public int getLastPage();
}
