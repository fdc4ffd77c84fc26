/*
 * Shows a banner pinned to the bottom of its parent that slides down so only a strip stays
 * visible, and slides back up. init inflates the layout and lays the banner out expanded. When the
 * banner reports a duration, init schedules an automatic collapse, and does so again each time a
 * new banner is set. A touch on an opaque banner pixel flips the banner's selected flag through
 * toggleFooterExpandableAnimated. That method picks hideBanner or showBanner, and both go through
 * setMarginFooterExpandable and a 300 ms translate animation. A transparent overlay on the banner
 * opens a WEBPAGE action's URL in VPWebViewActivity.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

public class ViewerFooterExpandableBannerView extends RelativeLayout {

	private static final Logger log = LoggerFactory.getLogger(ViewerFooterExpandableBannerView.class);

	private BannerView bannerView;
	public View transparentView;
	/**
	 * Time in seconds before the automatic collapse; -1 means no timed collapse.
	 */
	private int duration = -1;
	private int height = -1;
	private boolean enableClick = true;
	/**
	 * params positions the transparent overlay and lp positions the banner itself; both are reused
	 * on every relayout.
	 */
	private RelativeLayout.LayoutParams params;
	private RelativeLayout.LayoutParams lp;
	private int bottomBarFromY;
	private int bottomBarToY;
	private IAction mBannerAction = null;

	public ViewerFooterExpandableBannerView(Context context) {
		super(context);
		init(context);
	}

	public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		inflate(context, R.layout.view_banner_footer_expandable, this);
		transparentView = findViewById(R.id.transparent_view);
		bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);
		bannerView.setDrawingCacheEnabled(true);
		bannerView.setOnTouchListener(changeColorListener);
		bannerView.setScaleType(ImageView.ScaleType.FIT_START);		
	
		// Read only once, so a duration set later on the banner view is not seen here.
		duration = bannerView.getmBannerDuration();
		
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// Start expanded, which also measures the banner and places the overlay.
		setMarginFooterExpandable(0);
		
		// The delay is converted to milliseconds, e.g. 5 becomes 5000 ms. hideBanner(true)
		// collapses no matter the current selected flag.
		if (duration != -1) {
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideBanner(true);
				}
			}, duration * 1000);
			
			// Each new banner re-expands the footer and restarts the collapse timer; a timer
			// already pending still fires.
			bannerView.setListener(new BannerView.OnBannerSetListener() {					
				@Override
				public void onBannerSettedListener() {
					log.debug("onBannerSettedListener");
					if (duration != -1) {
						setMarginFooterExpandable(0);
						ViewerFooterExpandableBannerView.this.postDelayed(new Runnable() {
							@Override
							public void run() {
								hideBanner(true);
							}
						}, duration * 1000);
					}
				}
			});
		}
		
		// Both values are captured at init, so the click handler uses these snapshots.
		enableClick = bannerView.getEnabledClickable();
		mBannerAction = bannerView.getmBannerAction();
		
		transparentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				log.debug("onClick() - clickEnabled " + enableClick);
				// Only the WEBPAGE type is handled, and other action types do nothing. The
				// action's "URL" definition entry is passed on as the "url" extra.
				if (mBannerAction != null && enableClick) {
					log.debug("bannerAction is not null");
					if (mBannerAction.getType().equals("WEBPAGE")) {
						String url = (String)mBannerAction.getDefinition().get("URL");
						log.debug("showing advertise page: " + url);
						Intent i = new Intent(context, VPWebViewActivity.class);
						i.putExtra("url", url);
						context.startActivity(i);
					}
				}
			}
		});
		
	}

	public boolean hasBanner() {
		return bannerView.hasBanner();
	}
	
	/**
	 * A value of 0 lays the banner out fully shown, and any other value is used as a bottom
	 * margin. In practice it is the negative value from getFooterExpandableHeightToHide, which
	 * pushes the banner below the parent's bottom edge.
	 */
	private void setMarginFooterExpandable(int heigthToHide) {
		switch (heigthToHide) {
		case 0:
			log.debug("case 0");
			lp.setMargins(0, 0, 0, 0);
			bannerView.setLayoutParams(lp);
			// An UNSPECIFIED measure gives the banner's natural height even before the first
			// layout pass.
			bannerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			height = bannerView.getMeasuredHeight();
			log.debug("RAW HEIGHT: " + height);
			log.debug("HEIGHT: " + bannerView.getHeight());
			log.debug("RAW WIDTH: " + bannerView.getMeasuredWidth());
			log.debug("WIDTH: " + bannerView.getWidth());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.banner_footer_expandable);
			params.addRule(RelativeLayout.ALIGN_LEFT, R.id.banner_footer_expandable);
			params.addRule(RelativeLayout.ALIGN_TOP, R.id.banner_footer_expandable);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.banner_footer_expandable);
			log.debug("HEIGHT CALCULATE: " + ((height * 25) / 100));
			// The overlay matches the banner's edges but starts 25% down. For a 200 px banner that
			// is a 50 px top margin, so the overlay covers the lower 150 px.
			params.setMargins(0, (height * 25) / 100, 0, 0);
			transparentView.setLayoutParams(params);
			transparentView.setVisibility(View.VISIBLE);
			break;
		default:
			setLayoutMargin(heigthToHide);
			break;
		}

	}

	/**
	 * Hiding the overlay means the web page can only be opened while the banner is expanded.
	 */
	private void setLayoutMargin(int height) {
		transparentView.setVisibility(View.GONE);
		lp.setMargins(0, 0, 0, height);
		bannerView.setLayoutParams(lp);
	}

	/**
	 * Both orientations give the same value, the negative of 75% of the measured height. For
	 * example, 200 gives -150, and with integer division 201 gives -150 as well, since 15075 / 100
	 * = 150.
	 */
	private int getFooterExpandableHeightToHide() {
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return -((bannerView.getMeasuredHeight() * 75) / 100);
		} else {
			return -((bannerView.getMeasuredHeight() * 75) / 100);
		}
	}

	/**
	 * With a 200 px banner, this sets a -150 bottom margin and then animates the Y offset from 150
	 * to 0 px.
	 */
	private void hideBanner(boolean isSelected) {
		if (isSelected) {
			log.debug("hideBanner - getFooterExpandableHeightToHide(): " + getFooterExpandableHeightToHide());
			setMarginFooterExpandable(getFooterExpandableHeightToHide());
			bottomBarFromY = -getFooterExpandableHeightToHide();
			bottomBarToY = 0;
			log.debug("HIDE - BOTTOM FROM " + bottomBarFromY + " TO "  + bottomBarToY);
			animationBanner(bottomBarFromY, bottomBarToY);
		}
	}

	/**
	 * The mirror of hideBanner: the margin returns to 0 and the offset animates from 0 to 150 px
	 * for a 200 px banner.
	 */
	private void showBanner(boolean isSelected) {
		if (!isSelected) {
			setMarginFooterExpandable(0);
			bottomBarFromY = 0;
			log.debug("showBanner - getFooterExpandableHeightToHide(): " + getFooterExpandableHeightToHide());
			bottomBarToY = -getFooterExpandableHeightToHide();
			log.debug("SHOW - BOTTOM FROM " + bottomBarFromY + " TO "  + bottomBarToY);
			animationBanner(bottomBarFromY, bottomBarToY);
		}
	}

	private void animationBanner(int bottomBarFromY, int bottomBarToY) {
		// Offsets are absolute pixels on the Y axis only, and X stays at 0.
		TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
				0,
				TranslateAnimation.ABSOLUTE,
				0,
				TranslateAnimation.ABSOLUTE,
				bottomBarFromY,
				TranslateAnimation.ABSOLUTE,
				bottomBarToY);
		toolbarBottomAnimation.setFillAfter(true);
		toolbarBottomAnimation.setDuration(300);
		toolbarBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				bannerView.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bannerView.clearAnimation();
			}
		});

		bannerView.startAnimation(toolbarBottomAnimation);
	}

	/**
	 * A selected banner is collapsed and an unselected one is expanded, then the flag is flipped
	 * so the next touch reverses it. The timed collapse does not change the flag.
	 */
	protected void toggleFooterExpandableAnimated() {
		boolean isSelected = bannerView.isSelected();
		log.debug("ISSELECTED:" + isSelected);
		if (isSelected) {
			hideBanner(isSelected);
		} else {
			showBanner(isSelected);
		}
		bannerView.setSelected(!isSelected);
	}

	// Touches on transparent pixels of the banner are ignored; others toggle the footer
	private final OnTouchListener changeColorListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Drawing cache was enabled in init so the pixel under the finger can be sampled. A
			// pixel value of 0, or a getPixel call that throws (such as for coordinates outside
			// the bitmap), counts as transparent.
			Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
			boolean isTrans = false;
			try {
				int c = bmp.getPixel((int) event.getX(), (int) event.getY());
				isTrans = (c == 0);
			} catch (Exception e) {
				isTrans = true;
			}
			// For a transparent hit, a no-op click listener is installed and false is returned, so
			// the touch is not consumed here.
			if (isTrans) {
				bannerView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				// Only ACTION_DOWN toggles the footer. The other actions are just logged, but they
				// are still consumed because true is returned.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					log.debug("Action Down");
					toggleFooterExpandableAnimated();
					break;
				case MotionEvent.ACTION_MOVE:
					log.debug("Action Move");
					break;
				case MotionEvent.ACTION_UP:
					log.debug("Action Up");
					break;
				case MotionEvent.ACTION_CANCEL:
					log.debug("Action Cancel");
					break;
				case MotionEvent.ACTION_OUTSIDE:
					log.debug("Action Outside");
					break;
				case MotionEvent.ACTION_SCROLL:
					log.debug("Action Scroll");
					break;
				}
			}

			return !isTrans;
		}
	};

}
