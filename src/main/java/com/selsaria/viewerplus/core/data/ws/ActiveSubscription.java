package com.selsaria.viewerplus.core.data.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the getActiveSubscriptions reply: the subscription sku, the store it was bought in
 * ("play", "amazon", "samsung", "itunes" or "all") and its end date in epoch milliseconds, 0 when
 * it has no end. Fields the reply adds are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveSubscription {

	private String sku;
	private String store;
	/**
	 * 0 means no end, which is also what a reply without endDate yields.
	 */
	private long endDate;

	/**
	 * The no-arg constructor and setters let Jackson bind the reply.
	 */
	public ActiveSubscription() {
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	@Override
	public String toString() {
		return "ActiveSubscription [sku=" + sku + ", store=" + store + ", endDate=" + endDate + "]";
	}
}
