/*
 * A term tied to one article, adding a score and the article's id.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface IArticleTerm extends ITerm {
    public int getScore();
    public Long getArticleId();
}
