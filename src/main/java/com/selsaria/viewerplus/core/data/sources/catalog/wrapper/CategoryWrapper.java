/*
 * Represents one node of a category tree: its values sit in a map and its children in a separate
 * list. Getters read fixed keys such as category_name and magazine_position. The third constructor
 * fills exactly those keys from its arguments, while the other two rely on the passed row already
 * using them.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryWrapper implements ICategoryItem {
	
	private Map<String, Object> row;
	/**
	 * Starts as an empty list. The second and third constructors and setChilds replace it with the
	 * given list, which may be null.
	 */
	List<ICategoryItem> childs = new ArrayList<ICategoryItem>();

	public CategoryWrapper(Map<String, Object> row) {
		this.row = row;
	}
	
	public CategoryWrapper(Map<String, Object> row, List<ICategoryItem> childs) {
		this(row);
		this.childs = childs;
	}
	
	public CategoryWrapper(long id, Long parent, String type, String categoryItem, Integer categoryPosition, String magazineId, Integer magazinePosition, List<ICategoryItem> childs) {
		row = new HashMap<>();
		row.put("id", id);
		row.put("parent", parent);
		row.put("type", type);
		row.put("category_name", categoryItem);
		row.put("category_position", categoryPosition);
		row.put("magazine_id", magazineId);
		row.put("magazine_position", magazinePosition);
		this.childs = childs;
	}

	@Override
	public Map<String, Object> unwrap() {
		return row;
	}

	@Override
	public long getId() {
		// Unboxes to long, so a row lacking id throws NullPointerException. The third constructor
		// always stores id as a Long.
		return (Long) row.get("id");
	}

	@Override
	public Long getParentId() {
		return (Long) row.get("parent");
	}

	@Override
	public String getType() {
		return (String) row.get("type");
	}

	@Override
	public String getCategoryName() {
		return (String) row.get("category_name");
	}

	@Override
	public Integer getCategoryPosition() {
		return (Integer) row.get("category_position");
	}

	@Override
	public String getMagazineId() {
		return (String) row.get("magazine_id");
	}

	@Override
	public Integer getMagazinePosition() {
		return (Integer) row.get("magazine_position");
	}

	@Override
	public List<ICategoryItem> getChilds() {
		return childs;
	}

	@Override
	public void setChilds(List<ICategoryItem> childs) {
		this.childs = childs;
	}
	
}
