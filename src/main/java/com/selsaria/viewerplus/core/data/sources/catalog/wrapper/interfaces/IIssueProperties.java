/*
 * Declares a named issue property with id and value, plus three constant name strings.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

public interface IIssueProperties {
    String AUTHORS_KEY = "authors";
    String VOLUME_KEY = "volume";
    String BRAND_KEY = "brand";

    Long getId();
    String getName();
    String getValue();
}
