/*
 * Declares a bookmark record: the issue and object it marks, when it was made, its kind and a data
 * string, plus the sync fields.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface IBookmark extends Wrapper, Synchronizable{

	public int getId();
	
	public Long getIssueId();

	public Long getObjectId();

	public Date getTimestamp();

	/**
	 * Resolves the marked object, so callers must supply a context.
	 */
	public Wrapper getObject(Context context);

	public String getAppId();

	public BookmarkType getType();

	public String getData();
}
