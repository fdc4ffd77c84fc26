/*
 * Checks the reader's toolbars after opening the downloaded issue: they start hidden, the toggle
 * button shows and hides them, and the bottom label follows the page. It also checks that home
 * finishes the reader and brings the newsstand back. Share from the tools popup must start a send
 * intent with a JPEG of the page and the issue name in its text. Each test presses the toggle
 * first, as a user would, before using a toolbar button.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderToolbarTest {

    private final AppHost host = new AppHost();

    @Test
    public void toolbarsToggleAndShowPageAndIssueName() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        View top = reader.findViewById(R.id.toolbar_top);
        View bottom = reader.findViewById(R.id.toolbar_bottom);
        assertEquals(View.GONE, top.getVisibility());

        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals("March 2024", ((TextView) reader.findViewById(R.id.book_name_txt)).getText().toString());
        assertEquals("Pagina 1", ((TextView) reader.findViewById(R.id.page_count_txt)).getText().toString());

        // Index 3 is the fourth page, hence the label with 4.
        reader.gotoPage(3);
        host.run(100, null);
        assertEquals("Pagina 4", ((TextView) reader.findViewById(R.id.page_count_txt)).getText().toString());

        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void homeClosesReader() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.homeButton).performClick();
        assertTrue(reader.isFinishing());
        assertTrue(host.run(5000, VPElnefenNewsstandActivity.class) instanceof VPElnefenNewsstandActivity);
    }

    @Test
    public void shareSendsRenderedPageImage() throws Exception {
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.toolsButton).performClick();
        // The tools button shows a popup window, and Robolectric records the latest one shown.
        PopupWindow tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tools.getContentView().findViewById(R.id.shareButtonSmartphone).performClick();

        // idleUntil runs only the main looper, so the started share activity stays queued for
        // getNextStartedActivity.
        ReaderTestSupport.idleUntil(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        // The stream Uri's path is read as a local file path.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The page (595 x 842 points) rendered to fit 768 x 1024.
        BufferedImage jpeg = ImageIO.read(image);
        // Fitting scales by min(768/595, 1024/842) = min(1.29, 1.216), so the height reaches 1024
        // and the width is 595 × 1.216 ≈ 723.
        assertEquals(1024, jpeg.getHeight());
        assertEquals(723, jpeg.getWidth(), 1);
        // The share text carries the issue label.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("March 2024"));
    }
}
