package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * One purchase receipt as sent to the purchases server; a list of them is the POST body. It is
 * also kept as JSON in the pending receipts preferences until the server has accepted it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendReceipt {

	/** The store's receipt, as the store returned it (Amazon: an AmazonReceipt as JSON). */
	private String receiptData;
	/** A Values.ReceiptType value: 1 for an issue, 100 for a subscription. */
	private int receiptType;
	private String signature;
	/**
	 * The amount in currency units, 0 when the price was not known.
	 */
	private float price;
	private String currencyCode;
	/** The store product id ("group.item" for Samsung), or null. */
	private String productId;

	/**
	 * Needed by fromJson to create the object before the setters fill it.
	 */
	public SendReceipt() {
	}

	public SendReceipt(String receiptData, int receiptType, String signature, float price,
			String currencyCode, String productId) {
		this.receiptData = receiptData;
		this.receiptType = receiptType;
		this.signature = signature;
		this.price = price;
		this.currencyCode = currencyCode;
		this.productId = productId;
	}

	public String getReceiptData() {
		return receiptData;
	}

	public void setReceiptData(String receiptData) {
		this.receiptData = receiptData;
	}

	public int getReceiptType() {
		return receiptType;
	}

	public void setReceiptType(int receiptType) {
		this.receiptType = receiptType;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Returns null when serialisation fails.
	 */
	public String toJson() {
		try {
			// Writes every getter as a key named after its field, which is what fromJson reads
			// back through the setters.
			return new ObjectMapper().writeValueAsString(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads what toJson writes; returns null for null or unreadable JSON.
	 */
	public static SendReceipt fromJson(String json) {
		// Null stands for no stored receipt and is returned as is, without reaching the mapper.
		if (json == null) {
			return null;
		}
		try {
			// Thanks to ignoreUnknown, stored JSON with extra keys still reads.
			return new ObjectMapper().readValue(json, SendReceipt.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
