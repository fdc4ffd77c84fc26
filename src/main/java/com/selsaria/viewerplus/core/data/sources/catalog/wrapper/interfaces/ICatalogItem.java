/*
 * Declares read accessors for a catalog issue entry: ids, labels, release and export dates, cover
 * URLs, flags, numbering and rank. It also joins the purchase and Wrapper contracts.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

import java.util.Date;

public interface ICatalogItem extends IPurchasableItem, Wrapper {
    Long getId();

    String getIssueCode();

    String getLabel();

    Date getReleaseDate();

    boolean isFree();

    boolean hasPreview();

    String getCoverUrl();

    String getCoverSmallUrl();

    boolean isPublished();

    String getTeaser();

    boolean hasSummary();

    String getPublisherName();

    int getYear();

    Date getLatestExport();

    String getLanguage();

    String getMagazineName();

    String getMagazineId();

    int getNumber();

    int getReleaseId();

    int getReleaseRank();

    /**
     * getSku is declared again from IPurchasableItem so that catalog items expose their SKU
     * through this type too.
     */
    @Override
    String getSku();

    boolean isTest();
}
