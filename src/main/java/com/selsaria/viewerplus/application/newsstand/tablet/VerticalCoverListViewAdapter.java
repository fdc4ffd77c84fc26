/*
 * Array adapter that shows each section item as an IssueViewSmall and reuses the views the list
 * hands back. Each item gets its price by SKU from a map fetched once when the adapter is built.
 * The one position equal to the stored selection index is marked selected.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerticalCoverListViewAdapter extends ArrayAdapter<ICatalogSectionItem> {

	protected int selected = 0;	//set the selected issue

	protected OnCoverClickListener listener;
	protected Map<String, String> mPricing;
	private ICatalogKey catalogKey;

	public VerticalCoverListViewAdapter(ICatalogKey catalogKey, Context context, int textViewResourceId,
			List<ICatalogSectionItem> objects, final OnCoverClickListener listener) {
		super(context, textViewResourceId, objects);
		this.listener = listener;
		this.catalogKey = catalogKey;
		// The prices are a snapshot taken at construction. A null result is replaced by an empty
		// map, so lookups in getView give null (shown as the fallback tag) instead of failing.
		mPricing = VPApplication.getInstance().getPurchaseManager().getAllPrices();
		if (mPricing == null) {
			mPricing = new HashMap<String, String>();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is assumed to be an IssueViewSmall and is rebound fully by setItem,
		// including its selected flag.
		if (convertView == null) {
			convertView = instantiateNewSmallIssueView(parent.getContext());
			((IssueViewSmall) convertView)
					.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT));
		}
		((IssueViewSmall) convertView).setItem(position, catalogKey, getItem(position),
				mPricing.get(getItem(position).getSku()), listener,  selected==position);
		return convertView;

	}

	/**
	 * instantiate a small issue view object.
	 * @param context
	 * @return
	 */
	protected IssueViewSmall instantiateNewSmallIssueView(Context context) {
		return new IssueViewSmall(context);
	}

	/**
	 * set the selected item 
	 * @param position
	 */
	public void setSelectedItem(int position) {
		// Only stores the index; rows show the change on their next getView because nothing here
		// asks the list to redraw.
		selected = position;
	}
}
