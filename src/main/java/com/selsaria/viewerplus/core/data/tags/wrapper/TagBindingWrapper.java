/*
 * Presents a row map keyed by the tag_bindings column names as an ITagBinding. Every getter and
 * setter reads or writes that one map, and unwrap returns the same map object. Edits made through
 * the setters are therefore what TableTagBindings.getContentValues later reads.
 */
package com.selsaria.viewerplus.core.data.tags.wrapper;

import com.selsaria.viewerplus.core.data.tags.helper.TagsDBHelper.TableTagBindings;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITagBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for representing tag binding object
 * 
 * @see ITagBinding
 * 
 */
public class TagBindingWrapper implements ITagBinding {
	private Map<String, Object> map;

	/**
	 * Builds one wrapper per row, keeping each row map as it is; an empty list gives an empty
	 * list.
	 */
	public static List<ITagBinding> wrap(List<Map<String, Object>> rows) {
		List<ITagBinding> items = new ArrayList<ITagBinding>();
		for (Map<String, Object> row : rows) {
			items.add(new TagBindingWrapper(row));
		}
		return items;
	}

	public TagBindingWrapper(String tagId, String itemSyncId) {
		map = new HashMap<String, Object>();
		map.put(TableTagBindings.CN_ID, tagId);
		map.put(TableTagBindings.CN_ITEM_SYNC_ID, itemSyncId);
	}

	/**
	 * The given map is kept, not copied, so later changes to it show through the getters.
	 */
	public TagBindingWrapper(Map<String, Object> map) {
		this.map = map;
	}

	@Override
	public Map<String, Object> unwrap() {
		return this.map;
	}

	@Override
	public String getTagId() {
		return (String) map.get(TableTagBindings.CN_ID);
	}

	@Override
	public void setTagId(String id) {
		map.put(TableTagBindings.CN_ID, id);
	}
	
	@Override
	public String getItemSyncId() {
		return (String) map.get(TableTagBindings.CN_ITEM_SYNC_ID);
	}

	@Override
	public void setItemSyncId(String id) {
		map.put(TableTagBindings.CN_ITEM_SYNC_ID, id);
	}
}
