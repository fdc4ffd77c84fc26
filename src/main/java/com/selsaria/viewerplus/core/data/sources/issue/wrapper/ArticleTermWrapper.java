/*
 * Exposes one article-term row map through IArticleTerm, with each getter reading and casting its
 * key on every call; wrap turns a list of rows into wrappers in the same order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleTermWrapper implements IArticleTerm {
    private Map<String, Object> map;

    public ArticleTermWrapper(Map<String, Object> row) {
        this.map = row;
    }

    public static List<IArticleTerm> wrap(List<Map<String, Object>> items) {
        List<IArticleTerm> wrappedResult = new ArrayList<>();

        for (Map<String, Object> row : items) {
            wrappedResult.add(new ArticleTermWrapper(row));
        }

        return wrappedResult;
    }

    @Override
    public Long getTermId() {
        return (Long) this.map.get("term_id");
    }

    @Override
    public String getName() {
        return (String) this.map.get("name");
    }

    @Override
    public String getTermType() {
        return (String) this.map.get("term_type");
    }

    @Override
    public Long getArticleId() {
        return (Long) this.map.get("article_id");
    }

    /**
     * The cast from Object to int unboxes through Integer, so a null score throws
     * NullPointerException and a score stored as Long or another type throws ClassCastException.
     */
    @Override
    public int getScore() {
        return (int) this.map.get("score");
    }
}
