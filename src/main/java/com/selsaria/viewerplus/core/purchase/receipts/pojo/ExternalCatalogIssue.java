package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One issue entry of the external catalog; nothing reads its fields, so a mapper skips them all.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalCatalogIssue {

	/**
	 * The no-arg constructor lets Jackson create the entry; ignoreUnknown then drops every key.
	 */
	public ExternalCatalogIssue() {}
}
