/*
 * Supplies one small issue cover per catalog item to the tablet horizontal cover pager, which can
 * show several covers at once. Prices are looked up by each item's SKU in a map loaded once from
 * the purchase manager. The position set through setSelectedItem decides which cover is drawn as
 * selected. Because getItemPosition always answers POSITION_NONE, a data-set change makes the
 * pager rebuild every page, re-reading the selection and the prices.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalCoverViewPagerAdapter extends PagerAdapter {
    private static final Logger log = LoggerFactory.getLogger(HorizontalCoverViewPagerAdapter.class);

    protected List<ICatalogSectionItem> items;
    protected OnCoverClickListener listener;
    protected int selected = 0;
    private ICatalogKey catalogKey;
    private Context context;

    protected Map<String, String> mPricing;

    public HorizontalCoverViewPagerAdapter(ICatalogKey catalogKey, Context context, List<ICatalogSectionItem> items, OnCoverClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.catalogKey = catalogKey;
        mPricing = VPApplication.getInstance().getPurchaseManager().getAllPrices();
        // A null price map is replaced by an empty one, so lookups in instantiateItem give a null
        // price instead of failing.
        if(mPricing == null) {
            mPricing = new HashMap<>();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        log.info("instantiateItem, position:" + position);
        IssueViewSmall itemView = instantiateNewSmallIssueView(container.getContext());

        log.debug("selected==position: " + (selected == position));
        // Position 0 is never shown as selected. Other positions are selected only when they equal
        // the stored position; for example, a stored 3 marks page 3 only.
        if(position > 0){
            itemView.setItem(position, catalogKey, items.get(position), mPricing.get(items.get(position).getSku()), listener, selected == position);
        } else {
            itemView.setItem(position, catalogKey, items.get(position), mPricing.get(items.get(position).getSku()), listener, false);
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        TypedValue tempVal = new TypedValue();
        context.getResources().getValue(R.dimen.page_width, tempVal, true);
        float pageWidth = tempVal.getFloat();
        // Portrait uses the float resource page_width, while landscape always uses 0.12 of the
        // pager width. The pager accepts touches only if the item count times this width exceeds
        // 1, so eight items in landscape (0.96) do not scroll.
        pageWidth = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? pageWidth :  0.12f;
        return pageWidth;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    protected IssueViewSmall instantiateNewSmallIssueView(Context context) {
        return new IssueViewSmall(context, R.layout.view_newsstand_issue_small_forced_portrait);
    }

    public void setSelectedItem(int position){
        this.selected = position;
    }
}
