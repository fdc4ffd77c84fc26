/*
 * Supplies GridIssueView cells for a grid from a list of catalog section items. It also owns the
 * cover-bitmap map that those cells read and fill. getView reuses a recycled cell when one is
 * given, otherwise creates one through instantiateIssueView, then binds the item and this adapter
 * to it.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueGridAdapter extends ArrayAdapter<ICatalogSectionItem> {

	private static final Logger log = LoggerFactory
			.getLogger(IssueGridAdapter.class);

	List<ICatalogSectionItem> items;
	/**
	 * Keyed by item id. Soft references let the garbage collector reclaim bitmaps under memory
	 * pressure, which can leave keys whose references are cleared.
	 */
	Map<Long, SoftReference<Bitmap>> cachedBmps = new HashMap<Long, SoftReference<Bitmap>>();

	public IssueGridAdapter(final Context context,
			final int textViewResourceId, List<ICatalogSectionItem> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		log.info("new instance of IssueGridAdapter");
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup) */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		log.debug("getView grid");
		GridIssueView v;
		if (convertView == null) {
			v = instantiateIssueView(parent.getContext());
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		} else {
			v = (GridIssueView) convertView;
		}
		// If a recycled cell is rebound to the same item id (for example, it held id 7 and this
		// position is id 7 again), that id's entry is dropped, so populateLayout loads the cover
		// again through the image loader.
		if (v.getItem() != null) {
			final Long imgId = v.getItem().getId();
			if (imgId.compareTo(getItem(position).getId()) == 0) {
				// same view, same id, same data
				cachedBmps.remove(imgId);
			}
		}
		// The catalog key passed is null; only the item and this adapter are supplied.
		v.setItem(null, getItem(position), this);
		return v;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ICatalogSectionItem getItem(int position) {
		// The modulo wraps positions: with 5 items, position 7 maps to item 2. With an empty list
		// it throws ArithmeticException, even though getCount is then 0.
		int realPosition = position % items.size();
		return items.get(realPosition);
	}

	public Map<Long, SoftReference<Bitmap>> getCoverCache() {
		return cachedBmps;
	}

	/**
	 * Protected so a subclass can supply its own cell; getView casts recycled views to
	 * GridIssueView, so the result must be one.
	 */
	protected GridIssueView instantiateIssueView(Context context) {
		return new GridIssueView(context);
	}
}
