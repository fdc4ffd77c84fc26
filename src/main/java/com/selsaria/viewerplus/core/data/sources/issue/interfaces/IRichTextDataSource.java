/*
 * Article access: one article by two arguments, lists by one argument or an argument plus int, or
 * lists grouped by integer page position.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;
import java.util.Map;

public interface IRichTextDataSource {
    IArticle getArticle(Object o, Object o1);
    List<IArticle> getArticles(Object o);
    /**
     * Shares a name with getArticles(Object, Object) in ISummaryDataSource. In the combined
     * interface both stay separate overloads, and an int argument selects this one.
     */
    List<IArticle> getArticles(Object o, int i);
    Map<Integer,List<IArticle>> getArticlesIndexedByPagePosition(Object o);
}
