/*
 * Shows one web page in an in-app WebView, with reload, back and forward actions in the action
 * bar. onCreate reads the URL, title and fit-content flag from the launching intent and configures
 * the WebView, but the page is only loaded in onAttachedToWindow. The WebViewClient keeps
 * mCurrentUrl in step with navigation. When each page finishes, it also enables or disables the
 * prev and next menu items created in onCreateOptionsMenu. mailto links open a mail composer
 * instead of loading, and downloads are handed to other apps.
 */
package com.selsaria.viewerplus.core;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class VPWebViewActivity extends Activity {

	private static final Logger log = LoggerFactory.getLogger(VPWebViewActivity.class);

	/**
	 * Intent extra keys read in onCreate: the page URL, the action bar title, and whether the page
	 * is fitted using a wide viewport.
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_LABEL = "label";
	public static final String EXTRA_IS_FIT_CONTENT = "fitContent";

	protected WebView mWebView;
	/**
	 * Starts as about:blank and is replaced from the extras; Bundle.getString gives null when an
	 * extras bundle exists without the url key.
	 */
	protected String mCurrentUrl = "about:blank";
	protected String mTitleBar = "";
	protected boolean mFitContent;

	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why every update goes
	 * through the null check in enableMenuItem.
	 */
	protected MenuItem mMenuItemNext;
	protected MenuItem mMenuItemPrev;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; this one backs the spinner
		// toggled in onPageStarted and onPageFinished.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_webview);

		// Extract extra from intent
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.mCurrentUrl = getIntent().getExtras().getString(EXTRA_URL);
			this.mTitleBar = getIntent().getExtras().getString(EXTRA_LABEL);
			this.mFitContent = getIntent().getBooleanExtra(EXTRA_IS_FIT_CONTENT, false);
		}
		log.debug("url: " + mCurrentUrl);
		log.debug("title: " + mTitleBar);

		// Set title and enable the up navigation
		final ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(mTitleBar);
		}

		this.mWebView = (WebView)findViewById(R.id.webview);

		this.mWebView.getSettings().setDisplayZoomControls(false);
		this.mWebView.getSettings().setSupportZoom(true);  // necessary to support built-in zoom controls
		this.mWebView.getSettings().setBuiltInZoomControls(true);
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		this.mWebView.getSettings().setLoadWithOverviewMode(true);
		// Fit-content mode adds the wide viewport, which together with overview mode zooms out to
		// the page width, plus DOM storage.
		if (this.mFitContent) {
			this.mWebView.getSettings().setUseWideViewPort(true);
			this.mWebView.getSettings().setDomStorageEnabled(true);
		}
		this.mWebView.getSettings().setAllowFileAccess(true);
		this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// When offline, cached copies are used even if stale, and the network is only tried when
		// nothing is cached.
		if (!VPUtilities.isConnectionAvailable()) {
			this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		this.mWebView.setWebChromeClient(getWebChromeClient());
		this.mWebView.setWebViewClient(getWebViewClient());
		// Downloads are not handled in the WebView; each URL is passed to another app through
		// ACTION_VIEW. If no app can handle the URL, the download is skipped.
		this.mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				log.debug("onDownloadStart: " + url);
				final Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(url));
			    try {
			    	startActivity(i);
			    } catch (ActivityNotFoundException e) {
			    	log.debug("no activity to handle download: " + url);
			    }
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected WebChromeClient getWebChromeClient() {
		// Relays JavaScript console output to logcat under the JavascriptConsole tag before the
		// default handling.
		return new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.v("JavascriptConsole", consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		};
	}

	protected WebViewClient getWebViewClient() {
		return new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				log.debug("entering in shouldOverrideUrlLoading");
				mCurrentUrl = url;
				boolean bOverridingTask = false;
				// Only mailto links are intercepted: a mail is composed with the app name and
				// contact-us strings, the page is reloaded, and returning true keeps the WebView
				// from loading the link. Every other URL returns false and loads in place.
				if (url.startsWith("mailto:")) {
					// Send email to contact us
					VPUtilities.sendMail(
							view.getContext(), 
							getResources().getString(R.string.app_name),
							getResources().getString(R.string.contact_us),
							null, null);
					view.reload();
					bOverridingTask = true;
				}
				return bOverridingTask;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				log.debug("entering in onPageStarted");
				setProgressBarIndeterminateVisibility(true);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				log.debug("entering in onPageFinished");

				// Log whether cookies are set, without their values
				CookieManager cookieManager = CookieManager.getInstance();
				String CookieValue = cookieManager.getCookie(url);
				log.debug("COOKIES AFTER PAGE LOAD: " + (CookieValue != null ? "present" : "none"));

				mCurrentUrl = url;
				setProgressBarIndeterminateVisibility(false);
				super.onPageFinished(view, url);

				// Update webpage navigation buttons
				enableMenuItem(mMenuItemPrev, mWebView != null && mWebView.canGoBack());
				enableMenuItem(mMenuItemNext, mWebView != null && mWebView.canGoForward());
			}
		};
	}

	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading waits until the window is attached, after onCreate has installed the clients and
        // settings, and uses the URL read from the extras.
        this.mWebView.loadUrl(mCurrentUrl);
    }

	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();
		// The WebView is paused and resumed together with the activity, so its extra processing
		// stops while the screen is hidden.
		this.mWebView.onResume();
	}

	@Override
	public void onPause() {
		log.info("onPause");
		super.onPause();
		this.mWebView.onPause();
	}

	@Override
	protected void onDestroy() {
		log.debug("onDestroy");
		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Click handler for the back button: closes this activity.
	 * 
	 * @param v the clicked view
	 */
	public void actionBack(View v) {
		log.debug("actionBack");
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_webview_actionbar_menu, menu);

		// keep a reference of MenuItems
		this.mMenuItemPrev = menu.findItem(R.id.action_website_prev);
		this.mMenuItemNext = menu.findItem(R.id.action_website_next);

		// update webpage navigation buttons
		enableMenuItem(this.mMenuItemPrev, mWebView != null && mWebView.canGoBack());
		enableMenuItem(this.mMenuItemNext, mWebView != null && mWebView.canGoForward());

		return super.onCreateOptionsMenu(menu);
	}

	protected void enableMenuItem(final MenuItem item, final boolean enable) {
		if (item != null) {
			item.setEnabled(enable);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		log.debug("onOptionsItemSelected");
		boolean result = true;
		int id = item.getItemId();

		// Handled ids return true and any other id returns false so the framework can process it;
		// the home/up button behaves like the back key.
		if (id == R.id.action_website_reload) {
			log.debug("action reload : " + mCurrentUrl);
			this.mWebView.reload();

		} else if (id == R.id.action_website_next) {
			log.debug("action next");
			// The canGoForward and canGoBack checks stop a button that is still enabled from
			// acting when there is no history in that direction.
			if (this.mWebView.canGoForward()) {
				this.mWebView.goForward();
			}

		} else if (id == R.id.action_website_prev) {
			log.debug("action prev");
			if (this.mWebView.canGoBack()) {
				this.mWebView.goBack();
			}

		} else if (id == android.R.id.home) {
			onBackPressed();

		} else {
			result = false;

		}
		return result;
	}

}
