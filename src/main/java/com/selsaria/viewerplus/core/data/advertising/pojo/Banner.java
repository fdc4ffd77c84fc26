/*
 * Holds one banner's data: position string, duration, type, version, action, content definition
 * and view space. Getters expose these through the interface types. getPosition maps the stored
 * string to a BannerPosition on every call, and getFileName prefers the definition's file name
 * over the position.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IDefinition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;

public class Banner implements IBanner {

    String position;
    
    int duration;

    String type;

    Action action;

    int version;

    Definition definition;

    ViewSpace viewSpace;
    
    public Banner() {
        this.position = "";
        // A duration of -1 marks one that was never set; version starts at 0 and the object
        // references at null.
        this.duration = -1;
        this.type = "";
        this.action = null;
        this.version = 0;
        this.definition = null;
        this.viewSpace = null;
    }

    @Override
    public BannerPosition getPosition() {
        // A string that names no slot yields BannerPosition.UNKNOWN.
        return BannerPosition.getFromString(this.position);
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public IAction getAction() {
        return this.action;
    }

    @Override
    public IDefinition getDefinition() {
        return this.definition;
    }

    @Override
    public int getVersion() {
        return this.version;
    }
    
    @Override
    public IViewSpace getViewSpace() {
        return this.viewSpace;
    }
    
    @Override
    public String toString() {
        // definition and viewSpace are left out of this text.
        String res = "\nduration: " + this.duration + "\nposition: " + this.position + "\ntype: " + this.type + "\nversion: " + this.version + "\naction: " + this.action + "\n-----------------------------\n";
        return res;
    }
    
    @Override
    public String getFileName() {
        // Falls back to the raw position string when there is no definition or it has no file
        // name; for example, a null definition with position "interstitial" gives "interstitial".
        return definition != null && definition.getFileName()!= null ? definition.getFileName() : position;
    }

    @Override
    public int getDuration() {
        return this.duration;
    }
}
