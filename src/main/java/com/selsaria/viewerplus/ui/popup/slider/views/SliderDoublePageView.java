/*
 * Renders one slider cell holding up to two issue pages side by side, each with a raster
 * thumbnail, page label, bookmark marker and small icons for the kinds of extras on that page.
 * setPage() fills both halves from the issue and file managers, decoding a fresh bitmap per side
 * and recycling the previous one; a null page leaves its half hidden. Tapping a page image
 * broadcasts a go-to-page request, scrolls the parent ViewPager to the item holding that page and
 * marks the selection through setSelected(), which notifies an optional OnPageSelectedListener.
 * unselect() clears the highlight without that notification.
 */
package com.selsaria.viewerplus.ui.popup.slider.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

public class SliderDoublePageView extends LinearLayout {

	private final static Logger log = LoggerFactory
			.getLogger(SliderDoublePageView.class);

	/**
	 * Typed null used to detach an ImageView from its bitmap before that bitmap is recycled.
	 */
	private static final Bitmap BITMAP_NULL = null;
	/**
	 * Size argument passed to the file manager when locating each page's raster file.
	 */
	private static final String RASTER_SIZE = "30";

	/**
	 * Current app id read in init() and sent with every go-to-page broadcast.
	 */
	String appId;

	/**
	 * Bitmaps currently shown by the two image views; each half recycles its own before decoding a
	 * replacement or when its page is cleared.
	 */
	private Bitmap leftRaster;
	private Bitmap rightRaster;

	private ImageView leftPageImageView;
	private ImageView rightPageImageView;
	private TextView leftPageNumber;
	private TextView rightPageNumber;
	private ImageView leftBookmark;
	private ImageView rightBookmark;

	private LinearLayout leftExtraThumbnailContainer;
	private LinearLayout rightExtraThumbnailContainer;

	private OnPageSelectedListener onPageSelectedListener;

	private IPage rightPage;
	private IPage leftPage;
	/**
	 * Selection state after the null-page check in setSelected, so a side without a page is never
	 * marked selected.
	 */
	private boolean leftPageSelection = false;
	private boolean rightPageSelection = false;

	/**
	 * Index supplied by the caller of setPage; it is only stored and returned by getPosition.
	 */
	private int position;

	public SliderDoublePageView(Context context) {
		super(context);
		// Inflates the two-page layout into this view so init() can find the child views by id.
		this.inflate(context, R.layout.popup_slider_double_page, this);
		init();
	}

	public SliderDoublePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflate(context, R.layout.popup_slider_double_page, this);
		init();
	}

	public void setOnPageSelectedListener(
			OnPageSelectedListener onPageSelectedListener) {
		this.onPageSelectedListener = onPageSelectedListener;
	}

	public OnPageSelectedListener getOnPageSelectedListener() {
		return onPageSelectedListener;
	}

	private void init() {		
		// Every child view is looked up once here, and later methods assume the layout provides
		// each of these ids.
		appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();
		leftPageImageView = (ImageView) this
				.findViewById(R.id.mosaic_left_page);
		rightPageImageView = (ImageView) this
				.findViewById(R.id.mosaic_right_page);
		leftBookmark = (ImageView) this
				.findViewById(R.id.mosaic_left_page_bookmark);
		rightBookmark = (ImageView) this
				.findViewById(R.id.mosaic_right_page_bookmark);
		leftExtraThumbnailContainer = (LinearLayout) this
				.findViewById(R.id.slider_extra_thumbnail_container_left);
		rightExtraThumbnailContainer = (LinearLayout) this
				.findViewById(R.id.slider_extra_thumbnail_container_right);

		// The click reads leftPage, so it relies on setPage having given this side a non-null
		// page.
		leftPageImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GotoPageReceiver.sendBroadcast(view.getContext(), appId,
						leftPage.getIssueId(), leftPage.getId(),
						leftPage.getPosition());
				// Two pages share one pager item: positions 4 and 5 both give item 2 by integer
				// division. The cast requires this view's direct parent to be a ViewPager.
				int item = leftPage.getPosition() / 2;
				((ViewPager) SliderDoublePageView.this.getParent())
						.setCurrentItem(item, true);
				// Orientation value 1 is Configuration.ORIENTATION_PORTRAIT; in portrait only the
				// tapped side is highlighted, otherwise both halves are selected together.
				if(SliderDoublePageView.this.getResources().getConfiguration().orientation == 1) {
					setSelected(true, false);					
				}else{
					setSelected(true, true);
				}
				
			}
		});

		rightPageImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GotoPageReceiver.sendBroadcast(view.getContext(), appId,
						rightPage.getIssueId(), rightPage.getId(),
						rightPage.getPosition());
				int item = rightPage.getPosition() / 2;
				((ViewPager) SliderDoublePageView.this.getParent())
						.setCurrentItem(item, true);
				// Mirrors the left handler: in portrait only the right side is selected, in
				// landscape both.
				if(SliderDoublePageView.this.getResources().getConfiguration().orientation == 1) {
					setSelected(false, true);
				}else{
					setSelected(true, true);
				}
			}
		});

		leftPageNumber = (TextView) this
				.findViewById(R.id.mosaic_left_page_number);
		rightPageNumber = (TextView) this
				.findViewById(R.id.mosaic_right_page_number);

	}

	/**
	 * Called whenever the cell is rebound; each side is either loaded from its page or hidden, and
	 * any bitmap left from the previous binding is released.
	 */
	public void setPage(IPage leftPage, IPage rightPage, int position) {
		this.position = position;

		this.leftPage = leftPage;
		this.rightPage = rightPage;

		if (this.leftPage != null) {

			log.debug("set left page");

			// Bookmark lookup by the page's issue id and page id; a null result hides the marker
			// below.
			IBookmark bookmark = VPApplication.getInstance()
					.getIssueManager().getIssue()
					.getBookmarkForPageId(leftPage.getIssueId(), leftPage.getId());

			// The image view drops its reference before recycle(), because drawing a recycled
			// bitmap throws.
			if (leftRaster != null) {
				leftPageImageView.setImageBitmap(BITMAP_NULL);
				leftRaster.recycle();
				leftRaster = null;
			}

			// decodeFile returns null when the raster can't be decoded, and the image view is then
			// simply given no bitmap; the log line shows which happened.
			leftRaster = BitmapFactory.decodeFile(VPApplication.getInstance()
					.getFileManager()
					.getIssuePageRaster(leftPage.getIssueId(), RASTER_SIZE, leftPage.getPosition())
					.getAbsolutePath());
			log.info("set bitmap left " + leftRaster);

			leftPageImageView.setVisibility(View.VISIBLE);
			leftPageImageView.setImageBitmap(leftRaster);

			List<IExtra> extras = VPApplication.getInstance()
					.getIssueManager().getIssue()
					.getExtrasForPageId(leftPage.getIssueId(), leftPage.getId());
			// Adds one icon per distinct extra type found on this page.
			addExtraThumbnail(extras, leftExtraThumbnailContainer);

			if (bookmark != null) {
				leftBookmark.setVisibility(View.VISIBLE);
			} else {
				leftBookmark.setVisibility(View.GONE);
			}

			leftPageNumber.setVisibility(View.VISIBLE);
			leftPageNumber.setText("" + leftPage.getLabel());
		} else {
			// A missing left page hides the image and number but keeps their space (INVISIBLE),
			// while the bookmark marker leaves the layout (GONE).
			leftPageImageView.setVisibility(View.INVISIBLE);
			leftPageNumber.setVisibility(View.INVISIBLE);
			leftBookmark.setVisibility(View.GONE);

			if (leftRaster != null) {
				leftPageImageView.setImageBitmap(BITMAP_NULL);
				leftRaster.recycle();
				leftRaster = null;
			}
		}

		// Same steps as the left half, using the right-hand views and rightRaster.
		if (rightPage != null) {

			log.debug("set right page");

			IBookmark bookmark = VPApplication.getInstance()
					.getIssueManager().getIssue()
					.getBookmarkForPageId(rightPage.getIssueId(), rightPage.getId());

			if (rightRaster != null) {
				rightPageImageView.setImageBitmap(BITMAP_NULL);
				rightRaster.recycle();
				rightRaster = null;
			}

			rightRaster = BitmapFactory.decodeFile(VPApplication.getInstance()
					.getFileManager()
					.getIssuePageRaster(rightPage.getIssueId(), RASTER_SIZE, rightPage.getPosition())
					.getAbsolutePath());
			log.info("set bitmap right " + rightRaster);

			rightPageImageView.setVisibility(View.VISIBLE);
			rightPageImageView.setImageBitmap(rightRaster);

			List<IExtra> extras = VPApplication.getInstance()
					.getIssueManager().getIssue()
					.getExtrasForPageId(rightPage.getIssueId(), rightPage.getId());
			addExtraThumbnail(extras, rightExtraThumbnailContainer);

			if (bookmark != null) {
				rightBookmark.setVisibility(View.VISIBLE);
			} else {
				rightBookmark.setVisibility(View.GONE);
			}

			rightPageNumber.setVisibility(View.VISIBLE);
			rightPageNumber.setText("" + rightPage.getLabel());
		} else {
			// Here the right bookmark is made INVISIBLE, so unlike the left half it still takes up
			// its space.
			rightPageImageView.setVisibility(View.INVISIBLE);
			rightPageNumber.setVisibility(View.INVISIBLE);
			rightBookmark.setVisibility(View.INVISIBLE);

			if (rightRaster != null) {
				rightPageImageView.setImageBitmap(BITMAP_NULL);
				rightRaster.recycle();
				rightRaster = null;
			}
		}
	}

	public IPage getLeftPage() {
		return leftPage;
	}

	public IPage getRightPage() {
		return rightPage;
	}

	public void setSelected(boolean leftSelection, boolean rightSelection) {

		// A requested selection on a side with no page is dropped: setSelected(true, true) with
		// rightPage null highlights only the left side.
		leftPageSelection = leftSelection && leftPage != null;
		rightPageSelection = rightSelection && rightPage != null;

		// The listener receives the arguments as passed, before the null-page check above.
		if (this.onPageSelectedListener != null) {
			this.onPageSelectedListener.onPageSelected(leftSelection,
					rightSelection);
		}

		// A selected side shows its selection overlay and a bold number; an unselected side hides
		// the overlay (GONE) and resets the number to normal weight.
		if (leftPageSelection) {
			findViewById(R.id.mosaic_left_page_selection).setVisibility(
					View.VISIBLE);
			leftPageNumber.setTypeface(null, Typeface.BOLD);
			
		} else {
			findViewById(R.id.mosaic_left_page_selection).setVisibility(
					View.GONE);
			leftPageNumber.setTypeface(null, Typeface.NORMAL);
		}

		if (rightPageSelection) {
			findViewById(R.id.mosaic_right_page_selection).setVisibility(
					View.VISIBLE);
			rightPageNumber.setTypeface(null, Typeface.BOLD);
		} else {
			findViewById(R.id.mosaic_right_page_selection).setVisibility(
					View.GONE);
			rightPageNumber.setTypeface(null, Typeface.NORMAL);
		}

	}

	public void unselect() {
		// Clears the selection without notifying the listener
		leftPageSelection = false;
		rightPageSelection = false;

		// With both flags just cleared, only the else branches run: both overlays are hidden and
		// both numbers return to normal weight.
		if (leftPageSelection) {
			findViewById(R.id.mosaic_left_page_selection).setVisibility(
					View.VISIBLE);
			leftPageNumber.setTypeface(null, Typeface.BOLD);
		} else {
			findViewById(R.id.mosaic_left_page_selection).setVisibility(
					View.GONE);
			leftPageNumber.setTypeface(null, Typeface.NORMAL);
		}

		if (rightPageSelection) {
			findViewById(R.id.mosaic_right_page_selection).setVisibility(
					View.VISIBLE);
			rightPageNumber.setTypeface(null, Typeface.BOLD);
		} else {
			findViewById(R.id.mosaic_right_page_selection).setVisibility(
					View.GONE);
			rightPageNumber.setTypeface(null, Typeface.NORMAL);
		}

	}

	public int getPosition() {
		return position;
	}

	/**
	 * Collapses the extras into one flag per known type, so three videos still yield a single
	 * video icon, and unrecognised types are only logged. Icons are then added in a fixed order
	 * (link, info, gallery, video, audio, 360 photo, in-depth popup, interactive test, attachment)
	 * whatever the order of the list.
	 */
	private void addExtraThumbnail(final List<IExtra> extras,
			LinearLayout container) {
		boolean flagGallery = false;
		boolean flagLink = false;
		boolean flagVideo = false;
		boolean flagAudio = false;
		boolean flagInfoPage = false;
		boolean flag360 = false;
		boolean flagAttachment = false;
		boolean flagIndepthPopup = false;
		boolean flagInteractiveTest = false;

		for (IExtra e : extras) {
			// equals is called on the type, so each extra must report a non-null type string.
			String type = e.getExtraType();
			if (type.equals("link")) {
				flagLink = true;
			} else if (type.equals("html")) {
				flagInfoPage = true;
			} else if (type.equals("video")) {
				flagVideo = true;
			} else if (type.equals("gallery")) {
				flagGallery = true;
			} else if (type.equals("photo360")) {
				flag360 = true;
			} else if (type.equals("audio")) {
				flagAudio = true;
			} else if (type.equals("fileAttachment")) {
				flagAttachment = true;
			} else if (type.equals("indepthPopup")) {
				flagIndepthPopup = true;
			} else if (type.equals("digitest")) {
				flagInteractiveTest = true;
			} else {
				log.warn("Unknow extra type: " + type);
			}
		}

		if (flagLink) {
			// Inflated without a parent and then appended, so each icon gets the container's
			// default layout params.
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_link);
			container.addView(el);
		}

		if (flagInfoPage) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_info);
			container.addView(el);
		}

		if (flagGallery) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_gallery);
			container.addView(el);
		}

		if (flagVideo) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_video);
			container.addView(el);
		}
		
		if (flagAudio) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_audio);
			container.addView(el);
		}

		if (flag360) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_photo360);
			container.addView(el);
		}
		
		if (flagIndepthPopup) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_testoaggiuntivo);
			container.addView(el);
		}
		
		if (flagInteractiveTest) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_esercizio);
			container.addView(el);
		}

		if (flagAttachment) {
			ImageView el = (ImageView) inflate(this.getContext(),
					R.layout.activity_mosaic_extra_thumbnail, null);
			el.setImageResource(R.drawable.icon_extra_small_download);
			container.addView(el);
		}

	}

	/**
	 * Fired from setSelected with the selection flags requested for each half.
	 */
	public interface OnPageSelectedListener {
		public void onPageSelected(boolean leftPageSelected,
				boolean rightPageSelected);
	}

}
