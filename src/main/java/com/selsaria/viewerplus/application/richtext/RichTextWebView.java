package com.selsaria.viewerplus.application.richtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;

import java.util.Locale;

/**
 * WebView for one article page. Highlighting, text-to-speech text and styling all run through
 * JavaScript functions defined by the loaded page, called as javascript: URLs.
 */
public class RichTextWebView extends WebView {

    private static final Logger log = LoggerFactory.getLogger(RichTextWebView.class);

    private String mSerializedMarkers;
    private IHighlight mHighlight;
    private RichTextTTSAllTextListener mRichTextTTSAllTextListener;
    private RichTextTTSSelectedTextListener mRichTextTTSSelectedTextListener;
    private RichTextTTSFromTextListener mRichTextTTSFromTextListener;
    private LoadConfigurationsListener mLoadConfigurationListener;

    private String fragmentId;

    private LoadConfigurationsListener listener;

    /**
     * Font sizes are percentages. The default is 100, allowed from 30 to 200.
     */
    public int currentFontSize;
    public int minFontSize;
    public int maxFontSize;

    private final Handler myHandler = new Handler();

    /**
     * Posted to the main thread after the page reports serialized markers, so the markers are
     * redrawn there.
     */
    final Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            restoreMarkers();
        }

    };



    public RichTextWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RichTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichTextWebView(Context context) {
        super(context);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mSerializedMarkers = "";
        mHighlight = null;
        currentFontSize = 100;
        maxFontSize = 200;
        minFontSize = 30;

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        final WebSettings webViewSettings = getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setDomStorageEnabled(true);
        // The adapter rewrites the article file each time a page is built. Without caching, each
        // load reads the current file.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposed to the page as the global object Android.
        addJavascriptInterface(new WebAppInterface(), "Android");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mLoadConfigurationListener != null) {
                    mLoadConfigurationListener.loadConfigurationOnPageStart(((RichTextWebView) view));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                log.debug("onPageFinished");
                log.debug("load rangy");
                // rangy is initialised before the stored highlight is deserialized, because the
                // deserialize call comes after it. mHighlight must be set before the page finishes
                // loading; the adapter sets it before loadUrl.
                loadUrl("javascript:(function(){ rangy.init(); })()");
                RichTextWebView.this.loadUrl("javascript:(function(){ deserializeMarkers('" + mHighlight.getData() + "'); })()");
                if (mLoadConfigurationListener != null) {
                    mLoadConfigurationListener.loadConfigurationOnPageFinished(((RichTextWebView) view));
                }
                // The jump runs 500 ms after the page finishes. fragmentId is then cleared so a
                // later reload does not jump again.
                if (fragmentId != null) {
                    log.debug("Go to fragment: " + fragmentId);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl("javascript:goToFragment('" + fragmentId + "')");
                            fragmentId = null;
                        }
                    }, 500);
                }
                if (listener != null) {
                    listener.loadConfigurationOnPageFinished((RichTextWebView) view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.debug("shouldOverrideUrlLoading: " + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("onLoadResource: " + url);
                super.onLoadResource(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                log.debug("CONSOLE MESSAGE: " + consoleMessage.message());
                log.debug("CONSOLE MESSAGE SOURCE ID: " + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * The page calls these methods on a WebView background thread, not the UI thread. That is why
     * redrawing goes through myHandler instead of calling loadUrl here.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void serializedMarkers(String serializedMarkers) {
            log.debug("marker serializzati: " + serializedMarkers);
            mSerializedMarkers = serializedMarkers;
            myHandler.post(updateRunnable);
            if (mHighlight != null) {
                log.debug("save highlights");
                mHighlight.setData(serializedMarkers);
                IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
                issueManager.getIssue().saveHighlight(mHighlight);
            }
        }

        @JavascriptInterface
        public void onGetAllHtml(String allHtmlText) {
            log.debug("onGetAllHtml: Received text from webview: " + allHtmlText);
            if (mRichTextTTSAllTextListener != null) {
                mRichTextTTSAllTextListener.onRichTextTTSAllTextListener(allHtmlText);
            }
        }

        @JavascriptInterface
        public void onGetSelectedHtml(String selectedHtmlText) {
            log.debug("onGetSelectedHtml: Received text from webview: " + selectedHtmlText);
            if (mRichTextTTSSelectedTextListener != null) {
                mRichTextTTSSelectedTextListener.onRichTextTTSSelectedTextListener(selectedHtmlText);
            }
        }

        @JavascriptInterface
        public void onGetAllHtmlWithPlaceholder(String allHtmlWithPlaceholderText) {
            log.debug("onGetAllHtmlWithPlaceholder: Received text from webview: " + allHtmlWithPlaceholderText);
            if (mRichTextTTSFromTextListener != null) {
                mRichTextTTSFromTextListener.onRichTextTTSFromTextListener(allHtmlWithPlaceholderText);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Report a scroll change at the current position when a touch starts
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
        return super.onTouchEvent(event);
    }

    public String getSerializedMarkers() {
        return mSerializedMarkers;
    }

    public void setSerializedMarkers(String mSerializedMarkers) {
        this.mSerializedMarkers = mSerializedMarkers;
    }

    public IHighlight getHighlight() {
        return mHighlight;
    }

    public void setHighlight(IHighlight mHighlight) {
        this.mHighlight = mHighlight;
    }

    /**
     * Method to mark the select text with a certain color
     * @param colorCode, the color of the mark, for example: #000000
     */
    public void markSelection(final String colorCode) {
        log.debug("markSelection");
        loadUrl("javascript:(function(){ processSelection('" + colorCode + "'); })()");
        serializeMarkers();
    }

    /**
     * Removing the markers from the selection is not supported; always throws
     * an UnsupportedOperationException.
     */
    public void removeSelection() {
        log.debug("removeSelection");
        throw new UnsupportedOperationException("removeSelection is not yet a supported operation!");
    }

    /**
     * Existing highlights are removed first so deserializing does not draw them twice.
     */
    private void restoreMarkers() {
        log.debug("restoreMarkers: " + mSerializedMarkers);
        loadUrl("javascript:(function(){ removeHighlights(); })()");
        loadUrl("javascript:(function(){ deserializeMarkers('" + mSerializedMarkers + "'); })()");
    }

    /**
     * Drawn highlights disappear here. They reappear only when serializedMarkers receives the
     * result and posts restoreMarkers.
     */
    private void serializeMarkers() {
        log.debug("serializeMarkers");
        loadUrl("javascript:(function(){ removeHighlights(); })()");
        loadUrl("javascript:(function(){ serializeMarkers(); })()");
    }

    /**
     * Method to get all the text, that is displayed in the webview
     * @param allHtmlTextListener the listener that is used to return the plain java text
     */
    public void onGetAllHtml(final RichTextTTSAllTextListener allHtmlTextListener) {
        log.debug("onGetAllHtml");
        loadUrl("javascript:getAllHtml();");
        mRichTextTTSAllTextListener = allHtmlTextListener;
    }

    /**
     * Method to get the selected text, that is displayed in the webview
     * @param selectedHtmlTextListener the listener that is used to return the plain java text
     */
    public void onGetSelectedHtml(final RichTextTTSSelectedTextListener selectedHtmlTextListener) {
        log.debug("onGetSelectedHtml");
        loadUrl("javascript:getSelectedHtml();");
        mRichTextTTSSelectedTextListener = selectedHtmlTextListener;
    }

    /**
     * Method to get all the text, that is displayed in the webview with placeholders
     * @param allHtmlWithPlaceholderTextListener the listener that is used to return the plain java text
     */
    public void onGetAllHtmlWithPlaceholder(final RichTextTTSFromTextListener allHtmlWithPlaceholderTextListener) {
        log.debug("onGetAllHtmlWithPlaceholder");
        loadUrl("javascript:getAllHtmlWithPlaceholder();");
        mRichTextTTSFromTextListener = allHtmlWithPlaceholderTextListener;
    }

    /**
     * Set the color for all the text in the RichTextWebView
     * @param fontColor, the color for all the text, for example: #000000
     */
    public void setFontColor(final String fontColor) {
        log.debug("setFontColor");
        loadUrl("javascript:setFontColor('" + fontColor + "')");
    }

    /**
     * Set the font-family for all the text in the RichTextWebView
     * @param fontFamilyName, the name of the chosen font-family.
     *        If the font-family is a set of multiple font-families (see webkit documentation for
     *        more information), every font-family must be surround with ' and split by a ,. See
     *        example: 'Helvetica Neue','Helvetica',arial,sans-serif
     */
    public void setFontFamily(final String fontFamilyName) {
        log.debug("setFontFamily");
        loadUrl("javascript:setFontFamily('" + fontFamilyName + "')");
    }

    /**
     * This function will transform all text type characters to its lower case representation
     */
    public void setTextTransformToLowerCase() {
        log.debug("setTextTransformToLowerCase");
        loadUrl("javascript:setTextTransformToLowerCase()");
    }

    /**
     * This function will transform all text type characters to its upper case representation
     */
    public void setTextTransformToUpperCase() {
        log.debug("setTextTransformToUpperCase");
        loadUrl("javascript:setTextTransformToUpperCase()");
    }

    /**
     * This function will transform all text type characters to its default representation
     */
    public void setTextTransformToDefault() {
        log.debug("setTextTransformToDefault");
        loadUrl("javascript:setTextTransformToDefault()");
    }

    /**
     * Increase the font size of the webview by one 10% step
     *
     * @return true if the font size could be increased successfully
     */
    public boolean increaseFontSize() {
        return increaseFontSize(1);
    }

    /**
     * Increase the font size of the webview by a factor for the font size for every step
     *
     * @param steps of how many steps by 10% the font size should be increased
     * @return true if the font size could be increased successfully
     */
    public boolean increaseFontSize(final int steps) {
        // Only the size before the step is compared with maxFontSize. Each step adds 10 percentage
        // points, for example 100 with steps 3 becomes 130%.
        boolean result = false;
        if (currentFontSize < maxFontSize) {
            currentFontSize += steps * 10;
            log.debug("increaseFontSize to " + currentFontSize);
            loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
            result = true;
        }
        return result;
    }

    /**
     * Decrease the font size of the webview by one 10% step
     *
     * @return true if the font size could be decreased successfully
     */
    public boolean decreaseFontSize() {
        return decreaseFontSize(1);
    }

    /**
     * Decrease the font size of the webview by a factor for the font size for every step
     *
     * @param steps of how many steps by 10% the font size should be decreased
     * @return true if the font size could be decreased successfully
     */
    public boolean decreaseFontSize(final int steps) {
        // Only the size before the step is compared with minFontSize. Each step removes 10
        // percentage points, for example 100 with steps 2 becomes 80%.
        boolean result = false;
        if (currentFontSize > minFontSize) {
            currentFontSize -= steps * 10;
            log.debug("decreaseFontSize to " + currentFontSize);
            loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
            result = true;
        }
        return result;
    }

    /**
     * Try to set the font size in percentage to the HTML document
     *
     * @param percentage the size in percentage
     * @return true if the font size could be set successfully
     */
    public boolean setFontSize(final int percentage) {
        boolean result = false;
        // Both bounds are inclusive. A value outside them leaves the current size unchanged and
        // returns false.
        if (percentage >= minFontSize && percentage <= maxFontSize) {
            currentFontSize = percentage;
            loadUrl("javascript:setFontSize('" + currentFontSize + "%')");
            result = true;
        }
        return result;
    }

    /**
     * Set the maximal font size of the web view
     * The default is 200%
     * @param maxFontSize Must be an int in percentage
     */
    public void setMaxFontSize(final int maxFontSize) {
        // currentFontSize is neither clamped nor re-applied here; the new limit affects only later
        // changes.
        log.debug("maxFontSize: " + maxFontSize);
        this.maxFontSize = maxFontSize;
    }

    /**
     * Set the minimal font size of the web view
     * The default is 30%
     * @param minFontSize Must be an int in percentage
     */
    public void setMinFontSize(final int minFontSize) {
        log.debug("minFontSize: " + minFontSize);
        // currentFontSize is neither clamped nor re-applied here; the new limit affects only later
        // changes.
        this.minFontSize = minFontSize;
    }

    public void setFontAndBackgroundColor(final String fontColor, final String backgroundColor) {
        // Both arguments are inserted with %s, so the default locale does not change the output.
        String javaScriptCall = String.format(Locale.getDefault(), "javascript:setFontAndBackgroundColor('%s', '%s')", fontColor, backgroundColor);
        loadUrl(javaScriptCall);
    }

    public interface RichTextTTSAllTextListener {
        void onRichTextTTSAllTextListener(final String allHtmlText);
    }

    public interface RichTextTTSSelectedTextListener {
        void onRichTextTTSSelectedTextListener(final String selectedHtmlText);
    }

    public interface RichTextTTSFromTextListener {
        void onRichTextTTSFromTextListener(final String allHtmlTextWithPlaceholder);
    }

    /**
     * Called at the start and end of every page load, so the owner can re-apply fonts and colours
     * after each reload.
     */
    public interface LoadConfigurationsListener {
        void loadConfigurationOnPageStart(RichTextWebView view);
        void loadConfigurationOnPageFinished(RichTextWebView view);
    }

    /**
     * Read when the next page load finishes, then cleared after the jump.
     */
    public void setFragmentId(final String fragmentId) {
        this.fragmentId = fragmentId;
    }

    public String getFragmentId() {
        return fragmentId;
    }

    public void setLoadConfigurationListener(LoadConfigurationsListener listener) {
        mLoadConfigurationListener = listener;
    }

}
