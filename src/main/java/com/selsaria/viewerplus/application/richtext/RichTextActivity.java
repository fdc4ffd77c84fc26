package com.selsaria.viewerplus.application.richtext;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.application.richtext.slider.RichtextSliderAdapter;
import com.selsaria.viewerplus.application.richtext.tts.TtsView;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the articles of an issue as HTML, one article per page of a ViewPager, with a strip of
 * article miniatures, a text settings panel, highlighting, text to speech and sharing.
 * <p>
 * Extras: {@link #RICHTEXT_ISSUE_ID} and {@link #RICHTEXT_ARTICLE_ID} (Long), optionally
 * {@link #RICHTEXT_ARTICLE_FRAGMENT_ID} (String, an anchor in the first article shown) and
 * {@link #RICHTEXT_PAGE_ID} (Long, the reader page it was opened from). Going back returns
 * RESULT_OK with the int {@link #EXTRA_NUM_PAGE}, the position of the current article's page.
 */
public class RichTextActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface,
        RichTextSettingsPopup.Controller, RichTextWebView.LoadConfigurationsListener {

    private static final Logger log = LoggerFactory.getLogger(RichTextActivity.class);

    public static final String RICHTEXT_ISSUE_ID = "RICHTEXT_ISSUE_ID";
    public static final String RICHTEXT_ARTICLE_ID = "RICHTEXT_ARTICLE_ID";
    public static final String RICHTEXT_ARTICLE_FRAGMENT_ID = "RICHTEXT_ARTICLE_FRAGMENT_ID";
    public static final String RICHTEXT_PAGE_ID = "RICHTEXT_PAGE_ID";
    public static final String EXTRA_NUM_PAGE = "numPage";

    private static final String HIGHLIGHT_COLOR = "#FFFF00";

    /**
     * Marks the reading position in the text sent by the template's getAllHtmlWithPlaceholder.
     */
    private static final String TTS_PLACEHOLDER = "[[TTS_START]]";

    private static final int MENU_TTS_ALL = Menu.FIRST;
    private static final int MENU_SHARE = Menu.FIRST + 1;

    protected IIssueManager mIssueManager;
    protected View containerProgress;

    private Long mIssueId;
    private Long mPageId;
    private ICatalogItem mCatalogItem;
    private List<IArticle> mArticles;

    private ViewPager mViewPager;
    private RichTextSlider mSlider;
    private RichTextSettingsPopup mSettingsPopup;
    private ViewGroup mTtsContainer;
    private TtsView mTtsView;

    /**
     * The page the ViewPager shows, as reported by the adapter's setPrimaryItem.
     */
    private RichTextWebView mCurrentWebView;
    /**
     * Article whose reading is being tracked; each START sent for it is paired with one END.
     */
    private IArticle mViewedArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_richtext);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mIssueManager = VPApplication.getInstance().getIssueManager();

        Bundle extras = getIntent().getExtras();
        // Absent ids read as -1.
        mIssueId = extras.getLong(RICHTEXT_ISSUE_ID, -1);
        long articleId = extras.getLong(RICHTEXT_ARTICLE_ID, -1);
        String fragmentId = extras.getString(RICHTEXT_ARTICLE_FRAGMENT_ID);
        // Read with get so that an absent page id stays null; getPageNumber then falls back to the
        // article's first page.
        mPageId = (Long) extras.get(RICHTEXT_PAGE_ID);

        mCatalogItem = findCatalogItem();
        mArticles = loadArticles();
        // Finishing before any view is looked up is safe: onDestroy finds no TTS panel and no
        // viewed article.
        if (mArticles.isEmpty()) {
            log.warn("No rich text article for issue " + mIssueId);
            finish();
            return;
        }

        // The fragment belongs to the requested article; if that one is not shown, the first
        // article opens at its top.
        int startPosition = -1;
        // There is no break, so with duplicate ids the last matching article is opened.
        for (int i = 0; i < mArticles.size(); i++) {
            if (mArticles.get(i).getId().longValue() == articleId) {
                startPosition = i;
            }
        }
        if (startPosition == -1) {
            startPosition = 0;
            fragmentId = null;
        }

        containerProgress = findViewById(R.id.container_progress);
        containerProgress.setVisibility(View.GONE);

        RichTextAdapter adapter = new RichTextAdapter(mArticles, fragmentId) {
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // The highlight and TTS actions read this and do nothing while it is still null.
                mCurrentWebView = (RichTextWebView) object;
            }
        };
        adapter.setLoadConfigurationsListener(this);

        mViewPager = (ViewPager) findViewById(R.id.richtext_view_pager);
        mViewPager.setAdapter(adapter);
        // The adapter hands the fragment to the first page it builds, which is the current one.
        mViewPager.setCurrentItem(startPosition, false);
        // Added after the initial setCurrentItem, so the start position fires no onPageSelected;
        // onCreate reports that article itself at its end. mSlider is assigned below before any
        // page change can reach this listener.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSlider.setSelectedItem(position);
                onArticleShown(mArticles.get(position));
            }
        });

        mSlider = (RichTextSlider) findViewById(R.id.richtext_slider);
        mSlider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                mViewPager.setCurrentItem(position);
                // Brings the selected miniature to the middle of the strip once it is laid out.
                mSlider.post(new Runnable() {
                    @Override
                    public void run() {
                        // Centres the miniature, clamped at the strip's start: left 900, strip
                        // 1000 and cell 200 scroll to 900 - 400 = 500; a cell at left 100 gives
                        // -300, so 0.
                        mSlider.smoothScrollTo(Math.max(0, view.getLeft() - (mSlider.getWidth() - view.getWidth()) / 2), 0);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSlider.setAdapter(new RichtextSliderAdapter(this, 0, mArticles));
        mSlider.setSelectedItem(startPosition);

        // The panel covers the whole screen above the layout and stays hidden until toggled.
        mSettingsPopup = new RichTextSettingsPopup(this);
        mSettingsPopup.setVisibility(View.GONE);
        mSettingsPopup.setController(this);
        addContentView(mSettingsPopup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mTtsContainer = (ViewGroup) findViewById(R.id.include_tts);
        // Stays hidden until showTts adds a panel to it.
        mTtsContainer.setVisibility(View.GONE);

        // Starts tracking the first article, which the page listener never reported.
        onArticleShown(mArticles.get(startPosition));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a catalog item the section open is not tracked.
        if (mCatalogItem != null) {
            VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName(), mCatalogItem);
        }
    }

    @Override
    protected void onDestroy() {
        // The TTS panel closes first, so its engine is released and its END event comes before the
        // article's.
        closeTts();
        if (mViewedArticle != null) {
            VPApplication.getInstance().getVPTracker2().trackArticleTextView(mCatalogItem,
                    mViewedArticle.getTitle(), VPTrackerInterface2.EventState.END);
        }
        super.onDestroy();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.VIEWER_RICH_TEXT;
    }

    /**
     * The catalog item of the current issue when that is the requested one, otherwise the
     * catalog's entry for the requested issue; null when neither is known.
     */
    private ICatalogItem findCatalogItem() {
        // Compared by id because the loaded issue may not be the requested one.
        ICatalogItem item = mIssueManager.getIssue().getCatalogItem();
        if (item != null && item.getId().equals(mIssueId)) {
            return item;
        }
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        if (catalog == null) {
            return null;
        }
        // The issue manager's app id is preferred; the catalog manager's is the fallback.
        String appId = mIssueManager.getCurrentAppId();
        if (appId == null) {
            appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        }
        return catalog.getIssue(appId, mIssueId, true);
    }

    /**
     * The issue's articles that have text, as the callers filter them, and a page, which the
     * miniature and the returned page number need.
     */
    private List<IArticle> loadArticles() {
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        List<IArticle> articles = new ArrayList<IArticle>();
        for (IArticle article : mIssueManager.getIssue().getArticles(mIssueId)) {
            // Both a non-empty article file and at least one page are required, so getPageNumber
            // can always read a first page.
            if (fileManager.getIssueArticleFile(article.getIssueId(), article.getId()).length() > 0
                    && !mIssueManager.getIssue().getPagesForArticleId(article.getIssueId(), article.getId()).isEmpty()) {
                articles.add(article);
            }
        }
        return articles;
    }

    private void onArticleShown(IArticle article) {
        // Compared by identity; reporting the same article again would send a second START without
        // an END.
        if (article == mViewedArticle) {
            return;
        }
        VPTrackerInterface2 tracker = VPApplication.getInstance().getVPTracker2();
        if (mViewedArticle != null) {
            tracker.trackArticleTextView(mCatalogItem, mViewedArticle.getTitle(), VPTrackerInterface2.EventState.END);
        }
        mViewedArticle = article;
        tracker.trackArticleTextView(mCatalogItem, article.getTitle(), VPTrackerInterface2.EventState.START);
    }

    /**
     * The reader page of the article: the page the activity was opened from when the article is
     * on it, otherwise the article's first page.
     */
    private int getPageNumber(IArticle article) {
        List<IPage> pages = mIssueManager.getIssue().getPagesForArticleId(article.getIssueId(), article.getId());
        for (IPage page : pages) {
            // A null mPageId never matches, so the loop falls through to the first page.
            if (page.getId().equals(mPageId)) {
                return page.getPosition();
            }
        }
        // Never empty: loadArticles keeps only articles that have pages.
        return pages.get(0).getPosition();
    }

    /**
     * Returns the current article's page to the caller and closes.
     */
    private void goBackToReader() {
        Intent data = new Intent();
        // The pager's position indexes mArticles, because the adapter was built from the same
        // list.
        data.putExtra(EXTRA_NUM_PAGE, getPageNumber(mArticles.get(mViewPager.getCurrentItem())));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the settings panel first, then the TTS panel, and only then returns to the
        // reader.
        if (mSettingsPopup.getVisibility() == View.VISIBLE) {
            mSettingsPopup.toggle();
        } else if (mTtsView != null) {
            closeTts();
        } else {
            goBackToReader();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_richtext_actionbar_menu, menu);
        VPConfiguration configuration = VPApplication.getInstance().getVPConfiguration();
        if (configuration.isTtsEnabled()) {
            menu.add(Menu.NONE, MENU_TTS_ALL, Menu.NONE, R.string.tts_listen_all);
        }
        // Sharing needs the catalog item, because onShareActivated reads its label.
        if (configuration.isSharingEnabled() && mCatalogItem != null) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBackToReader();
        } else if (id == R.id.action_font_settings) {
            mSettingsPopup.toggle();
        } else if (id == MENU_TTS_ALL) {
            listenAll();
        } else if (id == MENU_SHARE) {
            // Shown here; onShareActivated, or a subclass's version of it, hides it again.
            containerProgress.setVisibility(View.VISIBLE);
            onShareActivated(mCatalogItem, mArticles.get(mViewPager.getCurrentItem()));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Adds highlighting and, with TTS enabled, reading of the selection to the text selection
     * menu of the article. The template clears the selection itself, which ends the mode.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // The text field of the TTS panel has its own selection menu.
        if (mTtsView != null) {
            return;
        }
        Menu menu = mode.getMenu();
        menu.add(R.string.marker).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Null until the adapter has reported a primary page.
                if (mCurrentWebView != null) {
                    mCurrentWebView.markSelection(HIGHLIGHT_COLOR);
                    VPApplication.getInstance().getVPTracker2().trackArticleTextHighlight();
                }
                return true;
            }
        });
        if (VPApplication.getInstance().getVPConfiguration().isTtsEnabled()) {
            menu.add(R.string.tts_listen_selection).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    listenSelection();
                    return true;
                }
            });
            menu.add(R.string.tts_listen_from_here).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    listenFromHere();
                    return true;
                }
            });
        }
    }

    /**
     * Shares the article's title with the issue label as text. Subclasses may share a picture of
     * the article's page instead; whoever finishes hides {@link #containerProgress}.
     */
    public void onShareActivated(ICatalogItem item, IArticle article) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_page_facebook_body, "" + article.getTitle(),
                getString(R.string.app_name) + " - " + item.getLabel()));
        // Hidden before startActivity, since the chooser covers this screen.
        containerProgress.setVisibility(View.GONE);
        startActivity(sendIntent);
    }

    // Text to speech. The web view answers on its JavaScript thread, so the panel is built on the
    // UI thread.

    private void listenAll() {
        if (mCurrentWebView == null) {
            return;
        }
        // Kept visible until the panel is built; showTts then either hides it or hands it to the
        // panel.
        containerProgress.setVisibility(View.VISIBLE);
        mCurrentWebView.onGetAllHtml(new RichTextWebView.RichTextTTSAllTextListener() {
            @Override
            public void onRichTextTTSAllTextListener(final String allHtmlText) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTts(TtsView.SPEAK_ALL, Html.fromHtml(allHtmlText), 0, false);
                    }
                });
            }
        });
    }

    private void listenSelection() {
        if (mCurrentWebView == null) {
            return;
        }
        containerProgress.setVisibility(View.VISIBLE);
        mCurrentWebView.onGetSelectedHtml(new RichTextWebView.RichTextTTSSelectedTextListener() {
            @Override
            public void onRichTextTTSSelectedTextListener(final String selectedHtmlText) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Spanned text = Html.fromHtml(selectedHtmlText);
                        String plain = text.toString().trim();
                        // A selection with no visible text hides the progress and asks the user to
                        // select some instead.
                        if (plain.length() == 0) {
                            containerProgress.setVisibility(View.GONE);
                            VPToastUtils.showToast(R.string.tts_listen_selection_required);
                        } else {
                            // Text without a space counts as one word: "hello" gives true, "hello
                            // world" false.
                            showTts(TtsView.SPEAK_SELECTION, text, 0, !plain.contains(" "));
                        }
                    }
                });
            }
        });
    }

    private void listenFromHere() {
        if (mCurrentWebView == null) {
            return;
        }
        containerProgress.setVisibility(View.VISIBLE);
        mCurrentWebView.onGetAllHtmlWithPlaceholder(new RichTextWebView.RichTextTTSFromTextListener() {
            @Override
            public void onRichTextTTSFromTextListener(final String allHtmlTextWithPlaceholder) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(allHtmlTextWithPlaceholder));
                        // Speech starts where the placeholder was, or at the top without one.
                        int startAt = text.toString().indexOf(TTS_PLACEHOLDER);
                        if (startAt >= 0) {
                            // The placeholder is removed before speaking: "Hello
                            // [[TTS_START]]world" gives startAt 6 and the text "Hello world".
                            text.delete(startAt, startAt + TTS_PLACEHOLDER.length());
                        } else {
                            startAt = 0;
                        }
                        showTts(TtsView.SPEAK_FROM_HERE, text, startAt, false);
                    }
                });
            }
        });
    }

    /**
     * Opens a new TTS panel that starts speaking at once, in the issue's language (the device's
     * when the issue has none). An unavailable language closes it after TtsView's install dialog.
     */
    private void showTts(String speakMode, Spanned text, int startAt, boolean isSingleWord) {
        // Only one panel exists at a time; an open one is stopped, and its END is tracked before
        // the new START.
        closeTts();

        String language = (mCatalogItem != null) ? mCatalogItem.getLanguage() : null;
        // An empty language is treated like a missing one.
        if (language == null || language.length() == 0) {
            language = Locale.getDefault().getLanguage();
        }
        if (!VPUtilities.checkTtsLanguage(this, language)) {
            containerProgress.setVisibility(View.GONE);
            return;
        }

        mTtsView = new TtsView(this, language, speakMode, text, null, startAt, true, isSingleWord);
        mTtsView.setProgressView(containerProgress);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTts();
            }
        };
        mTtsView.closeButton.setOnClickListener(close);
        // The close button and a tap outside the panel both close it the same way.
        mTtsView.outsideArea.setOnClickListener(close);
        mTtsContainer.addView(mTtsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTtsContainer.setVisibility(View.VISIBLE);

        VPApplication.getInstance().getVPTracker2().trackArticleTextSpeech(VPTrackerInterface2.EventState.START);
    }

    /**
     * Stops speaking, releases the engine and removes the panel; does nothing when none is open.
     */
    private void closeTts() {
        if (mTtsView == null) {
            return;
        }
        mTtsView.stop();
        mTtsView.closeKeyboard();
        mTtsView.releaseResources();
        mTtsContainer.removeView(mTtsView);
        mTtsContainer.setVisibility(View.GONE);
        // Clearing this brings back the marker menu and lets Back reach the reader again.
        mTtsView = null;
        // Hidden in case the panel was closed while the engine was still preparing.
        containerProgress.setVisibility(View.GONE);

        VPApplication.getInstance().getVPTracker2().trackArticleTextSpeech(VPTrackerInterface2.EventState.END);
    }

    // RichTextSettingsPopup.Controller: each change applies to every article page built so far;
    // pages built later take the panel's values when they finish loading.

    private List<RichTextWebView> getWebViews() {
        List<RichTextWebView> webViews = new ArrayList<RichTextWebView>();
        // Only pages currently attached to the pager are reached; the others pick up the values
        // through loadConfigurationOnPageFinished.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            if (mViewPager.getChildAt(i) instanceof RichTextWebView) {
                webViews.add((RichTextWebView) mViewPager.getChildAt(i));
            }
        }
        return webViews;
    }

    @Override
    public void onFontSizeChanged(RichTextSettingsPopup.FontSizeLevel level) {
        for (RichTextWebView webView : getWebViews()) {
            webView.setFontSize(level.getZoomLevel());
        }
    }

    @Override
    public void onFontFamilyChanged(RichTextSettingsPopup.FontFamily family) {
        for (RichTextWebView webView : getWebViews()) {
            webView.setFontFamily(family.getValue());
        }
    }

    @Override
    public void onFontStyleChanged(RichTextSettingsPopup.FontStyle style) {
        for (RichTextWebView webView : getWebViews()) {
            applyFontStyle(webView, style);
        }
    }

    @Override
    public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor) {
        for (RichTextWebView webView : getWebViews()) {
            webView.setFontAndBackgroundColor(fontColor, backgroundColor);
        }
    }

    @Override
    public void onOpened() {
        // Opening the panel is tracked; closing it sends no event.
        VPApplication.getInstance().getVPTracker2().trackArticleTextTool();
    }

    @Override
    public void onClosed() {
    }

    private void applyFontStyle(RichTextWebView webView, RichTextSettingsPopup.FontStyle style) {
        switch (style) {
        case LOWERCASE:
            webView.setTextTransformToLowerCase();
            break;
        case UPPERCASE:
            webView.setTextTransformToUpperCase();
            break;
        // Any other style restores the default text transform.
        default:
            webView.setTextTransformToDefault();
            break;
        }
    }

    // RichTextWebView.LoadConfigurationsListener

    @Override
    public void loadConfigurationOnPageStart(RichTextWebView view) {
    }

    /**
     * A loaded page takes the settings panel's current values.
     */
    @Override
    public void loadConfigurationOnPageFinished(RichTextWebView view) {
        // The same four settings as the Controller callbacks, so a page built after a change looks
        // the same as the pages that were already open.
        view.setFontSize(mSettingsPopup.getFontSizeLevel().getZoomLevel());
        view.setFontFamily(mSettingsPopup.getFontFamily().getValue());
        applyFontStyle(view, mSettingsPopup.getFontStyle());
        view.setFontAndBackgroundColor(mSettingsPopup.getFontColor(), mSettingsPopup.getBackgroundColor());
    }
}
