/*
 * Adapts a row map to the note interface. Note type, content type and display mode are stored as
 * enum string values and decoded with each enum's noteValue on every read. Notes can be created
 * with or without a position; the positioned form also sets normalized coordinates of 1.0. The
 * same map is returned by unwrap, so setters such as setXY and setDisplayMode change the caller's
 * row. getObject uses the IssueDataSource singleton to fetch the page or article the note is
 * attached to. Notes order by timestamp, and the saved item type is always NOTE.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteWrapper implements INote {

    /**
     * Builds one NoteWrapper per row in the input order, sharing each row map.
     */
    public static List<INote> wrap(List<Map<String, Object>> rows) {
        List<INote> notes = new ArrayList<INote>();
        for (Map<String, Object> row : rows)
            notes.add(new NoteWrapper(row));
        return notes;
    }

    /**
     * All note state lives in this map; no field copies any of its values.
     */
    private Map<String, Object> map;

    /**
     * No x or y keys are written here, so getX, getY, getNormX and getNormY return null for notes
     * built this way.
     */
    public NoteWrapper(long issueId, long objId, String appId, NoteType type, NoteContentType contentType, NoteDisplayMode displayMode, String data) {
        map = new HashMap<>();
        map.put("issue_id", issueId);
        map.put("obj_id", objId);
        map.put("app_id", appId);
        map.put("type", type.getValue());
        map.put("content_type", contentType.getValue());
        map.put("display_mode", displayMode.getValue());
        map.put("data", data);
    }

    public NoteWrapper(long issueId, long objId, String appId, NoteType type, NoteContentType contentType, NoteDisplayMode displayMode, String data, float x, float y) {
        // Chains to the base constructor first, then adds the position keys to the map it created.
        this(issueId, objId, appId, type, contentType, displayMode, data);
        map.put("x", x);
        map.put("y", y);
        // Normalized values are fixed at 1.0 here, and none of the setters in this class change
        // them.
        map.put("norm_x", 1.0f);
        map.put("norm_y", 1.0f);
    }

    public NoteWrapper(Map<String, Object> row) {
        // The map is kept by reference, not copied.
        this.map = row;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public int getId() {
        // Returns -1 when no id has been stored, which is the case for notes built from fields
        // until setId is called.
        return map.get("id") == null ? -1 : (Integer) map.get("id");
    }

    @Override
    public void setId(int id) {
        // Stores a boxed Integer, which is the type that getId casts back to.
        map.put("id", id);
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
    public String getAppId() {
        return (String) map.get("app_id");
    }

    @Override
    public Float getX() {
        // Returns null when the note was built without a position.
        return (Float) map.get("x");
    }

    @Override
    public Float getY() {
        return (Float) map.get("y");
    }

    @Override
    public Float getNormX() {
        return (Float) map.get("norm_x");
    }

    @Override
    public Float getNormY() {
        return (Float) map.get("norm_y");
    }

    @Override
    public String getData() {
        return (String) map.get("data");
    }

    @Override
    public NoteType getNoteType() {
        // Each read decodes the stored string again, so a change to the row through unwrap shows
        // up on the next call.
        return NoteType.noteValue((String) map.get("type"));
    }

    @Override
    public NoteContentType getNoteContentType() {
        return NoteContentType.noteValue((String) map.get("content_type"));
    }

    @Override
    public NoteDisplayMode getDisplayMode() {
        return NoteDisplayMode.noteValue((String) map.get("display_mode"));
    }

    @Override
    public void setData(String data) {
        map.put("data", data);
    }

    @Override
    public Wrapper getObject(Context context) {
        IssueDataSource src = IssueDataSource.getInstance();
        Wrapper object;
        // A PAGE note is looked up with getPage and an ARTICLE note with getArticle, both by issue
        // id and object id; any other note type gives null.
        switch (getNoteType()) {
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
    public Date getTimestamp() {
        Date date = null;
        // With no stored timestamp this returns the current time, which differs from one call to
        // the next.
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
        map.put("timestamp", timestamp);
    }

    @Override
    public void setX(float x) {
        // Updates only x; y and the normalized values stay as they were.
        map.put("x", x);

    }

    @Override
    public void setY(float y) {
        map.put("y", y);

    }

    @Override
    public void setXY(float x, float y) {
        // Writes both coordinates in one call and leaves norm_x and norm_y untouched.
        map.put("x", x);
        map.put("y", y);
    }

    @Override
    public int compareTo(INote another) {
        Date date = getTimestamp();
        Date anotherDate = another.getTimestamp();
        // Gives ascending time order. For example, a note at 5000 ms compared with one at 3000 ms
        // returns 1.
        return date.after(anotherDate) ? 1 : date.before(anotherDate) ? -1 : 0;
    }

    @Override
    public SavedItemType getSavedItemType() {

        return SavedItemType.NOTE;
    }

    @Override
    public void setDisplayMode(NoteDisplayMode displayMode) {

        // Uses the same string encoding as the constructors, so getDisplayMode decodes it the same
        // way.
        map.put("display_mode", displayMode.getValue());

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
