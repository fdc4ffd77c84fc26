/*
 * Declares a screen capture saved against an issue object, with editable title and data, sortable
 * and shown as a saved item.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

/**
 * The Comparable bound lets captures be sorted, and the wrapper does this by timestamp.
 */
public interface IScreenCapture extends ISavedItem, Comparable<IScreenCapture>, Synchronizable{

	public int getId();

	public Long getIssueId();

	public Long getObjectId();

	public Date getTimestamp();

	public Wrapper getObject(Context context);

	public String getAppId();

	public String getTitle();

	public void setTitle(String title);

	public String getData();

	public void setData(String data);

	@Override
	public SavedItemType getSavedItemType();
}
