/*
 * Drives the reader's rich-text entry points end to end under Robolectric. From a reader page with
 * one text article, the rich-text button goes straight to that article. From a list of two
 * articles, the chosen row opens. The test advances the host's loop with host.run until the
 * expected activity is on top, then checks which article the pager shows, the HTML written for it
 * and the URL the web view loaded. Back must return to the same reader instance at the article's
 * page.
 */
package com.selsaria.viewerplus.application.richtext;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.richtext.ReadArticleFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenRichTextActivity;
import com.selsaria.viewerplus.viewer.DownloadedIssue;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTextFromReaderTest {

    /**
     * Reads the article id from the pager's adapter at the pager's current item, so it reports
     * what is on screen; the cast fails if the pager's adapter is not a RichTextAdapter.
     */
    private static long shownArticle(Activity richText) {
        ViewPager pager = (ViewPager) richText.findViewById(R.id.richtext_view_pager);
        return ((RichTextAdapter) pager.getAdapter()).getArticle(pager.getCurrentItem()).getId();
    }

    @Test
    public void readersRichTextButtonOpensTheArticleOrTheListOfArticles() throws Exception {
        AppHost host = new AppHost();
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);

        // Page 2 has one article with text: the button opens it as text.
        reader.gotoPage(1);
        // Runs the host for 300 ms with no activity to wait for, so the page change is processed
        // before the button is tapped.
        host.run(300, null);
        reader.findViewById(R.id.richTextButton).performClick();
        // Waits up to 10 s for a RichTextActivity; what comes back is checked by the next
        // assertion, whose message names the activity actually reached.
        Activity top = host.run(10000, RichTextActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenRichTextActivity);
        assertEquals(1L, shownArticle(top));
        // The page shows the article of the stand-in's content, as text made from the template.
        File page = new File(articlesDir(), "1.html");
        // Reads back, as UTF-8, the file written for article 1 in the issue's articles directory,
        // to check the title went into the template's rt-title heading.
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h1 class=\"rt-title\">A brighter kitchen</h1>"));
        assertTrue(html.contains("Pale colours reflect the morning light."));
        assertEquals("file://" + page.getAbsolutePath(),
                shadowOf(RichTextHighlightTest.currentPage((RichTextActivity) top)).getLastLoadedUrl());
        AppHost.screenshot(top, "richtext_from_reader");

        // Back: the reader shows the article's page again.
        top.onBackPressed();
        // Back must finish the rich-text activity and resume the original reader; assertEquals on
        // the instance rejects a newly created reader.
        top = host.run(5000, VPElnefenReaderActivity.class);
        assertEquals(reader, top);
        assertEquals(2, displayedPosition(reader));

        // Two articles on the pages shown (as on a spread of pages 2 and 3): the reader's list of
        // them opens first, then the chosen article.
        Intent list = new Intent(reader, ReadArticleFlowActivity.class);
        // The list activity is started directly with the issue, two article ids and a page id, as
        // for a spread; a non-negative request code asks for a result.
        list.putExtra(ReadArticleFlowActivity.EXTRA_ISSUE_ID, DownloadedIssue.ISSUE_ID);
        list.putExtra(ReadArticleFlowActivity.EXTRA_ARTICLE_IDS, new long[]{1L, 2L});
        list.putExtra(ReadArticleFlowActivity.EXTRA_PAGE_ID, 100102L);
        reader.startActivityForResult(list, 170);
        top = host.run(5000, ReadArticleFlowActivity.class);
        ListView articles = (ListView) top.findViewById(R.id.read_article_list);
        // The list has one row per id in EXTRA_ARTICLE_IDS, so 2.
        assertEquals(2, articles.getAdapter().getCount());
        assertTrue(RichTextHighlightTest.hasText(articles.getAdapter().getView(1, null, articles), "Balcony herbs"));
        // Position 1 is the second row, the one showing the second article's title, so the opened
        // pager must show article 2.
        articles.performItemClick(null, 1, 1);
        top = host.run(10000, RichTextActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenRichTextActivity);
        assertEquals(2L, shownArticle(top));
    }

    /**
     * The issue's articles directory comes from the app's file manager, keyed by the same issue id
     * the list intent carries.
     */
    private static File articlesDir() {
        return VPApplication.getInstance().getFileManager().getIssueArticlesDir(DownloadedIssue.ISSUE_ID);
    }
}
