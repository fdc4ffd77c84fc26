/*
 * Read-only view of an article: ids, type, title, author, teaser, first page, summary flag and
 * section id. As an ISavedItem it also reports its SavedItemType.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IArticle extends Wrapper, ISavedItem {

    public Long getId();
    public String getType();
    public String getTitle();
    public String getAuthor();
    public String getTeaser();

    public Long getIssueId();

    public int getFirstPage();

    public boolean isSummary();

    public Long getSectionId();
}
