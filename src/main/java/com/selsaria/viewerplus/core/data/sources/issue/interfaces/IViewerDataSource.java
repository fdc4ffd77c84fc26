/*
 * Viewer data: pages by one argument, areas grouped by long key, one area by two arguments, or an
 * area list by two.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;
import java.util.Map;

public interface IViewerDataSource {
    List<IPage> getPages(Object o);
    /**
     * Overloaded with the two-argument getAreas below: this one groups areas by a long key, while
     * that one returns a flat list.
     */
    Map<Long,List<IArea>> getAreas(Object o);
    IArea getArea(Object o, Object o1);
    List<IArea> getAreas(Object o, Object o1);
}
