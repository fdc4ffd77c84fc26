/*
 * Presents one page row map as an IPage, with each getter casting its key's value on demand and
 * unwrap returning the held map itself. The saved-item type is fixed to PAGE for every row. wrap
 * produces one wrapper per row, keeping input order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageWrapper implements IPage {
    private Map<String, Object> map;

    public PageWrapper(Map<String, Object> row) {
        this.map = row;
    }

    public static List<IPage> wrap(List<Map<String, Object>> items) {
        List<IPage> wrappedResult = new ArrayList<>();
        for (Map<String, Object> row : items) {
            wrappedResult.add(new PageWrapper(row));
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

    /**
     * The int, float and boolean getters all unbox, so a null position, raster, width, height or
     * preview value throws NullPointerException.
     */
    @Override
    public int getPosition() {
        return (Integer) this.map.get("position");
    }

    @Override
    public String getLabel() {
        return (String) this.map.get("label");
    }

    @Override
    public boolean isRaster() {
        return (Boolean) this.map.get("raster");
    }

    /**
     * Width and height are returned as stored, and nothing here converts them to another unit.
     */
    @Override
    public float getWidth() {
        return (Float) this.map.get("width");
    }

    @Override
    public float getHeight() {
        return (Float) this.map.get("height");
    }

    @Override
    public boolean isPreview() {
        return (Boolean) this.map.get("preview");
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.map;
    }

    @Override
    public SavedItemType getSavedItemType() {
        return SavedItemType.PAGE;
    }
}
