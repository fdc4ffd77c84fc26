/*
 * Declares the catalog's read operations. Most take an appId that picks which app's catalog is
 * queried. Results come back either as wrapper interfaces from the wrapper package or as raw
 * column-name-to-value row maps. getIssueIds is the only method without an appId.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.util.List;
import java.util.Map;

public interface ICatalogDataSource {
	
	public List<ISubscription> getSubscriptions(String appId, String skuFilter);
	
	/**
	 * The key is typed Object, so callers may pass any value; how it is matched is left to the
	 * implementation.
	 */
	public ICatalogItem getIssueWithSku(String appId, Object sKu);
	
	public ICatalogItem getIssue(String appId, Object skuOrCode);

	public List<Map<String, Object>> getIssueProperties(String appId, Long issueId);
	
	public IIssueReaderProperties getIssueReaderProperties(String appId, Long id);

	public List<ICatalogItem> getIssues(String appId);
	
	public List<ICatalogItem> getIssues(String appId, String[] skus);
	
	public List<ICatalogItem> getIssuesWhereProperty(String appId, String property, String livePass);

	public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);

	public List<String> getIssueLanguages(String appId);

	public Map<String, List<ICatalogItem>> getMagazineMappedIssues(
			String appId);
	
	public Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId);

	public List<ICategoryItem> getCategoryTree(String appId, String language);
	
	public List<IMagazine> getMagazines(String appId);
	
	public List<Long> getIssueIds();
	
	/**
	 * Each entry maps an issue id to that issue's property names and values, the same shape
	 * IssuePropertiesWrapper.toMapProperties builds from rows.
	 */
	public Map<Long, Map<String, String>> getAllIssuesProperties(String appId); 
	
	public ICatalogItem getIssueWithIssueCode(String appId, String issueCode);
}
