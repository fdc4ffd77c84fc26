/*
 * Loads the items of one catalog section, drops issues whose catalog properties do not match those
 * on the key, and shows the rest through VerticalCoverListViewAdapter with one index marked
 * selected. init must be called after construction. It resolves the app id, fetches and filters
 * the items, builds the adapter, and adds a 30dp blank header once. It then sets the adapter and
 * hands the initially selected issue to the listener through setFirstItem.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VerticalCoverListView extends ListView {

	private static final Logger log = LoggerFactory.getLogger(VerticalCoverListView.class);

	/**
	 * Index into the filtered list. It is given to the adapter for highlighting and used by
	 * setFirstItem.
	 */
	protected int selectedItem = 0;	//set the selected issue
	private Context context;

	public VerticalCoverListView(Context context) {
		super(context);
		this.context = context;
	}

	public VerticalCoverListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public VerticalCoverListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void init(final OnCoverClickListener listener, final ICatalogKey catalogKey, int selectedItem) {
		this.selectedItem = selectedItem;
		// A key without an app id falls back to the catalog manager's current app.
		String appId = catalogKey.getAppId() == null ? VPApplication.getInstance().getCatalogManager().getCurrentAppId() : catalogKey.getAppId();
		List<ICatalogSectionItem> itemsRaw = VPApplication.getInstance().getCatalogManager().getCatalog()
				.getIssues(appId, catalogKey.getSectionId());

		List<ICatalogSectionItem> items = new ArrayList<ICatalogSectionItem>();
		// Non-issue items are always kept. An issue is kept only if every key property exists with
		// an equal value in that issue's catalog properties. Example: key {lang=fr} against issue
		// {lang=en} drops the issue. A null or empty key map keeps all issues.
		for (ICatalogSectionItem item : itemsRaw) {
			boolean breaked = false;
			if (item.isIssue() && catalogKey.getProperties() != null) {
				// test if properties match
				for (String key : catalogKey.getProperties().keySet()) {
					// Properties are looked up with the same app id fallback as the list above.
					Map<String, String> properties = VPApplication.getInstance().getCatalogManager().getCatalog().getProperties(appId, item.getId());
					if (!(properties.containsKey(key) && properties.get(key).equals(catalogKey.getProperties().get(key)))) {
						breaked = true;
						break;
					}
				}
			}
			if (breaked && item.isIssue()) continue;

			items.add(item);
		}

		VerticalCoverListViewAdapter adapter = instantiateNewVerticalCoverViewAdapter(catalogKey, items, listener);
		adapter.setSelectedItem(selectedItem);

		// The check stops repeated init calls from stacking more spacer headers.
		if (getHeaderViewsCount() == 0) {
			View view = new View(context);
			view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, VPUtilities.dpToPx(context, 30))); 
			addHeaderView(view);
		}

		setAdapter(adapter);
		setDivider(null);

		//select the initial item and notify the listener
		setFirstItem(items, listener);
	}

	/**
	 * set the first issue item, select it and notify the listener.
	 */
	protected void setFirstItem(List<ICatalogSectionItem> items, final OnCoverClickListener listener) {
		log.debug("setFirstItem ...");
		// Nothing happens when the list is empty, when the index is out of range, or when the item
		// at that index is not an issue.
		if (items != null && items.size() > 0 && items.size() > selectedItem ) {
			if (items.get(selectedItem).isIssue()) {
				setSelection(selectedItem);
				// The listener receives no view and no price here, unlike a real cover tap.
				listener.onCoverClick(selectedItem, null, items.get(selectedItem), null);
			}
		}
	}

	/**
	 * instantiate a vertical cover list view adapter.
	 * @param catalogKey
	 * @param objects
	 * @param listener
	 * @return
	 */
	protected VerticalCoverListViewAdapter instantiateNewVerticalCoverViewAdapter(ICatalogKey catalogKey, List<ICatalogSectionItem> objects, final OnCoverClickListener listener) {
		// A newly created TextView has no id, so View.NO_ID is passed on. getView creates its own
		// views and does not inflate from this id.
		return new VerticalCoverListViewAdapter(catalogKey, context, new TextView(context).getId(), objects, listener);
	}
}
