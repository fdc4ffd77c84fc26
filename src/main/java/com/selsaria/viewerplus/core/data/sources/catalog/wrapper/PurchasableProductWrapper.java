/*
 * Reads one purchaseable_product row, which pairs a content SKU with a product SKU, a store and a
 * type.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;

import java.util.Map;

public class PurchasableProductWrapper implements IPurchaseableProduct {

	/**
	 * Package-private, so classes in this package can read or replace it directly.
	 */
	Map<String, Object> row;
	
	public PurchasableProductWrapper(Map<String, Object> row) {
		this.row = row;
	}

	@Override
	public Map<String, Object> unwrap() {
		return row;
	}
	
	@Override
	public String getContentSku() {
		// Lower-cased like the other SKU getters, but unlike CatalogItemWrapper.getSku a null
		// value throws NullPointerException.
		return ((String) row.get(CatalogDBHelper.TablePurchaseableProduct.CN_CONTENT_SKU)).toLowerCase();
	}

	@Override
	public String getProductSku() {
		// Returned as stored, without lower-casing.
		return (String) row.get(CatalogDBHelper.TablePurchaseableProduct.CN_PRODUCT_SKU);
	}

	@Override
	public String getStore() {
		return (String) row.get(CatalogDBHelper.TablePurchaseableProduct.CN_STORE);
	}

	@Override
	public String getType() {
		return (String) row.get(CatalogDBHelper.TablePurchaseableProduct.CN_TYPE);
	}

}
