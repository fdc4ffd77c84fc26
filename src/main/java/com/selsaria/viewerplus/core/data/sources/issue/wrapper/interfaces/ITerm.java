/*
 * Accessors shared by IPageTerm and IArticleTerm: term id, name and term type.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface ITerm {
    public Long getTermId();

    public String getName();

    public String getTermType();
}
