/*
 * Presents one issue row, held as a column-name-to-value map, through the ICatalogItem interface.
 * Getters look values up by the TableIssue column names and cast them, so each value must already
 * have the exact Java type cast to: Long for id, Integer for year, number and the release fields,
 * Boolean for flags, Date for the two dates. A missing or null value makes the primitive getters
 * throw NullPointerException, and a wrong type throws ClassCastException. Cover URLs are not
 * stored in the row but built on each call from the application's web service and configuration.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Routes;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CatalogItemWrapper implements ICatalogItem {
	
	/**
	 * This is the caller's map itself, not a copy, so later changes to it, or through unwrap, show
	 * up in every getter.
	 */
	private Map<String, Object> map;

	public CatalogItemWrapper(Map<String, Object> row) {
		map = row;
	}
	
	/**
	 * Makes one wrapper per row, in list order; an empty list gives an empty list.
	 */
	public static List<ICatalogItem> wrap(List<Map<String, Object>> items) {
		List<ICatalogItem> wrappedResult = new ArrayList<ICatalogItem>();
		for (Map<String, Object> row : items) {
			wrappedResult.add(new CatalogItemWrapper(row));						
		}
		return wrappedResult;		
	}
	
	@Override
	public Long getId() {
		return ((Long) map.get(CatalogDBHelper.TableIssue.CN_ID));
	}

	@Override
	public String getIssueCode() {
		return ((String) map.get(CatalogDBHelper.TableIssue.CN_ISSUE_CODE));
	}

	@Override
	public String getMagazineId() {
		return ((String) map.get(CatalogDBHelper.TableIssue.CN_MAGAZINE_ID));
	}

	@Override
	public int getYear() {
		return ((Integer) map.get(CatalogDBHelper.TableIssue.CN_YEAR));
	}

	@Override
	public int getNumber() {
		return ((Integer) map.get(CatalogDBHelper.TableIssue.CN_NUMBER));
	}

	@Override
	public String getLabel() {
		return ((String) map.get(CatalogDBHelper.TableIssue.CN_LABEL));
	}

	@Override
	public String getTeaser() {
		return ((String) map.get(CatalogDBHelper.TableIssue.CN_TEASER));
	}

	@Override
	public String getSku() {
        // Lower-cases the stored value, so "AB12" comes back as "ab12". A missing SKU stays null
        // instead of throwing.
        String sku = (((String) map.get(CatalogDBHelper.TableIssue.CN_SKU)));
        if(sku != null) {
            sku = sku.toLowerCase();
        }
		return sku;
	}

	@Override
	public String getLanguage() {
		return ((String) map.get(CatalogDBHelper.TableIssue.CN_LANGUAGE));
	}

	@Override
	public boolean isPublished() {
		return ((Boolean) map.get(CatalogDBHelper.TableIssue.CN_PUBLISHED));
	}

	@Override
	public boolean isTest() {
		return ((Boolean) map.get(CatalogDBHelper.TableIssue.CN_TEST));
	}

	@Override
	public boolean isFree() {
		return ((Boolean) map.get(CatalogDBHelper.TableIssue.CN_FREE));
	}

	@Override
	public boolean hasSummary() {
		return ((Boolean) map.get(CatalogDBHelper.TableIssue.CN_HAS_SUMMARY));
	}

	@Override
	public boolean hasPreview() {
		return ((Boolean) map.get(CatalogDBHelper.TableIssue.CN_HAS_PREVIEW));
	}

	@Override
	public Date getReleaseDate() {
		return ((Date) map.get(CatalogDBHelper.TableIssue.CN_RELEASE_DATE));
	}

	@Override
	public Date getLatestExport() {
		return ((Date) map.get(CatalogDBHelper.TableIssue.CN_LATEST_EXPORT));
	}

	@Override
	public String getMagazineName() {
		// This key is outside TableIssue, so the result is null unless whatever built the row
		// added a magazine_name entry.
		return ((String) map.get("magazine_name"));
	}

	@Override
	public String getPublisherName() {
		return ((String) map.get("publisher_name"));
	}

	@Override
	public String getCoverUrl() {
		VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
		IWebService ws = VPApplication.getInstance().getWebservice();
		
		// The base URL is requested per issue id, then the cover route is appended with no
		// separator added here.
		String baseUrl = ws.getServerBaseUrl(getId());
		return baseUrl + Routes.getIssueCoverRoute(getIssueCode(), "75", Routes.getDefaultParams(conf.getCatalogPlatform()));
	}

    @Override
    public String getCoverSmallUrl() {
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        IWebService ws = VPApplication.getInstance().getWebservice();

        String baseUrl = ws.getServerBaseUrl(getId());
        // Same as getCoverUrl except for the second route argument, "30" instead of "75".
        return baseUrl + Routes.getIssueCoverRoute(getIssueCode(), "30", Routes.getDefaultParams(conf.getCatalogPlatform()));
    }

    @Override
	public PurchasableItemType getPurchasableItemType() {
		// Fixed for every issue, independent of the row; subscriptions report SUBSCRIPTION
		// instead.
		return PurchasableItemType.NOT_CONSUMABLE;
	}
	
	@Override
	public Map<String, Object> unwrap() {
		return map;
	}
	
	@Override
	public int getReleaseId() {
		// Unlike the Long id, release id and rank are cast to Integer.
		return (Integer) map.get(CatalogDBHelper.TableIssue.CN_RELEASE_ID);
	}

    @Override
    public int getReleaseRank() {
        return (Integer) map.get(CatalogDBHelper.TableIssue.CN_RELEASE_RANK);
    }

    @Override
	public Values.ReceiptType getReceiptType() {
		return Values.ReceiptType.ISSUE;
	}
	
}
