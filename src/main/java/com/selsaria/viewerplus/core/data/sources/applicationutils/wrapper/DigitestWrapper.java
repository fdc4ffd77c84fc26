/*
 * Adapts a row map to the digitest interface, holding issue, page, area and object ids together
 * with report and result strings. The wrapper either takes an existing row or fills a new map from
 * fields, and unwrap returns that same map, so writes through the setters reach the caller's row.
 * getObject uses the IssueDataSource singleton to fetch the area named by issue id and area id.
 * Items order by timestamp, and a missing timestamp counts as the current time. The saved item
 * type is always SCREEN_CAPTURE.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigitestWrapper implements IDigitest {

    /**
     * Creates one wrapper per row, keeping the input order and the row maps by reference.
     */
    public static List<IDigitest> wrap(List<Map<String, Object>> rows) {
        List<IDigitest> notes = new ArrayList<IDigitest>();
        for (Map<String, Object> row : rows)
            notes.add(new DigitestWrapper(row));
        return notes;
    }

    private Map<String, Object> map;

    /**
     * No id or timestamp is set here, so getId returns -1 and getTimestamp returns the current
     * time until those keys are written.
     */
    public DigitestWrapper(long issueId, long pageId, long areaId, long objId, String appId, String report, String result) {
        map = new HashMap<>();
        map.put("issue_id", issueId);
        map.put("page_id", pageId);
        map.put("area_id", areaId);
        map.put("obj_id", objId);
        map.put("app_id", appId);
        map.put("report", report);
        map.put("result", result);
    }

    public DigitestWrapper(Map<String, Object> row) {
        // The row is shared rather than copied, so later setter calls change the caller's map.
        this.map = row;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public int getId() {
        // Returns -1 when the row has no id key.
        return map.get("id") == null ? -1 : (Integer) map.get("id");
    }

    @Override
    public Long getIssueId() {
        return (Long) map.get("issue_id");
    }

    @Override
    public Long getPageId() {
        return (Long) map.get("page_id");
    }

    @Override
    public Long getAreaId() {
        return (Long) map.get("area_id");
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
    public String getReport() {
        return (String) map.get("report");
    }

    @Override
    public void setReport(String report) {
        map.put("report", report);

    }

    @Override
    public String getResult() {
        return (String) map.get("result");
    }

    @Override
    public void setResult(String result) {
        map.put("result", result);

    }

    @Override
    public Wrapper getObject(Context context) {
        IssueDataSource src = IssueDataSource.getInstance();
        // The lookup uses only issue id and area id; page id and object id play no part in it.
        return src.getArea(getIssueId(), getAreaId());
    }

    @Override
    public Date getTimestamp() {
        Date date = null;
        // A missing timestamp is read as now, so in compareTo such an item sorts after any item
        // whose stored time is earlier.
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
        // Stored as a boxed Long, the type that getTimestamp casts back to.
        map.put("timestamp", timestamp);
    }

    @Override
    public int compareTo(IDigitest another) {
        Date date = getTimestamp();
        Date anotherDate = another.getTimestamp();
        // Orders items in ascending time. For example, an item at 1000 ms compared with one at
        // 2000 ms gives -1, and two equal times give 0.
        return date.after(anotherDate) ? 1 : date.before(anotherDate) ? -1 : 0;
    }

    @Override
    public SavedItemType getSavedItemType() {

        // This is a constant that does not depend on the row contents.
        return SavedItemType.SCREEN_CAPTURE;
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
