/*
 * Exposes one page-term row map through IPageTerm, reading each key on every call. Unlike the area
 * wrapper, position and size are returned exactly as stored, with no scaling to page dimensions.
 * wrap maps rows to wrappers one for one, in order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageTermWrapper implements IPageTerm {
    private Map<String, Object> map;

    public PageTermWrapper(Map<String, Object> row) {
        this.map = row;
    }

    public static List<IPageTerm> wrap(List<Map<String, Object>> items) {
        List<IPageTerm> wrappedResult = new ArrayList<>();

        for (Map<String, Object> row : items) {
            wrappedResult.add(new PageTermWrapper(row));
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
    public Long getPageId() {
        return (Long) this.map.get("page_id");
    }

    /**
     * Each float getter casts to Float and unboxes, so a missing coordinate throws
     * NullPointerException and a Double value throws ClassCastException.
     */
    @Override
    public float getX() {
        return (Float) this.map.get("x");
    }

    @Override
    public float getY() {
        return (Float) this.map.get("y");
    }

    @Override
    public float getWidth() {
        return (Float) this.map.get("width");
    }

    @Override
    public float getHeight() {
        return (Float) this.map.get("height");
    }
}
