package com.selsaria.viewerplus.ui.extras.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view for HTML extras shown inside their page area: scripts run, extracted files can be
 * read, and links open inside the area.
 */
public class VPWebViewInPlace extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public VPWebViewInPlace(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        // DOM storage is needed by pages that use localStorage or sessionStorage.
        getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        setWebViewClient(new WebViewClient());
    }
}
