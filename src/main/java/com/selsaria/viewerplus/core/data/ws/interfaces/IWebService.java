/*
 * Declares the downloads for catalog, issue, banner, advertising and ticket resources. Most issue
 * resources come in two overloads: one takes an OnProgressUpdateCallback and returns a
 * DownloadRunnable, the other takes an IssueDownloadService plus an IssueRunnable and returns an
 * IssueDownloadRunnable, and downloadIssueTools exists only in the second form. Most downloads
 * also have a matching void onPrepare hook that receives a header map and a parameter map.
 * getServerBaseUrl and isTestCatalogActive round out the contract.
 */
package com.selsaria.viewerplus.core.data.ws.interfaces;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.HashMap;
import java.util.Map;

public interface IWebService {
	
	/**
	 * Only this method takes request headers as an argument, and it takes them as a concrete
	 * HashMap rather than the Map used by the onPrepare hooks.
	 */
	public DownloadRunnable downloadAdvertisingDescriptor(
			HashMap<String, String> headers,
			OnProgressUpdateCallback downloadCallback);
	
	/**
	 * type, format and resolution are plain strings; Values in the parent package defines
	 * constants with matching prefixes (TYPE_, FORMAT_, RESOLUTION_), with resolutions written as
	 * dpi numbers in text.
	 */
	public DownloadRunnable downloadBanner(String type, String format,
			String resolution, String dimensions,
			String bannerIdentifier,
			OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadCatalog(String name,
			OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadIssueArticles(ICatalogItem catalogItem,
			OnProgressUpdateCallback downloadCallback);
	/**
	 * final on an interface method parameter has no effect on implementations, which may declare
	 * the parameter either way.
	 */
	public IssueDownloadRunnable downloadIssueArticles(ICatalogItem catalogItem,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	public DownloadRunnable downloadIssueCover(ICatalogItem catalogItem, String coverName,
			OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadIssueDescriptor(ICatalogItem catalogItem,
			OnProgressUpdateCallback downloadCallback);
	public IssueDownloadRunnable downloadIssueDescriptor(ICatalogItem catalogItem, 
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	public DownloadRunnable downloadIssueExtras(ICatalogItem catalogItem,
			OnProgressUpdateCallback downloadCallback);
	public IssueDownloadRunnable downloadIssueExtras(ICatalogItem catalogItem,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	public DownloadRunnable downloadIssueExtrasCommon(ICatalogItem catalogItem,
			OnProgressUpdateCallback downloadCallback);
	public IssueDownloadRunnable downloadIssueExtrasCommon(ICatalogItem catalogItem,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	/**
	 * Extras for a single page are addressed by an int page number, while the page PDF and raster
	 * downloads below take an IPage.
	 */
	public DownloadRunnable downloadIssueExtrasPage(ICatalogItem catalogItem, int pageNumber,
			OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadIssueExtrasResource(ICatalogItem catalogItem,
			String extrasResourceTempName,
			OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadIssuePagePdf(ICatalogItem catalogItem, IPage page,
			OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadIssuePageRaster(ICatalogItem catalogItem,
			IPage page, OnProgressUpdateCallback downloadCallback);
	
	/**
	 * Pages zip has both forms, whereas the page-level PDF and raster methods above have only the
	 * callback form.
	 */
	public DownloadRunnable downloadIssuePagesZip(ICatalogItem catalogItem,
			OnProgressUpdateCallback downloadCallback);
	public IssueDownloadRunnable downloadIssuePagesZip(ICatalogItem catalogItem,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	public DownloadRunnable downloadIssuePdfsSize(ICatalogItem catalogItem, OnProgressUpdateCallback downloadCallback);
	
	public DownloadRunnable downloadIssueRaster(ICatalogItem catalogItem, String resolution,
			OnProgressUpdateCallback downloadCallback);
	public IssueDownloadRunnable downloadIssueRaster(ICatalogItem catalogItem,
			String resolution,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	public DownloadRunnable downloadIssueSearchData(ICatalogItem catalogItem,
			OnProgressUpdateCallback downloadCallback);
	public IssueDownloadRunnable downloadIssueSearchData(ICatalogItem catalogItem,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	/**
	 * Tools have only the service form, so there is no overload that reports progress through an
	 * OnProgressUpdateCallback.
	 */
	public IssueDownloadRunnable downloadIssueTools(ICatalogItem catalogItem,
			IssueDownloadService downloadService,
			final IssueRunnable nextAction);
	
	/**
	 * The boxed Long lets callers pass null as the user id; what an implementation returns for
	 * null is left to it.
	 */
	public String getServerBaseUrl(Long isolatedUserId);
	
	public boolean isTestCatalogActive();
	
	/**
	 * All onPrepare hooks return void, so they can affect a request only by changing the two maps
	 * passed in, and callers must pass mutable maps for entries to be added.
	 */
	public void onPrepareDownloadAdvertisingDescriptor(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadBanner(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadCatalog(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadIssueArticles(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssueCover(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadIssueDescriptor(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssueExtras(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssueExtrasCommon(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssueExtrasPage(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadIssueExtrasResource(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssuePagePdf(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadIssuePageRaster(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssuePagesZip(
			Map<String, String> headers, Map<String, String> params);
	
	public void onPrepareDownloadIssuePdfSize(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadIssueRaster(Map<String, String> headers,
			Map<String, String> params);
	
	public void onPrepareDownloadIssueSearchData(
			Map<String, String> headers, Map<String, String> params);
	
	/**
	 * Ticket retrieval follows the callback form of the downloads and has its own
	 * onPrepareGetTicket hook below.
	 */
	public DownloadRunnable getTicket(ICatalogItem catalogItem, OnProgressUpdateCallback downloadCallback);
	
	public void onPrepareGetTicket(Map<String, String> headers,
			Map<String, String> params);
	
}
