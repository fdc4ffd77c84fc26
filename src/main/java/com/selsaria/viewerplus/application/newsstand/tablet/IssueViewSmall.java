/*
 * Inflates a layout into this relative layout through a view stub, then shows one catalog section
 * item as a cover thumbnail with a label, a tag and progress indicators. setItem stores the item,
 * price, key, list position and selection flag, then takes one of two paths. Non-issue items show
 * a resource icon or a remotely loaded cover and run the item's action on click. Issues show the
 * loaded cover and the tag, send clicks to the supplied listener, and then go through
 * refreshItemState, which asks the catalog for the state and the purchase manager for the price.
 * updateTag then maps that state onto tag text, colour and progress visibility.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class IssueViewSmall extends RelativeLayout {

	private static final Logger log = LoggerFactory.getLogger(IssueViewSmall.class);
	protected static final String FREE = "FREE";

	protected static final int RES_TAG_FREE = R.drawable.issue_small_free_tag;
	protected static final int RES_TAG_NOT_PURCHASED = R.drawable.issue_small_buy_tag;
	/**
	 * Opaque ARGB colour that updateTag gives the tag in its last branch, which covers DOWNLOADED,
	 * NEED_UPDATE, INCOMPLETE and READABLE.
	 */
	protected static final int COLOR_DOWNLOADED = 0xff39b54a;
	protected static final int COLOR_NOT_DOWNLOADED = Color.RED;

	/**
	 * Starts as NOT_PURCHASED and changes only in refreshItemState, which setItem calls for issues
	 * alone; a rebound view showing a non-issue keeps its earlier value.
	 */
	protected IssueState currentState = IssueState.NOT_PURCHASED;
	/**
	 * The constructors overwrite this default with a configuration flag in init.
	 */
	protected boolean showTag = true;
	protected String price;

	protected ICatalogKey catalogKey;
	protected ICatalogSectionItem item;

	protected ImageView cover;
	protected TextView label;
	protected ProgressBar downloadInProgress;
	protected TextView issueTag;
	protected View progress;
	protected boolean selected;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;
	
	/**
	 * Stays -1 until setItem runs; the issue click handler sends it back to the listener.
	 */
	protected int position = -1;

	public IssueViewSmall(Context context) {
		super(context);
		this.context = context;
		init(R.layout.view_newsstand_issue_small);
	}

	public IssueViewSmall(Context context, int layout) {
		super(context);
		this.context = context;
		init(layout);
	}

	public IssueViewSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(R.layout.view_newsstand_issue_small);
	}

	private void init(int layout) {
		// The stub is built around the requested layout and inflated at once, so the layout's
		// views become descendants of this view and the findViewById calls below can reach them.
		ViewStub stub = new ViewStub(context, layout);
		stub.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(stub);
		stub.inflate();
		
		// Read from the application configuration each time a view is built. When it is false,
		// updateTag hides the tag instead of filling it.
		showTag = VPApplication.getInstance().getVPConfiguration()
				.getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();
		cover = (ImageView) findViewById(R.id.cover);
		label = (TextView) findViewById(R.id.label);
		downloadInProgress = (ProgressBar) findViewById(R.id.cover_miniature_progress);
		issueTag = (TextView) findViewById(R.id.cover_tag);
		progress = findViewById(R.id.cover_progress_bar);
		selected = false;
	}

	public void setItem(final int position, final ICatalogKey catalogKey, final ICatalogSectionItem item, final String price, final OnCoverClickListener listener, boolean selected) {
		this.item = item;
		this.price = price;
		this.catalogKey = catalogKey;
		this.selected = selected;
		this.position = position;
		// For non-issue entries, an icon resource id other than -1 takes priority over the remote
		// cover.
		if (!item.isIssue()) {
			if (item.getIcon() != -1) {
				cover.setImageResource(item.getIcon());
			} else {
				// The placeholder is set before the asynchronous load, so a view reused from a
				// list does not keep the previous cover while the new one loads. Bitmaps are
				// cached in memory and on disk and decoded as RGB_565.
				cover.setImageResource(R.drawable.issue_placeholder);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true).cacheOnDisk(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);
			}
			// The issue branch makes the tag visible again. Both branches set it because the
			// adapter reuses views across issue and non-issue items.
			issueTag.setVisibility(View.INVISIBLE);
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the interaction first, then runs the item's action through
					// reflectAction with its name, arguments and argument types.
					VPApplication.getInstance().getVPTracker2().trackNewsstandPanelItemInteraction(catalogKey, item);
					VPUtilities.reflectAction(getContext(), item.getAction(), item.getActionArgs(), item.getActionArgsTypes());
				}
			});
			cover.setBackgroundResource(R.color.transparent);
		} else {
			cover.setImageResource(R.drawable.issue_placeholder);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);
			issueTag.setVisibility(View.VISIBLE);
			cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes this view and the price along, so the listener can act on the tapped
					// thumbnail.
					listener.onCoverClick(IssueViewSmall.this.position, IssueViewSmall.this, item, price);
				}
			});
		}
		label.setText(item.getLabel());

		// Only issues have a purchase or download state. This call also replaces the price passed
		// in with the purchase manager's price.
		if (item.isIssue()) {
			refreshItemState();
		}

		// Hidden only when the layout has a progress view; updateTag sets this view's visibility
		// for issues.
		if (!item.isIssue() && progress != null)
			progress.setVisibility(View.GONE);

	}

	public ICatalogItem getItem() {
		return item;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Needs catalogKey and item, so setItem must have run first. After updating the tag, it shows
	 * or hides selected_shape to match the stored selection flag.
	 */
	public void refreshItemState() {
		currentState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(catalogKey.getAppId(), item);
		price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
		updateTag();
		if (selected) {
			findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.selected_shape).setVisibility(View.GONE);			
		}
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Example: FREE with showTag on sets the free tag text in red and hides progress. READABLE
	 * falls to the last branch, sets the downloaded text in COLOR_DOWNLOADED and shows progress.
	 * When showTag is off the tag becomes GONE, and only setItem's issue branch makes it visible
	 * again.
	 */
	protected void updateTag() {
		switch (getCurrentState()) {
		case DOWNLOADED:
		case NEED_UPDATE:
		case PURCHASED:
		case MANAGED:
		case FREE:
		case INCOMPLETE:
		case READABLE:
			if (showTag) {
				if (getCurrentState() == IssueState.FREE) {
					issueTag.setText(R.string.tag_issue_free);
					issueTag.setTextColor(Color.RED);
				} else if (getCurrentState() == IssueState.MANAGED){
					issueTag.setText(context.getResources().getString(R.string.tag_managed));
					issueTag.setTextColor(Color.RED);
				} else if (getCurrentState() == IssueState.PURCHASED){
					issueTag.setText(getResources().getString(R.string.tag_issue_purchased));
					issueTag.setTextColor(Color.RED);
				} else{
					issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
					issueTag.setTextColor(COLOR_DOWNLOADED);
				}
			} else {
				issueTag.setVisibility(View.GONE);
			}
			if (getCurrentState() == IssueState.READABLE) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			break;
		// Shows the price string when it is non-null and not empty, for example a localized price
		// like "0,99". A null or empty price falls back to a fixed resource string.
		case NOT_PURCHASED:
			if (showTag) {
				if (price != null && !price.equals("")) {
					issueTag.setText(price);
				} else {
					issueTag.setText(R.string.tag_not_purchased_if_price_not_available);
				}
				issueTag.setTextColor(Color.RED);
			} else {
				issueTag.setVisibility(View.GONE);
			}
			progress.setVisibility(View.GONE);
			break;

		// DOWNLOADING and DELETING leave the tag text as it was and only force the progress view
		// on.
		case DOWNLOADING:
			if (!showTag) {
				issueTag.setVisibility(View.GONE);
			}
			progress.setVisibility(View.VISIBLE);
			break;
		case DELETING:
			if (!showTag) {
				issueTag.setVisibility(View.GONE);
			}
			progress.setVisibility(View.VISIBLE);
			break;

		}
	}
	
	/**
	 * set whether the issue displays the selected signal.
	 * @param selected
	 */
	public void setIssueSelected(final boolean selected) {
		log.debug("setIssueSelected");
		this.selected = selected;
		// The flag is stored at once, but the visibility change is posted to the view's UI thread
		// queue, so this method can be called from other threads.
		this.post(new Runnable() {
			@Override
			public void run() {
				if (selected) {
					findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.selected_shape).setVisibility(View.GONE);			
				}				
			}
			
		});
	}

	/**
	 * @return the current issue state.
	 */
	public IssueState getCurrentState() {
		return currentState;
	}
}
