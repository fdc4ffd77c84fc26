/*
 * Describes one catalog section: label, app and section ids, magazine ids, start-up flags and
 * string properties; Serializable.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import java.io.Serializable;
import java.util.Map;

public interface ICatalogKey extends Serializable {
    String getLabel();

    String[] getMagazineIds();

    String getAppId();

    boolean isSelectedAtStartUp();

    boolean isSingleView();

    String getSectionId();

    boolean mainItemAtStartUp();

    Map<String,String> getProperties();
}
