/*
 * Declares the fields every synchronized record carries: a sync id, a user id and a settable
 * timestamp.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

public interface  Synchronizable {
	 
	public String getSynchId();

	public void setSynchId(String synchId);
	
	public String getUserId(); 
	
	public void setUserId(String userId); 
	
	// Timestamp in milliseconds
	public void setTimestamp(long timeInMillis); 
	
}
