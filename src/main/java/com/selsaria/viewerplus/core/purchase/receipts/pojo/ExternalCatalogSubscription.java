/*
 * Bean holding one subscription's SKU, filled through a setter.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

public class ExternalCatalogSubscription {
	
	String sku;
	
	public ExternalCatalogSubscription() {}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}
}
