/*
 * Holds an on list and an off list of view space elements. merge combines this view space with a
 * second IViewSpace and returns an IViewSpace.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.List;

public interface IViewSpace {

    public abstract List<IViewSpaceElement> getOn();

    public abstract List<IViewSpaceElement> getOff();

    public abstract IViewSpace merge(IViewSpace secondPriority);

}
