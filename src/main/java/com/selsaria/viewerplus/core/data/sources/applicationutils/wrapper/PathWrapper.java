/*
 * Wraps a row map as a freehand path drawn on a page, holding stroke thickness, color, alpha, a
 * sequence number and the points. Points are kept in the map as one serialized string. addPoint
 * appends to that string and getPoints parses it back into PointF objects on each call. unwrap
 * returns the same map, so appended points and setter writes reach the caller's row. The object is
 * the page, fetched through the IssueDataSource singleton, and getPointsHash and toString use an
 * md5 of the raw points string.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathWrapper implements IPath {

    /**
     * Builds one PathWrapper per row in the input order, sharing each row map.
     */
    public static List<IPath> wrap(List<Map<String, Object>> rows) {
        List<IPath> paths = new ArrayList<IPath>();
        for (Map<String, Object> row : rows)
            paths.add(new PathWrapper(row));
        return paths;
    }

    private Map<String, Object> map;

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    public PathWrapper(Map<String, Object> row) {
        this.map = row;
    }

    /**
     * The points list is serialized at once, so the map holds only the string form. No id is set,
     * so getId returns -1.
     */
    public PathWrapper(String appId, int seq, Long issueId, Long pageId, float thickness, int color, int alpha, ArrayList<PointF> points) {
        map = new HashMap<>();
        map.put("app_id", appId);
        map.put("sequence_number", seq);
        map.put("issue_id", issueId);
        map.put("page_id", pageId);
        map.put("thickness", thickness);
        map.put("color", color);
        map.put("alpha", alpha);
        map.put("points", serializePoints(points));
    }

    @Override
    public Integer getId() {
        // Autoboxing turns the -1 fallback into an Integer when the row has no id.
        return map.get("id") == null ? -1 : (Integer) map.get("id");
    }

    @Override
    public int getSequenceNumber() {
        // Unboxing a missing sequence_number, color, alpha or thickness value throws
        // NullPointerException.
        return (Integer) map.get("sequence_number");
    }

    @Override
    public Long getIssueId() {
        return (Long) map.get("issue_id");
    }

    @Override
    public String getAppId() {
        return (String) map.get("app_id");
    }

    @Override
    public Long getPageId() {
        return (Long) map.get("page_id");
    }

    @Override
    public float getThickness() {
        return (Float) map.get("thickness");
    }

    @Override
    public int getColor() {
        return (Integer) map.get("color");
    }

    @Override
    public int getAlpha() {
        return (Integer) map.get("alpha");
    }

    @Override
    public void addPoint(PointF point) {
        String pointsString = (String) map.get("points");
        // Appends in the same "x,y," format. For example, "1.0,2.0," plus the point (3,4) becomes
        // "1.0,2.0,3.0,4.0,".
        pointsString = pointsString + point.x + "," + point.y + ",";
        map.put("points", pointsString);
    }

    @Override
    public ArrayList<PointF> getPoints() {
        String pointsString = (String) map.get("points");
        return deserializePoints(pointsString);
    }

    // Points are stored as a flat "x,y," sequence, each value followed by a comma.
    public String serializePoints(ArrayList<PointF> points) {
        // Starting from an empty string, a list of zero points serializes to "", and the single
        // point (1.5,2) serializes to "1.5,2.0,".
        String pointsString = "";
        for (PointF point : points) {
            pointsString += point.x + "," + point.y + ",";
        }
        // Logs at verbose level with an empty tag.
        Log.v("", "serializePoints: " + pointsString);
        return pointsString;
    }

    public ArrayList<PointF> deserializePoints(String points) {
        Log.v("", "deserializePoints: " + points);

        ArrayList<PointF> pointsArray = new ArrayList<PointF>();
        // split drops the trailing empty token left by the final comma, so "1.0,2.0,3.0,4.0,"
        // yields four tokens and two points.
        String[] array = points.split(",");
        PointF p = null;
        // An even index starts a new point with y set to 0, and the following odd index fills in y
        // and adds the point, so an unpaired trailing x is never added.
        for (int i = 0, n = array.length; i < n; i++)
            if (i % 2 == 0)
                p = new PointF(Float.parseFloat(array[i]), 0);
            else {
                p.y = Float.parseFloat(array[i]);
                pointsArray.add(p);
            }
        return pointsArray;
    }

    @Override
    public HighlightType getType() {
        // A path belongs to a page, so its object id is the page id.
        return HighlightType.PAGE;
    }

    @Override
    public Long getObjectId() {
        return getPageId();
    }

    @Override
    public Wrapper getObject(Context context) {
        IssueDataSource src = IssueDataSource.getInstance();
        // The page is looked up by issue id and page id.
        return src.getPage(getIssueId(), getPageId());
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
    public String getPointsHash() {
        // The hash covers only the serialized points, so two paths with identical point strings
        // hash the same whatever their other fields are.
        return VPUtilities.md5((String) map.get("points"));
    }

    @Override
    public String toString() {
        // Shows the hash instead of the full point string, which can grow long.
        return "PathWrapper(" + getId() + ", seq=" + getSequenceNumber() + ", points(md5)=" + VPUtilities.md5((String) map.get("points")) + ")";
    }

    @Override
    public String getUserId() {
        return (String) map.get("userId");
    }

    @Override
    public void setUserId(String id) {
        map.put("userId", id);

    }

    @Override
    public void setTimestamp(long timeInMillis) {
    }

}
