/*
 * Declares read-only accessors for a magazine's id, name, publisher id, release period and sharing
 * URL.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

public interface IMagazine {
    String getId();

    String getSharingUrl();

    String getReleasePeriod();

    String getName();

    String getPublisherId();
}
