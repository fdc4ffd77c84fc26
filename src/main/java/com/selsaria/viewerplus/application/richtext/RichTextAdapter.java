/*
 * Builds one full-screen RichTextWebView for each article in a ViewPager. For each page it finds
 * or creates the article's highlight record. It fills the HTML template asset with the article's
 * title, teaser, body and author, writes the result as "<id>.html" in the issue's articles
 * directory, and loads that file. A load listener set before pages are created is passed to each
 * new view. A fragment id given at construction goes only to the first page created.
 */
package com.selsaria.viewerplus.application.richtext;

import android.content.res.AssetManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RichTextAdapter extends PagerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RichTextAdapter.class);

    private static final String RICHTEXT_TEMPLATE_ASSETS_PATH = "richText/richTextTemplate.html";

    private List<IArticle> mArticleList;

    private RichTextWebView.LoadConfigurationsListener loadConfigurationsListener;
    /**
     * Used once: the first instantiateItem call hands it to its view and clears it, so later pages
     * never jump to the fragment.
     */
    private String fragmentId;

    public RichTextAdapter(List<IArticle> mArticleList, String fragmentId) {
        this.mArticleList = mArticleList;
        this.fragmentId = fragmentId;
    }

    public int getCount() {
        return mArticleList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        IArticle article = mArticleList.get(position);
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        RichTextWebView webView = new RichTextWebView(container.getContext());

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (loadConfigurationsListener != null) {
            webView.setLoadConfigurationListener(loadConfigurationsListener);
        }

        // When the issue has no stored highlight for this article, a new record with empty data is
        // made, so the view always has a highlight whose data its onPageFinished can read.
        IHighlight highLight = issueManager.getIssue().getHighlightForArticleId(article.getIssueId(), article.getId());
        if (highLight == null) {
            highLight = new HighLightWrapper(
                    article.getId(),
                    article.getIssueId(),
                    VPApplication.getInstance().getVPConfiguration().getAppId(),
                    ""
            );
        }
        webView.setHighlight(highLight);
        if (fragmentId != null) {
            webView.setFragmentId(fragmentId);
            fragmentId = null;
        }

        try {
            InputStream is;
            String aut = article.getAuthor();
            String teaser = article.getTeaser() ;
            String title = article.getTitle();

            // The literal text "null" is treated like a missing value, so the page shows an empty
            // field instead of that word.
            if (aut == null || aut.equals("null"))
                aut = "";
            if (teaser == null || teaser.equals("null"))
                teaser = "";
            if (title == null || title.equals("null"))
                title = "";


            is = new FileInputStream(fileManager.getIssueArticleFile(article.getIssueId(), article.getId()));

            String richTextFileContent = VPUtilities.inputStreamToString(is);

            AssetManager assetManager = container.getContext().getAssets();
            InputStream isTemplate = assetManager.open(RICHTEXT_TEMPLATE_ASSETS_PATH);
            String richTextTemplate = VPUtilities.inputStreamToString(isTemplate);
            // The template's format specifiers take title, teaser, body and author in this order.
            // Only title, teaser and author are HTML-escaped, and the body goes in as markup.
            // Because this is String.format, any literal percent sign in the template must be
            // written as %%.
            String htmlContent = String.format(richTextTemplate,
                    TextUtils.htmlEncode(title),
                    TextUtils.htmlEncode(teaser),
                    richTextFileContent,
                    TextUtils.htmlEncode(aut));
            String baseUrl = fileManager.getIssueArticlesDir(article.getIssueId()).getAbsolutePath();
            log.debug("Article base url: " + baseUrl);
            // The page is saved beside the issue's article files and loaded from there, so
            // relative links in the body resolve against that directory.
            File outFile = new File(baseUrl, article.getId() + ".html");
            VPUtilities.writeStringToFile(htmlContent, outFile, true);

            webView.loadUrl("file://" + outFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The view itself is the page object, which is why isViewFromObject compares by identity
        // and destroyItem casts the object back to a View.
        container.addView(webView);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    public IArticle getArticle(int pos) {
        return mArticleList.get(pos);
    }

    public void setLoadConfigurationsListener(RichTextWebView.LoadConfigurationsListener loadConfigurationsListener) {
        this.loadConfigurationsListener = loadConfigurationsListener;
    }
}
