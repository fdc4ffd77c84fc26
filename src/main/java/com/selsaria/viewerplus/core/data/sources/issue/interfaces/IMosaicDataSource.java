/*
 * Returns a page list from one untyped argument and an extra list from two; ISliderDataSouce
 * declares both with identical signatures.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

public interface IMosaicDataSource {
    List<IPage> getPages(Object o);
    List<IExtra> getExtras(Object o, Object o1);
}
