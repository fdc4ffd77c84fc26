/*
 * Shows a panorama in a web view: the constructor prepares the web view for local files,
 * loadImageURI writes a page that shows the image at full height, and destroy releases the web
 * view.
 */
package com.selsaria.viewerplus.ui.extras.photo360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;

import java.io.File;

/**
 * In-place panorama: the image fills the area's height and is panned sideways inside a web view.
 */
public class VPPhoto360View extends RelativeLayout {

    private static final Logger log = LoggerFactory.getLogger(VPPhoto360View.class);

    public IArea mArea;

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public VPPhoto360View(Context context, IArea area) {
        super(context);
        mArea = area;
        inflate(context, R.layout.view_photo360_inplace, this);
        mWebView = (WebView) findViewById(R.id.webview_photo360_inplace);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
    }

    /**
     * @param path absolute path of the panorama image in the issue extras folder
     */
    public void loadImageURI(String path) {
        log.debug("loadImageURI: " + path);
        File file = new File(path);
        // Full height with automatic width keeps the image's aspect ratio, and hiding vertical
        // overflow leaves only sideways panning.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>"
                + "<style>html,body{margin:0;padding:0;height:100%;overflow-y:hidden;background:#000;}"
                + "img{height:100%;width:auto;display:block;}</style></head>"
                + "<body><img src=\"" + file.getName() + "\"/></body></html>";
        mWebView.loadDataWithBaseURL("file://" + file.getParent() + "/", html, "text/html", "utf-8", null);
    }

    public void destroy() {
        if (mWebView != null) {
            removeView(mWebView);
            mWebView.destroy();
            // Nulling the field makes a second destroy call do nothing.
            mWebView = null;
        }
    }
}
