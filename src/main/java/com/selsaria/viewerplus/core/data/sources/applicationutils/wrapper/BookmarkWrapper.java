/*
 * Adapts a single row map with string keys to the bookmark interface. Getters cast values from the
 * map, setters write back into it, and unwrap hands out that same map, so edits made through the
 * wrapper and through the map are shared. A wrapper is built either around an existing row or from
 * separate fields. getObject reads the stored type string back as a BookmarkType and uses the
 * IssueDataSource singleton to fetch the page or article it points to.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkWrapper implements IBookmark {

    /**
     * Builds one wrapper per row in the input order; each wrapper keeps its row by reference.
     */
    public static List<IBookmark> wrap(List<Map<String, Object>> rows) {
        List<IBookmark> notes = new ArrayList<IBookmark>();
        for (Map<String, Object> row : rows)
            notes.add(new BookmarkWrapper(row));
        return notes;
    }

    private Map<String, Object> map;

    public BookmarkWrapper(Map<String, Object> row) {
        // The map is kept as given, not copied, so the caller's row and this wrapper change
        // together.
        this.map = row;
    }

    public BookmarkWrapper(String appId, long issueId, long objId, BookmarkType type, String data) {
        map = new HashMap<>();
        map.put("app_id", appId);
        map.put("issue_id", issueId);
        map.put("obj_id", objId);
        // The enum is stored as its string value and is decoded again by getType through
        // bookmarkValue.
        map.put("type", type.getValue());
        map.put("data", data);
    }

    @Override
    public String getAppId() {
        return (String) map.get("app_id");
    }

    @Override
    public int getId() {
        // Returns -1 when the map has no id, which is always the case for a bookmark built with
        // the field constructor.
        return map.get("id") == null ? -1 : (Integer) map.get("id");
    }

    @Override
    public Long getIssueId() {
        return (Long) map.get("issue_id");
    }

    @Override
    public Long getObjectId() {
        return (Long) map.get("obj_id");
    }

    @Override
    public Wrapper getObject(Context context) {
        IssueDataSource src = IssueDataSource.getInstance();
        Wrapper object;
        // A PAGE bookmark is looked up with getPage and an ARTICLE bookmark with getArticle, both
        // by issue id and object id; any other type gives null.
        switch (getType()) {
            case PAGE:
                object = src.getPage(getIssueId(), getObjectId());
                break;
            case ARTICLE:
                object = src.getArticle(getIssueId(), getObjectId());
                break;
            default:
                object = null;
        }
        return object;
    }

    @Override
    public String getData() {
        return (String) map.get("data");
    }

    @Override
    public Date getTimestamp() {
        Date date = null;
        // With no stored timestamp the current time is returned, so two calls on the same bookmark
        // can return different dates.
        if (map.get("timestamp") == null)
            date = new Date();
        else {
            Long ms = (Long) map.get("timestamp");
            date = new Date(ms);
        }
        return date;
    }

    @Override
    public void setTimestamp(long timestamp) {
        // The primitive long is boxed to Long, which matches the Long cast in getTimestamp.
        map.put("timestamp", timestamp);
    }

    @Override
    public BookmarkType getType() {
        return BookmarkType.bookmarkValue((String) map.get("type"));
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public String getSynchId() {
        return (String) map.get("synchId");
    }

    @Override
    public void setSynchId(String id) {
        map.put("synchId", id);

    }

    @Override
    public String getUserId() {
        return (String) map.get("userId");
    }

    @Override
    public void setUserId(String id) {
        map.put("userId", id);
    }
}
