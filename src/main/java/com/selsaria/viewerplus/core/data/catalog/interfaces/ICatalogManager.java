/*
 * Entry point for catalog access: fetchCatalog reports through a CatalogFetchCompleteListener,
 * getCatalog returns the ICatalog, and the rest covers sku purchase checks, publisher purchase
 * data, active subscriptions and descriptor requests.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import java.util.List;
import java.util.Map;

public interface ICatalogManager {
    public void fetchCatalog(CatalogFetchCompleteListener fetchCompleteListener);

    public ICatalog getCatalog();

    public String getCurrentAppId();

    public boolean isPurchased(String sku);

    Object getPublisherPurchaseData(String issueId);

    void populatePublisherPurchases(Map<String, Object> purchasesPricing);

    List<ActiveSubscription> getActiveSubscriptions();

    void requestDescriptor(ICatalogItem issue);
}
