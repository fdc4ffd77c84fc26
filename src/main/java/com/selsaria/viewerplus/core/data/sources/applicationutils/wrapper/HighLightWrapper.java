/*
 * Wraps a row map as an article highlight and presents it through both highlight interfaces. The
 * row holds article id, issue id, app id and a data string, and unwrap returns that same map, so
 * setters change the caller's row. The object id is the article id, and getObject uses the
 * IssueDataSource singleton to fetch that article within the issue. Highlights built from fields
 * carry no synch id or user id until those setters are called.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighLightWrapper implements IHighlight, IHighlightedItem {

    /**
     * Wraps each row in order, and each wrapper keeps its row by reference.
     */
    public static List<IHighlight> wrap(List<Map<String, Object>> rows) {
        List<IHighlight> notes = new ArrayList<IHighlight>();
        for (Map<String, Object> row : rows)
            notes.add(new HighLightWrapper(row));
        return notes;

    }

    /**
     * The row map is shared with whoever built or unwrapped the wrapper.
     */
    private Map<String, Object> row;

    /**
     * Only these four keys are set, so getSynchId and getUserId return null for a new highlight.
     */
    public HighLightWrapper(long articleId, long issueId, String appId, String data) {
        this.row = new HashMap<>();
        this.row.put("article_id", articleId);
        this.row.put("issue_id", issueId);
        this.row.put("app_id", appId);
        this.row.put("data", data);
    }

    public HighLightWrapper(Map<String, Object> row) {
        // The row is used as given, not copied.
        this.row = row;
    }

    @Override
    public Map<String, Object> unwrap() {
        return row;
    }

    @Override
    public Long getArticleId() {
        return (Long) row.get("article_id");
    }

    @Override
    public Long getIssueId() {
        return (Long) row.get("issue_id");
    }

    @Override
    public String getAppId() {
        return (String) row.get("app_id");
    }

    /**
     * A highlight marks text of an article, so its object id is the article id.
     */
    @Override
    public HighlightType getType() {
        return HighlightType.ARTICLE;
    }

    @Override
    public Long getObjectId() {
        // Delegating keeps the object id and the article id from ever diverging.
        return getArticleId();
    }

    @Override
    public Wrapper getObject(Context context) {
        // The article is looked up by issue id and article id on the shared IssueDataSource
        // instance.
        return IssueDataSource.getInstance().getArticle(getIssueId(), getArticleId());
    }

    @Override
    public String getData() {
        // Returns null when the data key is missing or holds null, and otherwise the stored
        // string.
        return row.get("data") != null ? (String) row.get("data") : null;
    }

    @Override
    public void setData(String data) {
        // Replaces any earlier data value in the shared row.
        row.put("data", data);
    }

    @Override
    public String getSynchId() {
        return (String) row.get("synchId");
    }

    @Override
    public void setSynchId(String id) {
        row.put("synchId", id);

    }

    @Override
    public String getUserId() {
        return (String) row.get("userId");
    }

    @Override
    public void setUserId(String id) {
        row.put("userId", id);
    }

    @Override
    public void setTimestamp(long l) {
    }

}
