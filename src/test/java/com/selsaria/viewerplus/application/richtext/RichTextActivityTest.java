/*
 * Tests the rich-text article screen on an issue laid out on disk by IssueOnDisk. It covers the
 * article slider and the page returned on back, the text settings and their persistence,
 * text-to-speech, and sharing. Each test builds a fresh IssueOnDisk, which starts the app and
 * fetches the issue, then starts the rich-text activity with an intent for one article. Commands
 * reach the article's web view as javascript: URLs, so many assertions read the last URL loaded.
 * currentPage, pageLoaded and bridge from RichTextHighlightTest supply the current page, wait for
 * it to load and reach its script bridge.
 */
package com.selsaria.viewerplus.application.richtext;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSliderMiniature;
import com.selsaria.viewerplus.application.richtext.tts.TtsView;
import com.selsaria.viewerplus.hearstcommons.VPElnefenRichTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.AppHost;

import static com.selsaria.viewerplus.application.richtext.RichTextHighlightTest.bridge;
import static com.selsaria.viewerplus.application.richtext.RichTextHighlightTest.currentPage;
import static com.selsaria.viewerplus.application.richtext.RichTextHighlightTest.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTextActivityTest {

    /**
     * Pre-order depth-first search that returns the first view of the given type, checking the
     * view itself first and then its children in order, or null if none matches. It is used for
     * views looked up by type rather than by id, such as the settings popup and the TTS panel.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sliderPagesThroughTheArticlesAndBackReturnsTheArticlesPage() throws Exception {
        IssueOnDisk disk = new IssueOnDisk();
        RichTextActivity reading = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(1L, 100102L));
        ViewPager pager = (ViewPager) reading.findViewById(R.id.richtext_view_pager);
        // The pager holds one page per article, and the issue has three.
        assertEquals(3, pager.getAdapter().getCount());

        // The strip has one miniature per article; a tap on "Balcony herbs" shows that article.
        ViewGroup strip = (ViewGroup) ((RichTextSlider) reading.findViewById(R.id.richtext_slider)).getChildAt(0);
        // herbs stays null if no miniature has article id 2, and the click then throws.
        RichTextSliderMiniature herbs = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            RichTextSliderMiniature miniature = (RichTextSliderMiniature) strip.getChildAt(i);
            if (miniature.getArticle().getId() == 2L) {
                herbs = miniature;
            }
        }
        herbs.performClick();
        disk.host.run(200, null);
        // The tap moves the pager to article 2 and marks that miniature as selected.
        assertEquals(2L, (long) ((RichTextAdapter) pager.getAdapter()).getArticle(pager.getCurrentItem()).getId());
        assertTrue(herbs.isSelected());
        AppHost.screenshot(reading, "richtext_slider");

        // Back goes to the reader at the first page of the article shown (page 3).
        reading.onBackPressed();
        // Back finishes with RESULT_OK and puts the page to show in the reader into
        // EXTRA_NUM_PAGE.
        assertEquals(Activity.RESULT_OK, shadowOf(reading).getResultCode());
        assertEquals(3, shadowOf(reading).getResultIntent().getIntExtra(RichTextActivity.EXTRA_NUM_PAGE, -1));
        disk.host.run(200, null);

        // Opened from the article's second page, back returns that page.
        RichTextActivity fromPage4 = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(2L, 100104L));
        fromPage4.onBackPressed();
        // Here the intent carries a different page id, and the result follows it rather than the
        // article's first page.
        assertEquals(4, shadowOf(fromPage4).getResultIntent().getIntExtra(RichTextActivity.EXTRA_NUM_PAGE, -1));
    }

    @Test
    public void textSettingsApplyToTheArticleAndArePersisted() throws Exception {
        IssueOnDisk disk = new IssueOnDisk();
        RichTextActivity reading = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(1L, null));
        RichTextWebView page = currentPage(reading);
        pageLoaded(page);

        shadowOf(reading).clickMenuItem(R.id.action_font_settings);
        RichTextSettingsPopup panel = find(reading.getWindow().getDecorView(), RichTextSettingsPopup.class);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Each control sends one command to the page. A single increase step leaves the size at
        // 110, and the command sends it as a percentage.
        panel.findViewById(R.id.richtext_font_size_increase).performClick();
        assertEquals(110, page.currentFontSize);
        assertEquals("javascript:setFontSize('110%')", shadowOf(page).getLastLoadedUrl());
        panel.findViewById(R.id.text_option_font_serif).performClick();
        assertEquals("javascript:setFontFamily('garamond')", shadowOf(page).getLastLoadedUrl());
        panel.findViewById(R.id.text_option_font_uppercase).performClick();
        assertEquals("javascript:setTextTransformToUpperCase()", shadowOf(page).getLastLoadedUrl());
        panel.findViewById(R.id.text_option_night_mode).performClick();
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')", shadowOf(page).getLastLoadedUrl());
        AppHost.screenshot(reading, "richtext_settings");

        // Back closes the panel, which saves the settings; the article stays open.
        reading.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(reading.isFinishing());
        // The second back, with no panel open, leaves the article so the next one can be started.
        reading.onBackPressed();
        disk.host.run(200, null);

        // The next article opened takes them when its page has loaded.
        RichTextActivity again = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(2L, null));
        RichTextSettingsPopup panelAgain = find(again.getWindow().getDecorView(), RichTextSettingsPopup.class);
        // The new activity's popup reads back the saved level, family and style before its page
        // has loaded.
        assertEquals(RichTextSettingsPopup.FontSizeLevel.E, panelAgain.getFontSizeLevel());
        assertEquals(RichTextSettingsPopup.FontFamily.SERIF, panelAgain.getFontFamily());
        assertEquals(RichTextSettingsPopup.FontStyle.UPPERCASE, panelAgain.getFontStyle());
        RichTextWebView pageAgain = currentPage(again);
        pageLoaded(pageAgain);
        assertEquals(110, pageAgain.currentFontSize);
        // Night mode was the last setting applied, so its command is the last URL loaded once the
        // page is ready.
        assertEquals("javascript:setFontAndBackgroundColor('#FFFFFF', '#000000')", shadowOf(pageAgain).getLastLoadedUrl());
    }

    @Test
    public void textToSpeechReadsTheArticle() throws Exception {
        IssueOnDisk disk = new IssueOnDisk();
        // The device has the speech language pack for the issue's language (en).
        PackageInfo languagePack = new PackageInfo();
        // The package name is the language-pack prefix from resources followed by the issue's
        // language code, so the app finds the pack as installed.
        languagePack.packageName = disk.newsstand.getString(R.string.tts_package_name_language_pack) + "en";
        shadowOf(disk.newsstand.getPackageManager()).installPackage(languagePack);

        RichTextActivity reading = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(1L, null));
        RichTextWebView page = currentPage(reading);
        pageLoaded(page);

        // "Listen to the article": the page is asked for its text and sends it back.
        shadowOf(reading).clickMenuItem(Menu.FIRST);
        assertEquals("javascript:getAllHtml();", shadowOf(page).getLastLoadedUrl());
        String body = new String(Files.readAllBytes(new File("stubs/content/issues/HOME-2024-01/articles/001.html").toPath()),
                StandardCharsets.UTF_8);
        // The test plays the page's side by calling the bridge with a title heading and the
        // article HTML read from the stubs file.
        bridge(page).onGetAllHtml("<h1 class=\"rt-title\">A brighter kitchen</h1>" + body);

        TtsView tts = find(reading.findViewById(R.id.include_tts), TtsView.class);
        assertNotNull(tts);
        String shown = ((EditText) tts.findViewById(R.id.textField)).getText().toString();
        assertTrue(shown, shown.contains("Pale colours reflect the morning light."));

        // The system's speech engine comes up, and the text is spoken.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports readiness by itself, so the test signals a successful
        // init by hand. Speaking starts only after this.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        disk.host.run(200, null);
        String spoken = shadowOf(engine).getLastSpokenText();
        assertTrue(spoken, spoken.startsWith("A brighter kitchen"));
        assertTrue(spoken, spoken.contains("Pale colours reflect the morning light."));
        AppHost.screenshot(reading, "richtext_tts");

        // Back closes the panel and releases the engine; the article stays open.
        reading.onBackPressed();
        assertEquals(View.GONE, reading.findViewById(R.id.include_tts).getVisibility());
        // The engine is shut down, and the activity is not finishing.
        assertTrue(shadowOf(engine).isShutdown());
        assertFalse(reading.isFinishing());
    }

    @Test
    public void shareSendsAPictureOfTheArticlesPage() throws Exception {
        IssueOnDisk disk = new IssueOnDisk();
        RichTextActivity reading = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(1L, null));

        // The share item has id Menu.FIRST + 1.
        shadowOf(reading).clickMenuItem(Menu.FIRST + 1);
        Intent sent = null;
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, idling the main looper and sleeping 20 ms each round so the
        // page picture can be made off the main thread.
        while (sent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(reading).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpg", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("A brighter kitchen"));
        // The progress overlay is hidden again once the share intent has been sent.
        assertEquals(View.GONE, reading.findViewById(R.id.container_progress).getVisibility());
    }
}
