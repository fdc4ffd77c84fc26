package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;
import java.util.Map;

/**
 * Stores pages and articles the user has saved into the binder, keyed by issue.
 */
public interface IBinderDataSource {

    /**
     * Page is saved into binder
     *
     * @return page saved successfully
     */
    public boolean savePage(Object id, IPage page);

    /**
     * Article is saved into binder
     *
     * @return article saved successfully
     */
    public boolean saveArticle(Object id, IArticle article);


    /**
     * Page is deleted from binder
     *
     * @return page deleted successfully
     */
    public boolean deletePage(IPage page);

    /**
     * Article is deleted from binder
     *
     * @return article deleted successfully
     */
    public boolean deleteArticle(IArticle article);

    /**
     * Returns binded pages for issue identified by {@param issueId}
     *
     * @return list of binded pages
     */
    public List<IPage> getBindedPages(Object issueId);


	/**
	 * Returns binded articles for issue identified by {@param issueId}
	 * 
	 * @return list of binded articles
	 */
	public List<IArticle> getBindedArticles(Object issueId);
	
	/**
	 * Returns binded articles for issue identified by {@param issueId}
	 * @param issueId must be a List<Sting> with articlesIds, or List<Long> with pageId
	 * @return HashMap binded articles
	 */
	public Map<Long, Boolean> areArticlesBinded(Object issueId);
	
	/**
	 * Returns binded pages for issue identified by {@param issueId}
	 * @param issueId must be a List<Sting> with pageIds, or List<Long> with pageId
	 * @return HashMap binded pages
	 */
	public Map<Long, Boolean> arePagesBinded(Object issueId);
	
    /**
     * Returns object-information of binded issues
     *
     * @return list of binded issues
     */
    public List<ICatalogItem> getBindedIssues();

    /**
     * Checks if Page bind for {@param pageId} exists
     *
     * @return true if page bind exists
     */
    public boolean isPageBinded(Object pageId);

    /**
     * Checks if Article bind for {@param articleId} exists
     *
     * @return true if article bind exists
     */
    public boolean isArticleBinded(Object articleId);

}
