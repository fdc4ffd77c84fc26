/*
 * Shows a single feed item in a dialog. init inflates the layout, caches the child views and makes
 * a tap on the container dismiss the dialog. setItem fills the title, date, description and image,
 * and makes the read-on-web button open VPWebViewActivity with the item's link. formatDate tries
 * each pattern in DATE_FORMATS in turn and returns the first successful parse, or null if none
 * matches.
 */
package com.selsaria.viewerplus.ui.rss;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.downloader.ImageDownloader;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.matshofman.saxrssreader.RssItem;

public class VPRssItemDetailsDialog extends Dialog {

    /**
     * Formats the publish date as day, abbreviated month, year and 24-hour time. It is static and
     * shared, and SimpleDateFormat is not thread-safe, so use it from the UI thread only.
     */
    private static SimpleDateFormat OUT_FORMATTER  = new SimpleDateFormat( "dd/MMM/yyyy HH:mm" );
	/**
	 * formatDate changes this pattern on every attempt, so after a call it holds the last pattern
	 * tried.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat();
    /**
     * The order runs from most to least specific. SimpleDateFormat.parse ignores text after a
     * match, so a full timestamp given to "yyyy-MM-dd" would parse as midnight of that day and
     * drop the time.
     */
    private static final String[] DATE_FORMATS = new String[] {
    	"yyyy-MM-dd'T'HH:mm:ss.s+hh:mm",
        "yyyy-MM-dd'T'HH:mm:ss.s-hh:mm",
        "yyyy-MM-dd'T'HH:mm:ss.s'Z'",
        "yyyy-MM-dd'T'HH:mm:ss+hh:mm",
        "yyyy-MM-dd'T'HH:mm:ss-hh:mm",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm+hh:mm",
        "yyyy-MM-dd'T'HH:mm-hh:mm",
        "yyyy-MM-dd'T'HH:mm'Z'",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy"};
    
	private TextView titleRss, dateRss, descriptionRss;
	private RssItem item;
	
	private ImageView imgRss;
	private ImageDownloader dl = new ImageDownloader();

	private Button readOnWebButton;

	public VPRssItemDetailsDialog(Context context) {
		super(context);
		init();
	}

	public VPRssItemDetailsDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public VPRssItemDetailsDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	private void init() {
		setContentView(R.layout.view_rss_item_selected);
		// A tap anywhere on the container dismisses the dialog.
		findViewById(R.id.rss_dialog_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		titleRss = (TextView)findViewById(R.id.rss_detail_item_link);
		dateRss = (TextView)findViewById(R.id.rss_detail_item_date);
		descriptionRss = (TextView)findViewById(R.id.rss_detail_item_description);
		readOnWebButton = (Button) findViewById(R.id.rss_detail_item_button);
		imgRss = (ImageView)findViewById(R.id.rss_detail_item_image);
		// A listener makes the image clickable, so taps on it are consumed and do not reach the
		// container's dismiss listener.
		imgRss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	}
	
	public static Date formatDate(String dateString) {
		Date date = null;
		for (String dateFormat : DATE_FORMATS) {
			try {
				DATE_FORMATTER.applyPattern(dateFormat);
				// Moving on to the next pattern relies on parse throwing ParseException. If no
				// pattern matches, date stays null and one stack trace is printed per pattern
				// tried.
				date = DATE_FORMATTER.parse(dateString);
				break;
			} catch (ParseException e) {
				e.printStackTrace();
				//continue, no action for exception expected
			}
		}
		return date;
	}
	

	public void setItem(final RssItem rssItem) {
		// Stops any download still running for an earlier item before a new image is requested for
		// imgRss.
		dl.cancel();
		String image;
		// The enclosure URL takes precedence; the image field is used only when there is no
		// enclosure.
		if (rssItem.getEnclosure() != null) {
			image = rssItem.getEnclosure();
		} else {
			image = rssItem.getImage();
		}
		if (image != null && image.length() > 0) {
			dl.download(image, imgRss);
			imgRss.setVisibility(View.VISIBLE);
			// With an image the description is limited to 4 lines; without one it may use up to
			// 10. The title keeps 3 lines either way.
			titleRss.setPadding(0, 10, 0, 0);
			titleRss.setEllipsize(TextUtils.TruncateAt.END);
			titleRss.setSingleLine(false);
			titleRss.setMaxLines(3);
			descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
			descriptionRss.setMaxLines(4);
		} else {
			imgRss.setVisibility(View.GONE);
			
			titleRss.setEllipsize(TextUtils.TruncateAt.END);
			titleRss.setSingleLine(false);
			titleRss.setMaxLines(3);
			descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
			descriptionRss.setMaxLines(10);
		}
		// Title
		if (rssItem.getTitle() != null) {
			String titleText = VPUtilities.getTextFromHtml(rssItem.getTitle());
            titleRss.setText(titleText);
		} else {
			titleRss.setText("");	
		}

		// Publish date
		if (rssItem.getPubDate() != null) {	
			dateRss.setText(OUT_FORMATTER.format(rssItem.getPubDate()));
		} else {
			dateRss.setText("");	
		}
		// Description
		if (rssItem.getDescription() != null) {
			String descriptionText = VPUtilities.getTextFromHtml(rssItem.getDescription());
			descriptionRss.setText(descriptionText);
		} else {
			descriptionRss.setText("");	
		}
		
		// The button gets a listener only when the item has a link.
		if (rssItem.getLink() != null) {
			readOnWebButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), VPWebViewActivity.class);
					// The title is passed as the "label" extra only when it is not null.
					i.putExtra("url", rssItem.getLink());
					if (rssItem.getTitle() != null) {
						i.putExtra("label", rssItem.getTitle());
					}
					getContext().startActivity(i);
				}
			});
		}
	}

	public RssItem getItem() {
		return item;
	}

}
