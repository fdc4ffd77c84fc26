/*
 * Presents a row map keyed by the tags column names as an ITag. The getters and setters all work
 * on one map, which unwrap hands out unchanged for TableTags.getContentValues. The tag id doubles
 * as its sync id. The user id is always null, and the setters for user id and timestamp do
 * nothing.
 */
package com.selsaria.viewerplus.core.data.tags.wrapper;

import com.selsaria.viewerplus.core.data.tags.helper.TagsDBHelper.TableTags;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITag;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for representing tag object
 * 
 * @see ITag
 * 
 */
public class TagWrapper implements ITag {
	private Map<String, Object> map;

	public static List<ITag> wrap(List<Map<String, Object>> rows) {
		List<ITag> items = new ArrayList<ITag>();
		for (Map<String, Object> row : rows) {
			items.add(new TagWrapper(row));
		}
		return items;
	}

	public TagWrapper(String id, String title, String color, Boolean isStatic) {
		map = new HashMap<String, Object>();
		map.put(TableTags.CN_ID, id);
		map.put(TableTags.CN_TITLE, title);
		map.put(TableTags.CN_COLOR, color);
		map.put(TableTags.CN_STATIC, isStatic);
	}

	/**
	 * The id is computed from the title and color joined together, so "Work" with "red" passes
	 * "Workred" to VPUtilities.md5, and the same title and color always give the same input.
	 */
	public TagWrapper(String title, String color, Boolean isStatic) {
		map = new HashMap<String, Object>();
		map.put(TableTags.CN_ID, VPUtilities.md5(title + color));
		map.put(TableTags.CN_TITLE, title);
		map.put(TableTags.CN_COLOR, color);
		map.put(TableTags.CN_STATIC, isStatic);
	}

	/**
	 * The given map is kept, not copied, so the wrapper and the caller share it.
	 */
	public TagWrapper(Map<String, Object> map) {
		this.map = map;
	}

	@Override
	public Map<String, Object> unwrap() {
		return this.map;
	}

	@Override
	public String getId() {
		return (String) map.get(TableTags.CN_ID);
	}

	@Override
	public void setId(String id) {
		map.put(TableTags.CN_ID, id);
	}

	@Override
	public String getTitle() {
		return (String) map.get(TableTags.CN_TITLE);
	}

	@Override
	public void setTitle(String title) {
		map.put(TableTags.CN_TITLE, title);
	}

	@Override
	public String getColor() {
		return (String) map.get(TableTags.CN_COLOR);
	}

	@Override
	public void setColor(String color) {
		map.put(TableTags.CN_COLOR, color);
	}

	@Override
	public Boolean isStatic() {
		return (Boolean) map.get(TableTags.CN_STATIC);
	}

	@Override
	public void setStatic(Boolean isStatic) {
		map.put(TableTags.CN_STATIC, isStatic);
	}

	@Override
	public int compareTo(ITag another) {
		// A tag with a null title sorts after one with a title, and titles otherwise compare with
		// case-sensitive String.compareTo, so "B" sorts before "a".
		return (getTitle() == null) ? 1 
				: (another.getTitle() == null) ? -1 
					: getTitle().compareTo(another.getTitle());
	}
	
	/**
	 * The sync id is the tag id itself, so setSynchId overwrites the id.
	 */
	@Override
	public String getSynchId() {
		return getId();
	}

	@Override
	public void setSynchId(String syncId) {
		setId(syncId);
	}

	@Override
	public String getUserId() {
		return null;
	}

	@Override
	public void setUserId(String userId) {}

	@Override
	public void setTimestamp(long timeInMillis) {}
	
	@Override
	public String toString() {
		return String.format("Tag(%s,%s,%s,%s)", getId(), getTitle(), getColor(), isStatic());
	}
}
