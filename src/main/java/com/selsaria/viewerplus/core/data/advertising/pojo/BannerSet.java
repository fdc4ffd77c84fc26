/*
 * Holds a named, weighted set of banners with its platform, version, validity window, set-wide
 * action and view space. It also builds lists of such sets from a JSON file through Jackson. Times
 * are kept as strings and turned into Date objects on request, and getBanners hands out a fresh
 * list typed by the IBanner interface.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BannerSet implements IBannerSet {
    
    private String setName = "";
    /**
     * Jackson leaves these defaults in place for keys the data omits, so version and weight read
     * -1 and the times stay null.
     */
    private int version = -1;
    private int weight = -1;
    private String platform = "";
    private String startTime = null;
    private String endTime = null;
    
    private Action action = null;
    private List<Banner> banners = null;
    private ViewSpace viewSpace = null;
    
    public BannerSet() {
        
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final List<IBannerSet> parseDefaultBannerTest(Context context,File namefile) {

        ObjectMapper mapper = new ObjectMapper();

        String jsonString = null;
        try {
            jsonString = VPUtilities.inputStreamToString(new FileInputStream(namefile));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            // The anonymous TypeReference subclass keeps the generic List<BannerSet> type at
            // runtime so Jackson builds BannerSet elements; the raw List cast then lets the result
            // be returned as List<IBannerSet>.
            List<IBannerSet> b = (List) mapper.readValue(jsonString, new TypeReference<List<BannerSet>>() {
            });
        
            return b;
        
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }
    
    @Override
    public String toString() {
        // viewSpace is not part of this text.
        String res = "\nsetName: " + this.setName + "\n-----------------------------\n\nversion: " + this.version + "\n-----------------------------\n\nweight: " + this.weight + "\n-----------------------------\n\nplatform: " + this.platform + "\n-----------------------------\n\nstartTime: " + this.startTime + "\n-----------------------------\n\nendTime: " + this.endTime + "\n-----------------------------\n\naction: " + this.action + "\n-----------------------------\n\nbanners: " + this.banners;
        return res;
    }

    @Override
    public String getSetName() {
        return setName;
    }

    @Override
    public int getVersion() {
        return version;
    }
    
    /**
     * The stored string is converted on every call; an unset time is null (an open bound).
     */
    @Override
    public Date getStartTime() {
        return startTime == null ? null : VPUtilities.formatDate(startTime);
    }

    @Override
    public Date getEndTime() {
        // Same per-call conversion as the start time, applied to endTime.
        return endTime == null ? null : VPUtilities.formatDate(endTime);
    }

    @Override
    public int getWeight() {
        return this.weight;
    }

    @Override
    public IAction getAction() {
        return action;
    }
 
    @Override
    @SuppressWarnings("unchecked")
    public List<IBanner> getBanners() {
        // Copies into a new list on each call, so callers can change the result without touching
        // the set. banners must have been filled in, since copying a null list throws
        // NullPointerException.
        List<IBanner> iBanners = new ArrayList<IBanner>((List<? extends IBanner>) banners);
        return iBanners;
    }

    @Override
    public IViewSpace getViewSpace() {
        return this.viewSpace;
    }

    @Override
    public String getPlatform() {
        return this.platform;
    }
    
}
