/*
 * Declares a purchasable subscription: name, a duration given as a number plus a unit string,
 * active flag, store, magazine and app name.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

public interface ISubscription extends IPurchasableItem {
    String getName();

    int getDuration();

    String getDurationUnit();

    @Override
    String getSku();

    boolean isActive();

    String getStore();

    String getMagazine();

    String getAppName();
}
