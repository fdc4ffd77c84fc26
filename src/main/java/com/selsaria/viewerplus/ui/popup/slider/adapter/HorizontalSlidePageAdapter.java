/*
 * Pager adapter showing a page list as spreads: item 0 holds only the first page, on the right,
 * and item n holds page 2n-1 on the left and page 2n on the right. It remembers one selected item
 * and which of its two sides are selected, reapplies that when the item's view is re-created, and
 * on a new selection unselects every other attached item view. Every item uses the same fixed
 * width fraction.
 */
package com.selsaria.viewerplus.ui.popup.slider.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.popup.slider.views.SliderDoublePageView;

import java.util.List;

public class HorizontalSlidePageAdapter extends PagerAdapter {

    private static final Logger log = LoggerFactory.getLogger(HorizontalSlidePageAdapter.class);

    private List<IPage> pages;
    private float pageWidth;

    private int selected = -1;
    boolean leftPageSelection = false;
    boolean rightPageSelection = false;

    public HorizontalSlidePageAdapter(List<IPage> pages, float pageWidth) {
        this.pages = pages;
        this.pageWidth = pageWidth;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        log.info("instantiateItem, position: " + position);

        /* Each item shows a pair of pages: left and right. */

        SliderDoublePageView sliderPageView = new SliderDoublePageView(container.getContext());
        sliderPageView.setPage(getLeftPage(position), getRightPage(position), position);

        // Restores the stored selection for views re-created after scrolling out and back.
        if (position == selected)
            sliderPageView.setSelected(leftPageSelection, rightPageSelection);

        sliderPageView.setOnPageSelectedListener(new SliderDoublePageView.OnPageSelectedListener() {
            @Override
            public void onPageSelected(boolean pl, boolean pr) {
                selected = position;
                leftPageSelection = pl;
                rightPageSelection = pr;

                unselectOthers(container);
            }
        });

        /* We then add the View to the ViewPager. */container.addView(sliderPageView);

        return sliderPageView;
    }

    private void unselectOthers(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Casts every child, so the container must hold only views this adapter added.
            SliderDoublePageView v = (SliderDoublePageView) container.getChildAt(i);
            if (v.getPosition() != selected)
                v.unselect();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        log.info("destroyItem, position: " + position);

        container.removeView((View) object);
    }

    /**
     * Example: 5 pages give 5/2+1 = 3 items, namely [-,0], [1,2], [3,4]; 6 pages give 4 items, the
     * last being [5,-] with no right page.
     */
    public int getCount() {
        /* This method should return a count of how many total views this adapter maps. */

        return pages != null?pages.size() / 2 + 1 : 0;
    }

    public List<IPage> getPages() {
        return pages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // Returned for every position, so the ViewPager sizes all items to the same fraction of
        // its width.
        return pageWidth;
    }

    public IPage getLeftPage(int position) {
        // Item 0 has no left page, so the first page stands alone on the right.
        if (position == 0) {
            log.debug("returning null for left page");
            return null;
        }
        else {
            log.debug("returning left page at position " + (position * 2 - 1));
            return pages.get(position * 2 - 1);
        }
    }

    public IPage getRightPage(int position) {
        // Index 2n runs past the end only for the last item when the page count is even, leaving
        // that spread with no right page.
        if (position * 2 >= pages.size()) {
            log.debug("returning null for right page");
            return null;
        }
        else {
            log.debug("returning right page at position " + (position * 2));
            return pages.get(position * 2);
        }
    }
}
