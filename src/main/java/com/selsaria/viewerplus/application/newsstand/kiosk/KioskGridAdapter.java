/*
 * Shows catalog section items in a grid as KioskIssueView cells, reusing recycled cell views. It
 * also holds one cover-bitmap map, keyed by item id, that the cells read and fill while binding;
 * getItem wraps positions past the end back round the list.
 */
package com.selsaria.viewerplus.application.newsstand.kiosk;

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

public class KioskGridAdapter extends ArrayAdapter<ICatalogSectionItem> {

	private final static Logger log = LoggerFactory.getLogger(KioskGridAdapter.class);

	List<ICatalogSectionItem> items;
	
    /**
     * Covers keyed by catalog item id. Soft references let the runtime reclaim bitmaps under
     * memory pressure, after which the cell loads the cover again.
     */
    Map<Long, SoftReference<Bitmap>> cachedBmps = new HashMap<Long, SoftReference<Bitmap>>();

	
    public KioskGridAdapter(Context context,
                            int textViewResourceId,
                            List<ICatalogSectionItem> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    	log.info("new instance of KioskGridAdapter");

    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
    	log.debug("getView grid");
    	KioskIssueView item;
        if ( convertView == null ) {
            item = instantiateIssueView(parent.getContext());
            item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
        	// Recycled views are cast back, so every view this grid returns must have come from
        	// this adapter.
        	item = (KioskIssueView) convertView;
        }
        if (item.getItem() != null) {
        	Long imgId = item.getItem().getId();
        	// When a recycled cell is rebound to the same item id, its cached cover is dropped, so
        	// the bind below loads the cover again instead of reusing the cached bitmap.
        	if(imgId.compareTo(getItem(position).getId()) == 0) {
        		cachedBmps.remove(imgId);
        	}
        }
        // No catalog key is given; the adapter is passed so the cell can reach the cover cache.
        item.setItem(null, getItem(position), this);
        return item;
    }

    @Override
	public int getCount() {
    	return items.size();
	}
    
    @Override
    public ICatalogSectionItem getItem(int position) {
    	final int size = items.size();
    	// With 5 items, position 7 returns item 2. An empty list makes the modulo throw
    	// ArithmeticException.
    	position = position % size;
    	return items.get(position);
    }

    public Map<Long, SoftReference<Bitmap>> getCoverCache() {
    	return cachedBmps;
    }
    
    protected KioskIssueView instantiateIssueView(Context context) {
    	return new KioskIssueView(context);
    }
}
