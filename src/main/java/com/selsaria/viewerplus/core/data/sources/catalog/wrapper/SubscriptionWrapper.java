/*
 * Reads one subscription row through ISubscription and fills in defaults for two optional columns:
 * a missing active value counts as active, and a missing store as all. Its purchasable item and
 * receipt types are fixed to SUBSCRIPTION regardless of the row.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubscriptionWrapper implements ISubscription {
	
	/**
	 * Store identifiers; in this class only the first is used, as the fallback for getStore.
	 */
	public static final String SUBSCRIPTION_STORE_ALL = "all";
    public static final String SUBSCRIPTION_STORE_AMAZON = "amazon";
	public static final String SUBSCRIPTION_STORE_PLAY = "play";
    public static final String SUBSCRIPTION_STORE_KOBO = "kobo";
    public static final String SUBSCRIPTION_STORE_SAMSUNG = "samsung";
	
	private Map<String, Object> map;

	public SubscriptionWrapper(Map<String, Object> row) {
		map = row;
	}
	
	public static List<ISubscription> wrap(List<Map<String, Object>> items) {
		List<ISubscription> wrappedResult = new ArrayList<ISubscription>();
		for (Map<String, Object> row : items) {
			wrappedResult.add(new SubscriptionWrapper(row));						
		}
		return wrappedResult;		
	}

	@Override
	public String getSku() {		
		// Lower-cased to match the form the other SKU getters return. A missing SKU throws
		// NullPointerException.
		return (((String) map.get(CatalogDBHelper.TableSubscription.CN_SKU)).toLowerCase());
	}

	@Override
	public String getAppName() {
		return ((String) map.get(CatalogDBHelper.TableSubscription.CN_APP_NAME));
	}

	@Override
	public int getDuration() {
		// Unboxes an Integer, so a missing duration throws NullPointerException.
		return ((Integer) map.get(CatalogDBHelper.TableSubscription.CN_DURATION));
	}

	@Override
	public String getDurationUnit() {
		return ((String) map.get(CatalogDBHelper.TableSubscription.CN_DURATION_UNIT));
	}

	@Override
	public String getMagazine() {
		return ((String) map.get(CatalogDBHelper.TableSubscription.CN_MAGAZINE));
	}
	
	@Override
	public String getName() {
		return ((String) map.get(CatalogDBHelper.TableSubscription.CN_NAME));
	}

	@Override
	public boolean isActive() {
		// Null reads as active: no active key gives true, and a stored false gives false.
		return (map.get(CatalogDBHelper.TableSubscription.CN_IS_ACTIVE) == null ? true : (Boolean) map.get(CatalogDBHelper.TableSubscription.CN_IS_ACTIVE));
	}

	@Override
	public String getStore() {
		// A missing store becomes "all"; any stored text is returned unchanged.
		return ((String) map.get(CatalogDBHelper.TableSubscription.CN_STORE)) == null ? SUBSCRIPTION_STORE_ALL : (String) map.get(CatalogDBHelper.TableSubscription.CN_STORE);
	}

	@Override
	public PurchasableItemType getPurchasableItemType() {
		return PurchasableItemType.SUBSCRIPTION;
	}

	@Override
	public Values.ReceiptType getReceiptType() {
		return Values.ReceiptType.SUBSCRIPTION;
	}



}
