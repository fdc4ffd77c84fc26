/*
 * Holds an on list and an off list of view space elements and combines two such objects with
 * merge. Lists bound from data sit in on and off. The getters copy them once into the
 * interface-typed iOn and iOff and cache those copies, which the two-argument constructor sets
 * directly.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

import java.util.ArrayList;
import java.util.List;

public class ViewSpace implements IViewSpace {

    private List<ViewSpaceElement> on = null;
    private List<ViewSpaceElement> off = null;
    private List<IViewSpaceElement> iOn = null;
    private List<IViewSpaceElement> iOff = null;
    
    public ViewSpace() {
        
    }
    
    /**
     * Stores the given lists as they are; merge passes lists it has just built, so the result owns
     * them.
     */
    public ViewSpace(List<IViewSpaceElement> on, List<IViewSpaceElement> off) {
        this.iOn = on;
        this.iOff = off;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<IViewSpaceElement> getOn() {
        // An absent on list returns null, while an absent off list returns an empty list. So merge
        // skips the on list of either side that has none.
        if(iOn == null)
        {
            if(this.on == null)
            {
                return null;
            }
            iOn = new ArrayList<IViewSpaceElement>((List<? extends IViewSpaceElement>) this.on);
        }
        return this.iOn;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IViewSpaceElement> getOff() {
        if(iOff == null)
        {
            if(this.off == null)
            {
                // A new empty list is made on each call and not cached, so adding to it does not
                // change this view space.
                return (List<IViewSpaceElement>) (List<?>) new ArrayList<ViewSpaceElement>();
            }
            iOff = new ArrayList<IViewSpaceElement>((List<? extends IViewSpaceElement>) this.off);
        }
        return this.iOff;
    }

    @Override
    public IViewSpace merge(IViewSpace viewspace) {
        // Concatenates this side's lists before the other's: this with on [A] off [] and other
        // with on null off [B] give on [A], off [B]. Elements on both sides appear twice. The
        // result has non-null iOn and iOff, so its getOn returns an empty list rather than null
        // even when neither side had an on list.
        IViewSpace ret = this;
        if(viewspace == null)
        {
            return ret;
        }
        else
        {
            List<IViewSpaceElement> _iOn = new ArrayList<IViewSpaceElement>();
            List<IViewSpaceElement> _iOff = new ArrayList<IViewSpaceElement>(); 
            if(this.getOn() != null) _iOn.addAll(this.getOn());
            if(viewspace.getOn() != null) _iOn.addAll(viewspace.getOn());
            _iOff.addAll(this.getOff());
            _iOff.addAll(viewspace.getOff());
            
            ret = new ViewSpace(_iOn, _iOff);
            return ret;
        }
    }
    
    @Override
    public String toString() {
        String ret = "<on:" + this.getOn() + ">" + "<off:" + this.getOff() + ">";
        return ret;
    }
}
