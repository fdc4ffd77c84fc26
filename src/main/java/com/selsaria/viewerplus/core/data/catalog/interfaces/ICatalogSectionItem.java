/*
 * Combines ICatalogItem and ISectionItem into one type and adds an isIssue flag.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public interface ICatalogSectionItem extends ICatalogItem, ISectionItem {
    public boolean isIssue();

}
