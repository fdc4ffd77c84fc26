/*
 * Declares a saved item tied to an issue, page, object and area, carrying editable report and
 * result strings, sortable and synchronizable.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

/**
 * Being Comparable lets lists of these be sorted, and ISavedItem lets them be shown alongside
 * other saved item types.
 */
public interface IDigitest extends ISavedItem, Comparable<IDigitest>, Synchronizable{

	public int getId();
	
	public Long getIssueId();

	public Long getPageId();

	public Long getObjectId();
	
	public Long getAreaId();

	public String getReport();

	public void setReport(String report);

	public String getResult();

	public void setResult(String result);

	public Date getTimestamp();

	public Wrapper getObject(Context context);

	public String getAppId();

	@Override
	public SavedItemType getSavedItemType();
}
