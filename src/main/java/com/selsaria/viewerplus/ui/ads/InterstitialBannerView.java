/*
 * Wraps a squared banner layout that it inflates into itself. Each constructor calls init, which
 * looks up the banner, the close icon and a transparent overlay once. Callers then attach click
 * handlers to the close icon and the overlay, and call showSquaredBanner to make both visible.
 * hasBanner passes the question to the inner banner view.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;

public class InterstitialBannerView extends RelativeLayout {

	private BannerView bannerView;
	private ImageView closeToolbarSquareBanner;
	private View transparentView;

	public InterstitialBannerView(Context context) {
		super(context);
		init(context);
	}

	public InterstitialBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InterstitialBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three constructors end here, so the setters can use the three cached views right after
	 * construction.
	 */
	private void init(Context context) {
		inflate(context, R.layout.view_banner_squared, this);
		bannerView = (BannerView) findViewById(R.id.banner_toolbar_squared);
		closeToolbarSquareBanner = (ImageView) findViewById(R.id.close_banner_toolbar_squared);
		transparentView = findViewById(R.id.view_transparent);
	}

	public void setCloseClickListener(OnClickListener listener) {
		closeToolbarSquareBanner.setOnClickListener(listener);
	}

	public void setTransparentViewClickListener(OnClickListener listener) {
		transparentView.setOnClickListener(listener);
	}

	public void showSquaredBanner() {
		closeToolbarSquareBanner.setVisibility(View.VISIBLE);
		transparentView.setVisibility(View.VISIBLE);
	}

	public boolean hasBanner() {
		return bannerView.hasBanner();
	}
	
}
