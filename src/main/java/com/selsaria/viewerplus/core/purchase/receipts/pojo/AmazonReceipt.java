package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * An Amazon purchase as the purchases server reads it; its JSON is the receiptData of a
 * SendReceipt. startMs and endMs are epoch milliseconds as strings, null for an issue (and endMs
 * null for a running subscription).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonReceipt {

	private String itemType;
	private String startMs;
	private String endMs;
	private String sku;
	private String purchaseToken;
	private String userId;

	/**
	 * The no-arg constructor lets Jackson create the object when reading this JSON.
	 */
	public AmazonReceipt() {
	}

	/**
	 * Pass startMs and endMs as epoch-millisecond strings, or null as described above.
	 */
	public AmazonReceipt(String itemType, String startMs, String endMs, String sku,
			String purchaseToken, String userId) {
		this.itemType = itemType;
		this.startMs = startMs;
		this.endMs = endMs;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.userId = userId;
	}

	public String getItemType() {
		return itemType;
	}

	public String getStartMs() {
		return startMs;
	}

	public String getEndMs() {
		return endMs;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Returns null when serialisation fails.
	 */
	public String toJson() {
		try {
			// Serialises through the getters, so the six keys carry the field names and null
			// fields are written as null.
			return new ObjectMapper().writeValueAsString(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
