/*
 * A pager adapter that, when circular, repeats the item list LOOPS times and starts in the middle
 * so the user can swipe either way, mapping each virtual position back with modulo. Each view is
 * tagged with its virtual position, which lets onPageScrolled find the current and next covers and
 * shrink one from 1.0 toward 0.8 while growing the other. A tap on the centered cover runs the
 * subclass action; a tap on another cover scrolls to it. Page width is derived from the carousel
 * width that VPCarousel records while measuring.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

import java.util.List;

public abstract class VPCarouselAdapter<T> extends PagerAdapter implements
		ViewPager.OnPageChangeListener {
	private static Logger log = LoggerFactory.getLogger(
			VPCarouselAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	public static final int LOOPS = 1000;
	public static final float BIG_SCALE = 1.0f;
	public static final float SMALL_SCALE = 0.8f;
	public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

	private boolean mIsCircular = true;

	List<T> items;
	Context context;
	private VPCarouselItemView<T> current;
	private VPCarouselItemView<T> next;
	private float scale;
	private VPCarousel carousel;

	public VPCarouselAdapter(Context context, VPCarousel carousel, List<T> items) {
		this.items = items;
		this.context = context;
		this.carousel = carousel;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		if (position == getFirstPage()) {
			scale = BIG_SCALE;
		} else {
			scale = SMALL_SCALE;
		}
		log.debug("instantiate item - position:" + position);
		// The list must not be empty, since an int modulo by zero throws; with 5 items, virtual
		// position 2503 maps to item 3.
		final int realPosition = position % items.size();
		VPCarouselItemView<T> itemView = getNewItemView(container.getContext());
		itemView.setItem(items.get(realPosition), scale);
		// getCoverView looks views up by this tag, so it must be the virtual position, not the
		// list index.
		itemView.setTag(position);
		
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {				
				log.debug("onClick item " + realPosition + " - " + position);
				VPCarouselItemView<T> item = (VPCarouselItemView<T>) view;
				// Before scrolling, every child is set to the small scale; the cast assumes all
				// carousel children are VPCarouselItemView.
				if (position == carousel.getCurrentItem()) {
					onCarouselItemViewAction(item, realPosition);
				} else {
					carousel.setCurrentItem(position, true);
					for (int i = 0; i < carousel.getChildCount(); i++) {
						((VPCarouselItemView<T>) carousel.getChildAt(i)).setScaleBoth(SMALL_SCALE);
					}					
				}
		
			}
		});

		container.addView(itemView);
		return itemView;
	}

	public void setCircular(final boolean isCircular) {
		mIsCircular = isCircular;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position,
			final Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(final Object object) {
		// Returning POSITION_NONE makes every notifyDataSetChanged, such as the one VPCarousel
		// sends on a width change, recreate all pages.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mIsCircular ? items.size() * LOOPS : items.size();
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// At offset 0.5 both covers sit at 0.9; at offset 1 the next cover reaches 1.0 and the
		// current one 0.8.
		if (positionOffset >= 0 && positionOffset <= 1) {
			current = getCoverView(position);
			next = getCoverView(position + 1);
			if (current != null) {
				current.setScaleBoth(BIG_SCALE - DIFF_SCALE * positionOffset);
				current.invalidate();
			}
			if (next != null) {
				next.setScaleBoth(SMALL_SCALE + DIFF_SCALE * positionOffset);
				next.invalidate();
			}
		}
	}

	@Override
	public void onPageSelected(final int position) {
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public float getPageWidth(final int position) {
		float pageWidth;
		if (carousel.isMeasured()) {
			// Number of whole covers that fit into the carousel width
			pageWidth = 1.0f / (carousel.getmWidth() / carousel
					.getContext().getResources()
					.getDimensionPixelSize(R.dimen.carousel_cover_width));
			log.debug("pageWidth pixel size: "
					+ carousel.getContext().getResources()
							.getDimensionPixelSize(R.dimen.carousel_cover_width));

			if (pageWidth >= 1) {
				pageWidth = 0.6f;
			}

			log.debug("measured - pageWidth:" + pageWidth + " carousel Width:"
					+ carousel.getmWidth());
		} else {
			pageWidth = 0.2f;
		}
		return pageWidth;
	}

	public int getFirstPage() {
		// With 5 items this is 2500; because size * 500 is a multiple of size, the first page
		// always maps to item 0.
		return mIsCircular ? (items.size() * LOOPS) / 2 : 0;
	}

	public T getItem(int position) {
		int realPosition = position % items.size();
		return items.get(realPosition);
	}

	private VPCarouselItemView<T> getCoverView(int position) {
		return (VPCarouselItemView<T>) carousel.findViewWithTag(position);
	}

	protected abstract VPCarouselItemView<T> getNewItemView(Context context);

	// realPosition is the position of the item inside the list
	protected abstract void onCarouselItemViewAction(
			VPCarouselItemView<T> itemView, int realPosition);

}
