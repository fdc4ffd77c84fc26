/*
 * Reads one magazine row through IMagazine. Every getter casts its column to String and returns
 * null when the column is absent, so none of them unboxes.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagazineWrapper implements IMagazine {

	private Map<String, Object> map;

	public MagazineWrapper(Map<String, Object> row) {
		map = row;
	}

	/**
	 * Makes one wrapper per row, in list order.
	 */
	public static List<IMagazine> wrap(List<Map<String, Object>> items) {
		List<IMagazine> wrappedResult = new ArrayList<IMagazine>();
		for (Map<String, Object> row : items) {
			wrappedResult.add(new MagazineWrapper(row));
		}
		return wrappedResult;
	}

	@Override
	public String getId() {
		// Magazine ids are Strings, matching CatalogItemWrapper.getMagazineId, while issue ids are
		// Longs.
		return (String) map.get(CatalogDBHelper.TableMagazine.CN_ID);
	}

	@Override
	public String getPublisherId() {
		return (String) map.get(CatalogDBHelper.TableMagazine.CN_PUBLISHER_ID);
	}

	@Override
	public String getName() {
		return (String) map.get(CatalogDBHelper.TableMagazine.CN_NAME);
	}

	@Override
	public String getReleasePeriod() {
		return (String) map.get(CatalogDBHelper.TableMagazine.CN_RELEASE_PERIOD);
	}

	@Override
	public String getSharingUrl() {
		return (String) map.get(CatalogDBHelper.TableMagazine.CN_SHARING_URL);
	}

}
