/*
 * Makes a WebView draw over a transparent background: it clears the background color, sets a
 * transparent drawable resource, and on API 11 or later switches the view to a software layer by
 * calling setLayerType through reflection. A null WebView is ignored.
 */
package com.selsaria.viewerplus.core.utils;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.selsaria.viewerplus.R;

import java.lang.reflect.Method;

public class WebViewUtils {

    public static void setBackgroundToTransparent(final WebView webview) {

        if(webview != null) {
            webview.setBackgroundColor(0);

            try {
                // If this setter throws, setBackground is tried with the same resource, and a
                // failure there is ignored.
                webview.setBackgroundDrawable(webview.getContext().getResources().getDrawable(R.drawable.transparent_bg_resource));
            } catch (Exception e) {
                try {
                    webview.setBackground(webview.getContext().getResources().getDrawable(R.drawable.transparent_bg_resource));
                } catch (Exception e1) {

                }
            }

            if (Build.VERSION.SDK_INT >= 11) {
                try {
                    // switch to a software layer (type 1) via reflection
                    Method method = View.class.getMethod("setLayerType", new Class[]{int.class, Paint.class});
                    method.invoke(webview, 1, new Paint());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
