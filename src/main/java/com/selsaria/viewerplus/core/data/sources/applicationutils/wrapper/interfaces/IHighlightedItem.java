/*
 * Declares an item drawn or marked on an issue object, typed as page or article, with a way to
 * resolve that object.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IHighlightedItem extends Wrapper, Synchronizable{
	public Long getIssueId();

	public Long getObjectId();

	public HighlightType getType();

	/**
	 * Needs a context to load the object the highlight belongs to.
	 */
	public Wrapper getObject(Context context);

	public String getAppId();
}
