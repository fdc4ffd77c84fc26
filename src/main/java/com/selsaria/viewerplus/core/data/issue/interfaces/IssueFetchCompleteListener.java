/*
 * Callback that receives the IIssue once a fetch has completed.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

public interface IssueFetchCompleteListener {

	void onFetchComplete(IIssue issue);

}
