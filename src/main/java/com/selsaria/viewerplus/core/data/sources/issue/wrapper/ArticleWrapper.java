/*
 * Presents one article row map as an IArticle, with each getter casting the value under its key at
 * call time and unwrap handing back the same map instance. The saved-item type is a constant
 * rather than a stored value, so it is ARTICLE for any row. wrap keeps input order, with one
 * wrapper per row.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleWrapper implements IArticle {
    private Map<String, Object> map;

    public ArticleWrapper(Map<String, Object> row) {
        this.map = row;
    }

    public static List<IArticle> wrap(List<Map<String, Object>> items) {
        List<IArticle> wrappedResult = new ArrayList<>();
        for (Map<String, Object> row : items) {
            wrappedResult.add(new ArticleWrapper(row));
        }
        return wrappedResult;
    }

    @Override
    public Long getId() {
        return (Long) this.map.get("id");
    }

    @Override
    public Long getIssueId() {
        return (Long) this.map.get("issue_id");
    }

    @Override
    public Long getSectionId() {
        return (Long) this.map.get("section_id");
    }

    @Override
    public String getTitle() {
        return (String) this.map.get("title");
    }

    @Override
    public String getTeaser() {
        return (String) this.map.get("teaser");
    }

    @Override
    public String getAuthor() {
        return (String) this.map.get("author");
    }

    /**
     * Unboxes the Boolean, so a row without a summary value throws NullPointerException instead of
     * reading as false.
     */
    @Override
    public boolean isSummary() {
        return (Boolean) this.map.get("summary");
    }

    @Override
    public String getType() {
        return (String) this.map.get("type");
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.map;
    }

    @Override
    public SavedItemType getSavedItemType() {
        return SavedItemType.ARTICLE;
    }

    /**
     * Unboxes through Integer, so a null first_page throws NullPointerException and a Long value
     * throws ClassCastException.
     */
    @Override
    public int getFirstPage() {
        return (int) this.map.get("first_page");
    }
}
