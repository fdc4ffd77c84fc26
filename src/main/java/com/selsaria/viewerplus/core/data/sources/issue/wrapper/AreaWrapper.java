/*
 * Adapts one area row map into IArea. Identifiers and text are read from the map on each call, but
 * the geometry is turned into page units once, in the constructor. The raw x, y, width and height
 * are scaled by page size over the norm values, and both the raw and the scaled forms are kept in
 * fields. The static wrap builds one wrapper per row, in input order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AreaWrapper implements IArea {
    /**
     * Held by reference, so later changes to the row show up in the map-backed getters and in
     * unwrap, but not in the coordinate fields fixed at construction.
     */
    private Map<String, Object> map;

    private float rawX;
    private float rawY;
    private float rawWidth;
    private float rawHeight;

    private float x;
    private float y;
    private float width;
    private float height;

    public AreaWrapper(Map<String, Object> row) {
        this.map = row;
        // Each read casts to Float and unboxes, so a missing key throws NullPointerException and a
        // value stored as another boxed type, such as Double, throws ClassCastException.
        final float xNorm = (Float) this.map.get("x_norm");
        final float yNorm = (Float) this.map.get("y_norm");

        final float pageWidth = (Float) this.map.get("page_width");
        final float pageHeight = (Float) this.map.get("page_height");

        this.rawX = (Float) this.map.get("x");
        this.rawY = (Float) this.map.get("y");
        this.rawWidth = (Float) this.map.get("width");
        this.rawHeight = (Float) this.map.get("height");

        // Maps normalized coordinates onto the page: with x 50, x_norm 100 and page_width 800, x
        // is 50 * 800 / 100 = 400. A zero norm gives Infinity or NaN under float division rather
        // than an exception.
        x = rawX * pageWidth / xNorm;
        y = rawY * pageHeight / yNorm;
        width = rawWidth * pageWidth / xNorm;
        height = rawHeight * pageHeight / yNorm;
    }

    public static List<IArea> wrap(List<Map<String, Object>> items) {
        List<IArea> wrappedResult = new ArrayList<>();
        for (Map<String, Object> row : items) {
            wrappedResult.add(new AreaWrapper(row));
        }
        return wrappedResult;
    }

    @Override
    public Long getAreaId() {
        return (Long) this.map.get("area_id");
    }

    @Override
    public Long getPageId() {
        return (Long) this.map.get("page_id");
    }

    @Override
    public String getType() {
        return (String) this.map.get("type");
    }

    @Override
    public float getX() {
        return this.x;
    }

    @Override
    public float getY() {
        return this.y;
    }

    @Override
    public float getWidth() {
        return this.width;
    }

    @Override
    public float getHeight() {
        return this.height;
    }

    @Override
    public float getRawX() {
        return this.rawX;
    }

    @Override
    public float getRawY() {
        return this.rawY;
    }

    @Override
    public float getRawWidth() {
        return this.rawWidth;
    }

    @Override
    public float getRawHeight() {
        return this.rawHeight;
    }

    @Override
    public String getExtraType() {
        return (String) this.map.get("extra_type");
    }

    @Override
    public String getTitle() {
        return (String) this.map.get("title");
    }

    @Override
    public String getCaption() {
        return (String) this.map.get("caption");
    }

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

    @Override
    public Map<String, Object> unwrap() {
        return this.map;
    }
}
