/*
 * Supplies an action bar label and a list of catalog keys for a newsstand fragment.
 */
package com.selsaria.viewerplus.core;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;

import java.util.List;

public interface FragmentNewsstandConfigurator {
	
	public String getActionBarLabel();
		
	public List<ICatalogKey> injectCatalogKeys();
	
}
