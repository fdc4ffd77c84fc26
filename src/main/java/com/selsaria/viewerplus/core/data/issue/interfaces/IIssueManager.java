/*
 * Manages the current issue. It keeps a current app id, exposes the loaded IIssue and can clear
 * it. It fetches an issue for an app id and catalog item and hands the result to an
 * IssueFetchCompleteListener instead of returning it.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

public interface IIssueManager {

	String getCurrentAppId();
	
	void setCurrentAppId(String appId);
    
	IIssue getIssue();
	
	void clear(); 
	
	void fetchIssue(String selectedAppId, ICatalogItem catalogItem,IssueFetchCompleteListener listener);

	ExtraDefinition parseExtra(IExtra localExtra);
}
