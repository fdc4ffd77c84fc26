/*
 * Plain holder for the values that select a catalog: a label, app id, section id, magazine ids,
 * three startup and view flags, and a property map. Every value is set once in the constructor and
 * returned unchanged by its getter. toString returns the label alone.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.Map;

/**
 * Simple ICatalogKey implementation
 */
public class CatalogKey implements ICatalogKey {

	private String label;

	private String appId;

	private String sectionId;

	private String[] magazineIds;

	private boolean isSingle;

	private boolean selectedAtStartUp;

	private boolean mainItemAtStartUp;

	private Map<String, String> mProperties;

	/**
	 * The magazine id array and the properties map are stored as given, without a copy. Their
	 * getters hand back those same objects, so a caller that changes them changes this key.
	 */
	public CatalogKey(String label, String appId, String sectionId, String[] magazineIds, boolean isSingle,
					  boolean selectedAtStartUp, boolean mainItemAtStartUp, Map<String, String> properties) {
		super();
		this.label = label;
		this.appId = appId;
		this.sectionId = sectionId;
		this.magazineIds = magazineIds;
		this.isSingle = isSingle;
		this.selectedAtStartUp = selectedAtStartUp;
		this.mainItemAtStartUp = mainItemAtStartUp;
		mProperties = properties;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getSectionId() {
		return sectionId;
	}

	@Override
	public boolean isSingleView() {
		return isSingle;
	}

	@Override
	public String[] getMagazineIds() {
		return magazineIds;
	}

	@Override
	public boolean isSelectedAtStartUp() {
		return selectedAtStartUp;
	}

	@Override
    public boolean mainItemAtStartUp() { return mainItemAtStartUp; }

	@Override
	public String toString() {
		return label;
	}

	@Override
	public Map<String, String> getProperties() {
		return mProperties;
	}
}
