/*
 * Supplies the pages of the smartphone cover pager in one of two modes chosen by the catalog key.
 * In single view there is one MainIssueView per item; otherwise there is one FourCoversContainer
 * per group of four items. getCount and instantiateItem use the same grouping, so page p holds
 * items 4p to 4p+3, and getCatalogItem turns indexes past the end into nulls that the container
 * hides. Each page view is added to the container and returned as its own key, which destroyItem
 * and isViewFromObject rely on.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

public class SmartphoneCoverViewPagerAdapter extends PagerAdapter {
    private static final Logger log = LoggerFactory.getLogger(SmartphoneCoverViewPagerAdapter.class);

    /** parameter mode */
    public static final String MODE_ICON = "icon";
    /** parameter mode */
    public static final String MODE_ISSUE = "issue";

    private List<ICatalogSectionItem> items;
    private OnCoverClickListener listener;
    private ICatalogKey catalogKey;

    public SmartphoneCoverViewPagerAdapter(Context context, List<ICatalogSectionItem> items, OnCoverClickListener listener, ICatalogKey catalogKey) {
        this.items = items;
        this.listener = listener;
        this.catalogKey = catalogKey;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        log.info("instantiateItem, position:" + position);
        LinearLayout layout;
        if(catalogKey.isSingleView()) {
            MainIssueView view = instantiateMainIssueItem(container.getContext());
            layout = view;
            view.setItem(catalogKey, items.get(position));
            container.addView(layout);
        } else {
            // Page p covers items 4p to 4p+3. For example, page 2 asks for indexes 8, 9, 10 and
            // 11, and with nine items only index 8 is non-null.
            int fst = position * 4;
            int snd = position * 4 + 1;
            int trd = position * 4 + 2;
            int fth = position * 4 + 3;

            log.info("Position " + position + " - fst:" + fst + " snd:" + snd + " trd:" + trd + " fth:" + fth);
            ICatalogSectionItem first = getCatalogItem(fst);
            ICatalogSectionItem second = getCatalogItem(snd);
            ICatalogSectionItem third = getCatalogItem(trd);
            ICatalogSectionItem fourth = getCatalogItem(fth);

            FourCoversContainer fcContainer = new FourCoversContainer(container.getContext());
            // No prices are passed in this mode, so every slot gets a null price.
            fcContainer.setItems(catalogKey, fst, snd, trd, fth, first, second, third, fourth, null, null, null, null, listener);
            container.addView(fcContainer);
            layout = fcContainer;
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if(items != null) {
            if (catalogKey.isSingleView()) {
                return items.size();
            } else {
                if(items.size() == 0) {
                    return 0;
                }
                if(items.size() == 1) {
                    return 1;
                } else {
                    // Rounds up to whole pages: 9 items gives 2.25 against 2, and the remainder
                    // adds a page, so 3 pages; 8 items gives exactly 2.
                    float itemsDividedByFour = items.size() / 4f;
                    int itemsDividedByFourRounded = items.size() / 4;
                    int result = (itemsDividedByFour - itemsDividedByFourRounded > 0) ? 1 : 0;
                    return (itemsDividedByFourRounded+result);
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the page view itself.
        return view == object;
    }

    protected MainIssueView instantiateMainIssueItem(Context context) {
        return new MainIssueView(context);
    }

    /**
     * Returns null for a null or empty list and for any index outside 0 to size-1, so callers can
     * ask for slots past the end of the list.
     */
    public ICatalogSectionItem getCatalogItem(int pos) {
        return (items != null && items.size() > 0 && pos < items.size() && pos >= 0) ? items.get(pos) : null;
    }

}
