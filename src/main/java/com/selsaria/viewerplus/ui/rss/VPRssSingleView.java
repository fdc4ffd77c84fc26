/*
 * Shows one cell of the feed grid. Each constructor inflates view_rss_item and init caches its
 * child views. setItem fills those views from an RssItem, loading the image through the shared
 * Universal Image Loader instance with memory and disk caching. setItem sets every text field each
 * time, using empty text for missing values.
 */
package com.selsaria.viewerplus.ui.rss;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.text.SimpleDateFormat;

import nl.matshofman.saxrssreader.RssItem;

/**
 * 
 * {@link VPRssGridView} cell
 * 
 */
public class VPRssSingleView extends RelativeLayout {
    
	private static final Logger log = LoggerFactory.getLogger(VPRssSingleView.class);
    
	/**
	 * Static and shared by all cells, and SimpleDateFormat is not thread-safe, so use it from the
	 * UI thread only.
	 */
	private static SimpleDateFormat OUT_FORMATTER = new SimpleDateFormat(
			"dd/MMM/yyyy HH:mm");

	private TextView titleRss, dateRss, descriptionRss;
	
	private ImageView imgRss;
	
	/**
	 * The library's singleton; displayImage throws IllegalStateException unless ImageLoader.init
	 * has been called beforehand.
	 */
	private ImageLoader imageLoader;

	public VPRssSingleView(Context context) {
		super(context);
		imageLoader = ImageLoader.getInstance();
		log.debug("VPRssSingleView constructor 1");
		inflate(context, R.layout.view_rss_item, this);
        init();
	}

	public VPRssSingleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageLoader = ImageLoader.getInstance();
		log.debug("VPRssSingleView constructor 2");
		inflate(context, R.layout.view_rss_item, this);
        init();

	}

	public VPRssSingleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imageLoader = ImageLoader.getInstance();
		log.debug("VPRssSingleView constructor 3");
		inflate(context, R.layout.view_rss_item, this);
        init();
	}

	private void init() {
		log.debug("Entering in KartellRssSingleView init method");
		imgRss = (ImageView) findViewById(R.id.rss_single_item_image);
		titleRss = (TextView) findViewById(R.id.rss_single_item_link);
		descriptionRss = (TextView) findViewById(R.id.rss_single_item_description);
		dateRss = (TextView) findViewById(R.id.rss_single_item_date);
	}

	public void setItem(RssItem rssItem) {
		log.debug("Entering in setItem method");
		
		String image;
		if (rssItem.getEnclosure() != null) {
			image = rssItem.getEnclosure();
		} else {
			image = rssItem.getImage();
		}
		// Image
		imgRss.setImageResource(R.drawable.transparent_bg_resource);
		if (image != null && image.length() > 0) {
			
		    // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. considerExifParams
		    // applies the EXIF orientation stored in the image.
		    DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .cacheInMemory(true)
		    .cacheOnDisk(true)
		    .considerExifParams(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .build();
		    
		    imageLoader.displayImage(image, imgRss, options);
			imgRss.setVisibility(VISIBLE);
			// With an image the title is one line and the description two lines. Without one the
			// title may take 3 lines and the description 8.
			titleRss.setPadding(0, 10, 0, 0);
			descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
			descriptionRss.setMaxLines(2);
			titleRss.setEllipsize(TextUtils.TruncateAt.END);
			titleRss.setSingleLine(true);
		} else {
			descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
			descriptionRss.setMaxLines(8);
			titleRss.setEllipsize(TextUtils.TruncateAt.END);
			titleRss.setSingleLine(false);
			titleRss.setMaxLines(3);
			imgRss.setVisibility(GONE);
		}
		// Title
		if (rssItem.getTitle() != null) {
			// The title keeps its HTML spans through Html.fromHtml, while the description is
			// reduced to a plain String by VPUtilities.getTextFromHtml.
			Spanned titleText = Html.fromHtml(rssItem.getTitle());
			titleRss.setText(titleText);
		} else {
			titleRss.setText("");	
		}
		
		// Description
		if (rssItem.getDescription() != null) {
			String descriptionText = VPUtilities.getTextFromHtml(rssItem.getDescription());
			descriptionRss.setText(descriptionText);
		} else {
			descriptionRss.setText("");	
		}

		// Publish date
		if (rssItem.getPubDate() != null) {	
			dateRss.setText(OUT_FORMATTER.format(rssItem.getPubDate()));
		} else {
			dateRss.setText("");	
		}
	}

}
