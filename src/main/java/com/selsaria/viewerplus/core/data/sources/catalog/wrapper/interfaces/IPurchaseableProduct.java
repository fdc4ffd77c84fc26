/*
 * Declares a Wrapper exposing store and type strings plus two SKUs, one for the product and one
 * for the content.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IPurchaseableProduct extends Wrapper {
    String getStore();

    String getType();

    String getProductSku();

    String getContentSku();
}
