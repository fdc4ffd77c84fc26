/*
 * Reads one issue_properties row, an issue id with a name and a value. It offers two ways to
 * convert query results: a list of wrappers or a single name-to-value map.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssuePropertiesWrapper implements IIssueProperties {
	
	private Map<String, Object> map;

	public IssuePropertiesWrapper(Map<String, Object> row) {
		map = row;
	}
	
	public static List<IIssueProperties> wrap(List<Map<String, Object>> items) {
		List<IIssueProperties> wrappedResult = new ArrayList<IIssueProperties>();
		for (Map<String, Object> row : items) {
			wrappedResult.add(new IssuePropertiesWrapper(row));						
		}
		return wrappedResult;		
	}
	
	/**
	 * Later rows overwrite earlier ones with the same name: rows (size, A) then (size, B) give
	 * {size=B}. An empty list gives an empty map.
	 */
	public static Map<String,String> toMapProperties(List<Map<String, Object>> items) {
		Map<String, String> wrappedResult = new HashMap<String, String>();
		IssuePropertiesWrapper properties;
		for (Map<String, Object> row : items) {
			properties = new IssuePropertiesWrapper(row);
			wrappedResult.put(properties.getName(), properties.getValue());						
		}
		return wrappedResult;		
	}

	
	@Override
	public Long getId() {
		// Returns the issue the property belongs to, not an id of the property row.
		return ((Long) map.get(CatalogDBHelper.TableDescription.CN_ISSUE_ID));
	}

	@Override
	public String getName() {
		return (String) map.get(CatalogDBHelper.TableDescription.CN_NAME);
	}

	@Override
	public String getValue() {
		return (String) map.get(CatalogDBHelper.TableDescription.CN_VALUE);
	}

}
