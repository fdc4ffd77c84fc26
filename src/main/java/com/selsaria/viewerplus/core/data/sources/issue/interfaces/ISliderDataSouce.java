/*
 * Slider data: extras by two untyped arguments, sections and pages by one; getSections(Object) and
 * getPages(Object) match signatures in ISummaryDataSource and IMosaicDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.List;

public interface ISliderDataSouce {
    List<IExtra> getExtras(Object o, Object o1);
    List<ISection> getSections(Object o);
    List<IPage> getPages(Object o);
}
