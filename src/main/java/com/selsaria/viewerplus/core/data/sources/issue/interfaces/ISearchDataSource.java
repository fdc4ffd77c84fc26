/*
 * Search support: takes a list of strings under one argument and returns matching page terms or
 * article terms, plus a single page fetched by two arguments.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;

import java.util.List;

public interface ISearchDataSource {
    IPage getPage(Object o, Object o1);
    List<IPageTerm> getPageTerms(Object o, List<String> list);
    List<IArticleTerm> getArticleTerms(Object o, List<String> list);
}
