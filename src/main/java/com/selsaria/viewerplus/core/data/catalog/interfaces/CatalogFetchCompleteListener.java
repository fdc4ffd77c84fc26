/*
 * Callback passed to ICatalogManager.fetchCatalog, receiving an ICatalog and a DownloadResult.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

public interface CatalogFetchCompleteListener {
    public void onFetchComplete(ICatalog catalog, DownloadResult result);

}
