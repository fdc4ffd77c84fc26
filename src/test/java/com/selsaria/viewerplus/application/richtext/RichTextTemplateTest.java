/*
 * Checks the rich-text HTML template against the code that uses it, then checks that
 * RichTextAdapter fills it in and loads it. The first test reads the template asset as one string
 * and compares it with its format placeholders, the JavaScript functions the web view calls, the
 * bridge callbacks found by reflection and the settings' font-family values. The second writes an
 * article body to disk and builds an adapter over one article row. It then instantiates the page
 * and reads the generated file to check field order, escaping and empty fields.
 */
package com.selsaria.viewerplus.application.richtext;

import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RichTextTemplateTest {

    /**
     * Opens the template asset through the app's AssetManager; try-with-resources closes both the
     * stream and the Scanner.
     */
    private static String template() throws Exception {
        try (InputStream in = VPApplication.getInstance().getAssets().open("richText/richTextTemplate.html");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // With the \A delimiter (start of input) the whole stream is one token, so next()
            // returns the entire file; an empty asset makes next() throw NoSuchElementException.
            return scanner.next();
        }
    }

    @Test
    public void templateDefinesWhatTheWebViewCallsAndAnswersThroughItsBridge() throws Exception {
        String template = template();
        // Four %s, and no other format specifier than %% (a literal percent).
        assertEquals(4, template.split("%s", -1).length - 1);
        // Once every %s and %% is removed, no % may remain, so String.format meets no other
        // specifier that would throw or use up an argument.
        assertFalse(template.replace("%s", "").replace("%%", "").contains("%"));

        for (String function : Arrays.asList("processSelection", "removeHighlights", "serializeMarkers",
                "deserializeMarkers", "getAllHtml", "getSelectedHtml", "getAllHtmlWithPlaceholder", "goToFragment",
                "setFontSize", "setFontColor", "setFontFamily", "setFontAndBackgroundColor",
                "setTextTransformToLowerCase", "setTextTransformToUpperCase", "setTextTransformToDefault")) {
            // Matches the literal text "function name(", so a function defined in another form,
            // such as one assigned as a function expression, fails this check.
            assertTrue(function, template.contains("function " + function + "("));
        }
        // Plain substring checks that the template mentions rangy and contains an init: key.
        assertTrue(template.contains("rangy") && template.contains("init:"));
        // Each callback of the page's bridge is called by the template.
        for (Method method : RichTextWebView.WebAppInterface.class.getDeclaredMethods()) {
            // Only methods annotated @JavascriptInterface can be called from the page; each must
            // appear as a call Android.name(, the name the bridge is registered under.
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(method.getName(), template.contains("Android." + method.getName() + "("));
            }
        }
        // The font family values of the settings panel are known to the template.
        for (com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup.FontFamily family
                : com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup.FontFamily.values()) {
            // Each FontFamily value must appear followed by a colon, as a key in the template; the
            // value itself serves as the assertion message.
            assertTrue(family.getValue(), template.contains(family.getValue() + ":"));
        }
    }

    @Test
    public void adapterFillsTheTemplateWithTheEscapedArticleAndLoadsIt() throws Exception {
        // The body goes where the file manager keeps article 7 of issue 1001, and the adapter
        // writes 7.html beside it; mkdirs creates the directory, which may not exist yet in a
        // fresh test.
        File body = VPApplication.getInstance().getFileManager().getIssueArticleFile(1001L, 7L);
        body.getParentFile().mkdirs();
        // The body carries an entity, markup, an id and a literal %, so the test can show the body
        // is inserted unchanged and that its % is not read as a format specifier.
        Files.write(body.toPath(), "<p id=\"intro\">Body &amp; <b>bold</b> 100%</p>".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("id", 7L);
        row.put("issue_id", 1001L);
        // The title has & and angle brackets to escape; the null teaser and the author string
        // "null" must both come out as empty paragraphs.
        row.put("title", "Salt & <pepper>");
        row.put("teaser", null);
        row.put("author", "null");
        // The second argument is the fragment id the page should go to; getFragmentId returns it
        // below.
        RichTextAdapter adapter = new RichTextAdapter(Arrays.<IArticle>asList(new ArticleWrapper(row)), "intro");

        // instantiateItem builds and loads the page for position 0 before returning, so the
        // generated file can be read right after; the FrameLayout only acts as the container.
        RichTextWebView page = (RichTextWebView) adapter.instantiateItem(new FrameLayout(VPApplication.getInstance()), 0);

        File html = new File(body.getParentFile(), "7.html");
        assertEquals("file://" + html.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        String shown = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        // Title, teaser, body and author in that order: the texts escaped, the body as it is, and a
        // missing teaser or a "null" author left empty.
        assertTrue(shown.contains("<h1 class=\"rt-title\">Salt &amp; &lt;pepper&gt;</h1>"));
        assertTrue(shown.contains("<p class=\"rt-teaser\"></p>"));
        assertTrue(shown.contains("<div class=\"rt-body\"><p id=\"intro\">Body &amp; <b>bold</b> 100%</p></div>"));
        assertTrue(shown.contains("<p class=\"rt-author\"></p>"));
        // The font-size rule must come out as 100% with a single percent sign.
        assertTrue(shown.contains("font-size: 100%;"));
        assertEquals("intro", page.getFragmentId());
        // An article with no saved highlight gets one whose data is empty.
        assertEquals("", page.getHighlight().getData());
    }
}
