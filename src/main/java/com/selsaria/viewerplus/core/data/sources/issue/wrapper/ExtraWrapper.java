/*
 * Reads one extra row map through IExtra, casting each key's value on every call. The row is held
 * by reference, so edits to the map are seen by later calls. wrap builds one wrapper per row, in
 * order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtraWrapper implements IExtra {
    private Map<String, Object> map;

    public ExtraWrapper(Map<String, Object> row) {
        this.map = row;
    }

    public static List<IExtra> wrap(List<Map<String, Object>> items) {
        List<IExtra> wrappedResult = new ArrayList<>();
        for (Map<String, Object> row : items) {
            wrappedResult.add(new ExtraWrapper(row));
        }
        return wrappedResult;
    }

    @Override
    public Long getAreaId() {
        // Both id getters return the boxed Long as stored, so an absent id comes back as null
        // rather than failing.
        return (Long) this.map.get("area_id");
    }

    @Override
    public Long getPageId() {
        return (Long) this.map.get("page_id");
    }

    @Override
    public String getExtraType() {
        return (String) this.map.get("type");
    }

    @Override
    public String getTitle() {
        return (String) this.map.get("title");
    }

    @Override
    public String getCaption() {
        return (String) this.map.get("caption");
    }

    /**
     * Both boolean getters here unbox a Boolean, so a null or absent flag throws
     * NullPointerException rather than counting as false.
     */
    @Override
    public boolean isEmbedded() {
        return (Boolean) this.map.get("embedded");
    }

    @Override
    public String getViewMode() {
        return (String) this.map.get("view_mode");
    }

    @Override
    public String getDefinition() {
        return (String) this.map.get("definition");
    }

    /**
     * Kept boxed, so an absent group_id comes back as null, while a group id stored as Long throws
     * ClassCastException.
     */
    @Override
    public Integer getGroupId() {
        return (Integer) this.map.get("group_id");
    }

    @Override
    public boolean isRestricted() {
        return (Boolean) this.map.get("restricted");
    }

    @Override
    public String getIcon() {
        return (String) this.map.get("icon");
    }
}
