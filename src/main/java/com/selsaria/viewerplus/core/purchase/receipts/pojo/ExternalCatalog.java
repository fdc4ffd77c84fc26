/*
 * Data holder for an external catalog, made of a list of issues and a list of subscriptions. It is
 * filled and read only through its no-argument constructor and plain accessors.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import java.util.List;

public class ExternalCatalog {
	List<ExternalCatalogIssue> issues;
	List<ExternalCatalogSubscription> subscriptions;
	
	public ExternalCatalog() {}
	
	public List<ExternalCatalogIssue> getIssues() {
		return issues;
	}
	public void setIssues(List<ExternalCatalogIssue> issues) {
		this.issues = issues;
	}
	public List<ExternalCatalogSubscription> getSubscriptions() {
		return subscriptions;
	}
	public void setSubscriptions(List<ExternalCatalogSubscription> subscriptions) {
		this.subscriptions = subscriptions;
	}
}
