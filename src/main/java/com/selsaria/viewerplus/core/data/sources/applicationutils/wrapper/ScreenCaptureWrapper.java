/*
 * Wraps one screen-capture record held as a string-keyed map, so it can be listed, sorted and
 * synchronized with the other saved items. Rows come in through wrap or the map constructor, and
 * new captures come through the field constructor. Each getter and setter reads or writes one map
 * key, and unwrap returns that same map for storage. The issue it belongs to is looked up in the
 * catalog when asked for, using the stored app id and issue id.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenCaptureWrapper implements IScreenCapture {

    /**
     * Backing record, keyed by "id", "issue_id", "obj_id", "app_id", "title", "data", "timestamp",
     * "synchId" and "userId"; every accessor reads or writes this one map.
     */
    private Map<String, Object> map;

    /**
     * Builds one wrapper per map, in input order; an empty list gives an empty list.
     */
    public static List<IScreenCapture> wrap(List<Map<String,Object>> maps) {
        List<IScreenCapture> notes = new ArrayList<IScreenCapture>();
        for (Map<String, Object> map : maps) {
            notes.add(new ScreenCaptureWrapper(map));
        }
        return notes;
    }

    /**
     * Stores no "id" or "timestamp", so a new capture reports id -1 and the current time until
     * those keys are set.
     */
    public ScreenCaptureWrapper(long issueId,long objId, String appId, String title, String data) {
        super();

        map = new HashMap<String, Object>();

        map.put("issue_id", issueId);
        map.put("obj_id", objId);
        map.put("app_id",appId);
        map.put("title",title);
        map.put("data",data);
    }

    /**
     * Keeps the given map rather than copying it, so setters write into the caller's map and
     * unwrap hands back that same instance.
     */
    public ScreenCaptureWrapper(Map<String, Object> map) {
        super();
        this.map = map;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public int getId() {
        // A missing "id" means the record has not been given one yet, reported as -1.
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
    public String getAppId() {
        return (String) map.get("app_id");
    }

    @Override
    public String getTitle() {
        return (String) map.get("title");
    }

    @Override
    public void setTitle(String title) {
        map.put("title",title);
    }

    @Override
    public String getData() {
        return (String) map.get("data");
    }

    @Override
    public void setData(String data) {
        map.put("data",data);
    }

    @Override
    public Wrapper getObject(Context context) {
        CatalogDataSource src = CatalogDataSource.getInstance();
        // The context argument is not used; the issue comes from the catalog singleton by app id
        // and issue id.
        return src.getIssue(getAppId(), getIssueId());
    }

    @Override
    public Date getTimestamp() {
        Date date;
        // With no stored timestamp, the time of this call is returned, so repeated calls can give
        // different values.
        if(map.get("timestamp")==null){
            date = new Date();
        }else {
            Long millis = (Long) map.get("timestamp");
            date = new Date(millis);
        }
        return date;
    }

    @Override
    public void setTimestamp(long timeInMillis) {
        map.put("timestamp",timeInMillis);
    }

    @Override
    public int compareTo(IScreenCapture another) {
        Date date1 = getTimestamp();
        Date date2 = another.getTimestamp();
        // Orders by timestamp, oldest first: a capture at 1000 ms compared with one at 2000 ms
        // gives -1, and equal times give 0.
        return date1.after(date2) ? 1:(date1.before(date2) ? -1 : 0);
    }

	@Override
	public SavedItemType getSavedItemType() {
		return SavedItemType.SCREEN_CAPTURE;
	}
	
    @Override
	public String getSynchId() {
		return (String) map.get("synchId");
	}

	@Override
	public void setSynchId(String synchId) {
		map.put("synchId",synchId);
	}
	
	@Override
	public String getUserId() {
		return (String) map.get("userId");
	}

	@Override
	public void setUserId(String userId) {
		map.put("userId",userId);
	}
}
