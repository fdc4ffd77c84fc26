/*
 * Reads one issue_reader_properties row: the issue id, two direction values, and page counts for
 * landscape and portrait. The int getters unbox Integer values, so a missing or null column throws
 * NullPointerException. A value of another numeric type, such as Long, throws ClassCastException.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IssueReaderPropertiesWrapper implements IIssueReaderProperties {

	private Map<String, Object> map;

	public IssueReaderPropertiesWrapper(Map<String, Object> row) {
		map = row;
	}

	/**
	 * Builds one wrapper per row, in order; each wrapper refers to its row map rather than copying
	 * it.
	 */
	public static List<IIssueReaderProperties> wrap(
			List<Map<String, Object>> items) {
		List<IIssueReaderProperties> wrappedResult = new ArrayList<IIssueReaderProperties>();
		for (Map<String, Object> row : items) {
			wrappedResult.add(new IssueReaderPropertiesWrapper(row));
		}
		return wrappedResult;
	}

	@Override
	public Long getIssueId() {
		return ((Long) map
				.get(CatalogDBHelper.TableIssueReaderProperties.CN_ISSUE_ID));
	}

	@Override
	public int getHDirection() {
		return ((Integer) map
				.get(CatalogDBHelper.TableIssueReaderProperties.CN_H_DIRECTION));
	}

	@Override
	public int getVDirection() {
		return ((Integer) map
				.get(CatalogDBHelper.TableIssueReaderProperties.CN_V_DIRECTION));
	}

	@Override
	public int getNumPagesLandscape() {
		return ((Integer) map.get(CatalogDBHelper.TableIssueReaderProperties.CN_LANDSCAPE_PAGES));
	}

	@Override
	public int getNumPagesPortrait() {
		return ((Integer) map.get(CatalogDBHelper.TableIssueReaderProperties.CN_PORTRAIT_PAGES));
	}

}
