/*
 * Holds the result of a receipt check as a bean that Jackson can serialize: an expiry flag, old
 * and original ids, SKUs and issue codes. SKUs passed in directly are lowercased when they are
 * set. getSkus merges them with SKUs found in the application catalog for each issue code.
 * toString and toJson serialize through the getters, so both of them also run that catalog lookup.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReceiptResponse {
	
	private static final Logger log = LoggerFactory.getLogger(ReceiptResponse.class);

	private boolean expired;
	private String oldId;
	private List<String> skus;
	private List<String> issueCodes;
	@JsonIgnoreProperties
	private List<String> skusFromIssueCodes;
	private String originalId;

	public ReceiptResponse() {
		
	}

	/**
	 * skus must not be null, because the loop would throw a NullPointerException. Each entry is
	 * copied in lowercase, so ["ABC.Issue1"] is stored as ["abc.issue1"].
	 */
	public ReceiptResponse(boolean expired, String oriId, List<String> skus) {
		this.expired = expired;
		this.oldId = oriId;
		List<String> tempSkus = new ArrayList<String>();
		for(String sku : skus){
			tempSkus.add(sku.toLowerCase());
		}
		this.skus = tempSkus;

	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getOldId() {
		return oldId;
	}

	public void setOldId(String oldId) {
		this.oldId = oldId;
	}

	/**
	 * Builds a new list on each call, from the stored SKUs plus the SKU of every issue code the
	 * catalog resolves for the configured app id. Issue codes with no matching issue are skipped.
	 * SKUs from issue codes are added as the catalog returns them, without lowercasing. The set
	 * drops duplicates, so a SKU given directly and also reached through an issue code appears
	 * once. The order of the result is not defined.
	 */
	public List<String> getSkus() {
		// Create an empty list to fill with skus
		List<String> toReturn = new ArrayList<String>();
		// Create a set to ensure only unique sames are returned
		Set<String> skusSet = new HashSet<String>(toReturn);
		// Add the skus we got directly from the receipt to the set if the exist
		if (skus != null)
			skusSet.addAll(skus);
		// Do the same for the skus we are getting form the issuecodes provided
		if (issueCodes != null) {
			// We must convert the issue codes to skus, so we'll need the catalog
			List<String> skusFromIssueCodes = new ArrayList<String>();
			// The app id and the catalog are read from the application singleton, so this getter
			// needs the application to be initialized.
			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
			for (String issueCode: issueCodes) {
				log.info("getIssueWithIssueCode: %s", issueCode);
				ICatalogItem issue = catalog.getIssueWithIssueCode(appId, issueCode);
				log.info("issue " + issue);
				if (issue!=null){
					skusFromIssueCodes.add(issue.getSku());
				}
			}
			skusSet.addAll(skusFromIssueCodes);
		}
		// Copies the set into a fresh list; changing the returned list does not touch the stored
		// fields.
		toReturn = new ArrayList<String>(skusSet);
		return toReturn;
	}

	/**
	 * Same rule as the constructor: null throws, and each SKU is stored lowercased.
	 */
	public void setSkus(List<String> skus) {
		List<String> tempSkus = new ArrayList<String>();
		for(String sku : skus){
			tempSkus.add(sku.toLowerCase());
		}
		this.skus = tempSkus;
	}
	
	public void setIssueCodes(List<String> issueCodes) {
		this.issueCodes = issueCodes;
	}

	public List<String> getIssueCodes() {
		return issueCodes;
	}

	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	@Override
	public String toString() {
		// Starts from Object's default text, so any Jackson failure is printed and that default is
		// returned instead.
		ObjectMapper mapper = new ObjectMapper();
		String toReturn = super.toString();
		try {
			StringWriter writer = new StringWriter();
			mapper.writeValue(writer, this);
			toReturn = writer.toString();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Unlike toString, returns null when serialization fails.
	 */
	public String toJson(){
		ObjectMapper mapper = new ObjectMapper();
		try {
			StringWriter writer = new StringWriter();
			mapper.writeValue(writer, this);
			return writer.toString();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
