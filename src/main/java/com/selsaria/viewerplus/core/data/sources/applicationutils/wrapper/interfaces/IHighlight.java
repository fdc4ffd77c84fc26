/*
 * Declares a highlight stored against an issue and article, with an editable data string.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IHighlight extends Wrapper, Synchronizable{
	 
	public Long getIssueId();

	public Long getArticleId();

	public String getData();

	public void setData(String data);

	public String getAppId();
}
