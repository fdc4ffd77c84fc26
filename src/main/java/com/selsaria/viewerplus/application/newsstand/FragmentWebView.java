/*
 * Shows a web page in a WebView whose client keeps every navigation inside the view and records
 * the last finished URL. setUrl and setTitle must be called before the view is created and
 * resumed: onCreateView loads currentUrl once, and onResume reads title for the action bar. The
 * options menu offers reload, forward and back over the WebView's history. The retained instance
 * keeps currentUrl and title when the activity is recreated.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

public class FragmentWebView extends VPFragment {

  private static final Logger log = LoggerFactory.getLogger(FragmentWebView.class);

  private String currentUrl;
  private WebView webView;

  private String title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    setRetainInstance(true);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_webview, container, false);

    webView = (WebView) view.findViewById(R.id.webview);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        log.info("redirect to: " + url);
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {

        // Recording the finished URL makes reload logging and getName follow redirects and link
        // clicks.
        currentUrl = url;

        webView.canGoBack();

        webView.canGoForward();

        super.onPageFinished(view, url);
      }
    });
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);

    // Loads the URL given to setUrl; after recreation of the retained instance it is the last
    // finished page.
    webView.loadUrl(currentUrl);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    log.info("onResume");

    ActionBar actionBar = getActivity().getActionBar();
    actionBar.setLogo(R.drawable.transparent_bg_resource);

    // Without a title from setTitle, a generic string resource is used.
    if (title != null) {
      actionBar.setTitle(title);
    } else {
      actionBar.setTitle(R.string.web_site);
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    log.debug("onCreateOptionsMenu");
    inflater.inflate(R.menu.fragment_webview_actionbar_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    log.debug("onOptionsItemSelected");

    boolean result = false;

    int itemId = item.getItemId();
    if (itemId == R.id.action_website_reload) {
      log.debug("action reload : " + currentUrl);
      webView.reload();
      result = true;
    } else if (itemId == R.id.action_website_next) {
      log.debug("action next");
      // The press is consumed even when there is no forward step, so nothing else handles it.
      if (webView.canGoForward()) {
        webView.goForward();
      }
      result = true;
    } else if (itemId == R.id.action_website_prev) {
      log.debug("action prev");
      if (webView.canGoBack()) {
        webView.goBack();
      }
      result = true;
    } else {
      // Unknown items go to the parent, which decides the return value.
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public String getName() {
    // Adds the URL so fragments for different pages get different names, e.g. "FragmentWebView_"
    // followed by the current URL.
    return FragmentWebView.class.getSimpleName() + "_" + currentUrl;
  }

  public void setUrl(String url) {
    this.currentUrl = url;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public VPAppSection getSectionName() {
    return VPAppSection.WEBSITE;
  }

}
