/*
 * Summary data: sections by one argument, and articles and pages by two. getPages here takes two
 * arguments, so it overloads rather than merges with the one-argument getPages.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.List;

public interface ISummaryDataSource {
    List<ISection> getSections(Object o);
    List<IArticle> getArticles(Object o, Object o1);
    List<IPage> getPages(Object o, Object o1);
}
