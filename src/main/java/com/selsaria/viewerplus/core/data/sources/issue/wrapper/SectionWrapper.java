/*
 * Presents a section as ISection over a key-value map. The map is an existing row, one filled in
 * full from constructor arguments, or an empty one filled later through setters. Getters and
 * setters share the same keys, so a value that is set is read back by the matching getter. wrap
 * wraps each row in order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionWrapper implements ISection {
    private Map<String, Object> map;

    public SectionWrapper(Map<String, Object> row) {
        this.map = row;
    }

    /**
     * The int arguments are boxed to Integer when stored, which matches the Integer casts in
     * getFirstPage and getLastPage.
     */
    public SectionWrapper(Long sectionId, String title, int firstPage, int lastPage) {
        this.map = new HashMap<>();
        this.map.put("section_id", sectionId);
        this.map.put("section_title", title);
        this.map.put("first_page", firstPage);
        this.map.put("last_page", lastPage);
    }

    /**
     * Starts with no entries, so getSectionId and getTitle return null, and getFirstPage or
     * getLastPage throw NullPointerException, until the matching setters run.
     */
    public SectionWrapper() {
        this.map = new HashMap<>();
    }

    public static List<ISection> wrap(List<Map<String, Object>> items) {
        List<ISection> wrappedResult = new ArrayList<>();

        for (Map<String, Object> row : items) {
            wrappedResult.add(new SectionWrapper(row));
        }

        return wrappedResult;
    }

    @Override
    public Long getSectionId() {
        return (Long) this.map.get("section_id");
    }

    public void setSectionId(Long id) {
        this.map.put("section_id", id);
    }

    /**
     * Writes under section_title, the same key getTitle reads and the two-argument constructor
     * fills.
     */
    public void setTitle(String title) {
        this.map.put("section_title", title);
    }

    public void setFirstPage(int firstPage) {
        this.map.put("first_page", firstPage);
    }

    public void setLastPage(int lastPage) {
        this.map.put("last_page", lastPage);
    }
    @Override
    public String getTitle() {
        return (String) this.map.get("section_title");
    }

    @Override
    public int getFirstPage() {
        return (Integer) this.map.get("first_page");
    }

    @Override
    public int getLastPage() {
        return (Integer) this.map.get("last_page");
    }
}
