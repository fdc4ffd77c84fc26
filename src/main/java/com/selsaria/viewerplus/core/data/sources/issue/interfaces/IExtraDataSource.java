/*
 * Extra lookup: all extras grouped in lists keyed by long, or one extra selected by three untyped
 * arguments.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.List;
import java.util.Map;

public interface IExtraDataSource {
    Map<Long,List<IExtra>> getExtras(Object o);
    IExtra getExtra(Object o, Object o1, Object o2);
}
