package com.selsaria.viewerplus.core.data.tags.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * Interface of object representing binding between tag and item
 * 
 */
public interface ITagBinding extends Wrapper {
	/**
	 * @return tag id
	 */
	public String getTagId();
	/**
	 * @return bound item sync id
	 */
	public String getItemSyncId();
	
	/**
	 * @param id tag id
	 */
	public void setTagId(String id);
	/**
	 * @param itemSyncId bound item sync id
	 */
	public void setItemSyncId(String itemSyncId);
}
